/*
 * Holds three optional settings, each null until its package-private setter stores a value; the
 * public fields also allow direct reads.
 */
package core.shared;

public class GlobalOptions
{
	public String Locale = null;
    public Integer ExcelMaxAllowedCellCount = null;
    public String HTML2PDFModulePath = null;

    void setLocale(String locale)
    {
        this.Locale = locale;
    }
	
	void setExcelMaxCell(Integer cellCount)
	{
		this.ExcelMaxAllowedCellCount = cellCount;
	}
    
    void setHTML2PDFModulePath(String path)
    {
        this.HTML2PDFModulePath = path;
    }
}
