/*
 * Converts one referenced document into its local PDF, choosing one of three routes by file
 * extension. The LT route runs a converter jar, the Libre route runs a binary or shell script, and
 * the remaining route runs TypeOperation.Convert in process. On that last route a .msg file is
 * first passed through a separate EML jar when ServerConfig turns off the office license. The two
 * external routes copy the source into a restricted folder, run a WatchedSubProcess registered
 * with ServerConfig, and move the produced PDF to the document's PDF path. run catches every
 * failure and records it in m_error_string instead of throwing.
 */
package core.shared;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConverterTask implements Runnable{

    private static final String baseDir = System.getProperty("catalina.base");
    private static final String LIBRECONV_PATH = Paths.get(ServerConfig.getBinDir(), "libre", "libre_restricted.sh").toString();
    /**
     * The ".." segment is not normalised, so the folder sits beside the catalina.base directory
     * rather than inside it.
     */
    private static final String RESTRICTED_FOLDER = String.format("%s/%s", baseDir, "../restricted");
    /**
     * Because the lock is static, at most one Libre conversion runs at a time across all threads
     * in the JVM.
     */
    private static final Object libreMutex = new Object();
    private static final String ltstr = "LEADTOOLS_KEY_PLACEHOLDER";

    private final DocReference        					m_doc_ref;
    /**
     * Stays null on success, so a caller can inspect it after run returns to detect a failed
     * conversion.
     */
    public String m_error_string = null;
    private static final Logger sLogger = LogManager.getLogger("Conversion");

    public ConverterTask(DocReference doc_ref) {
        m_doc_ref = doc_ref;
    }

    @Override
    public void run() {
        try {
            String ext = m_doc_ref.fileType();

            m_doc_ref.localPDFFile().getParentFile().mkdirs();
            // LT is tested before Libre, so an extension that both accept goes to LT.
            if (ServerConfig.shouldUseLeadToolsForExt(ext)) {
                doLeadConvert();
            } else if (ServerConfig.shouldUseLibreOfficeForExt(ext)) {
                sLogger.info("executing libre conversion");
                doLibreOfficeConvert();
            } else {
                // For .msg input, the EML step must finish before doPDFNetConvert runs. If it
                // throws, the PDFNet step is skipped and the error lands in m_error_string.
                if (m_doc_ref.isFileMsgExt() && !ServerConfig.useOfficeLicenseForConversion()) {
                    doMsgToEMLConvert();
                }
                doPDFNetConvert();
            }
        } catch (Exception e) {
            m_error_string = "Convert task exception: " + e.getMessage();
            sLogger.fatal(m_error_string);
        }
    }
    
    private void doMsgToEMLConvert() throws Exception {
        File input = m_doc_ref.localFile();
        File output_file = new File(m_doc_ref.getEMLLocalPath());
        sLogger.info("Starting MSG conversion from " + input + " to " + output_file);
        // argument lists keep paths with spaces whole
        String[] msgConvCmd = { "java", "-jar", Paths.get(ServerConfig.getBinDir(), "msgtoeml-1.0.jar").toString(), input.toString(), output_file.toString() };
        WatchedSubProcess watchedProc = new WatchedSubProcess(msgConvCmd, null, null, false);
        ServerConfig.registerSubProcess(watchedProc);
        // Blocks until the jar exits, and any nonzero exit code aborts the conversion.
        int exitCode = watchedProc.waitFor();
        if (exitCode != 0) {
            throw new Exception("MSG conversion failed, exit code = " + exitCode);
        }
        sLogger.info("Done conversion: " + output_file);
    }

    private void doPDFNetConvert() throws Exception {
        String logString = m_doc_ref.localPath() + " to " + m_doc_ref.localPDFPath();
        sLogger.info("Starting PDFNet conversion from " + logString);
        (new TypeOperation.Convert(m_doc_ref)).doOperation();
        sLogger.info("Done conversion: " + logString);
    }

    private File copyFileToRestrictedTemp(File sourcePath) throws Exception {
        Path restrictedDir = Paths.get(RESTRICTED_FOLDER);
        if (!Files.exists(restrictedDir)){
            Files.createDirectories(restrictedDir);
        }
        // The random 12-character prefix keeps concurrent copies of same-named files apart. The
        // source name is used as the suffix, so its extension survives: for report.docx the temp
        // file is <prefix><digits>report.docx, and the PDF name derived later is
        // <prefix><digits>report.pdf.
        File tempInput = File.createTempFile(Util.randomString(12), sourcePath.getName(), restrictedDir.toFile());
        tempInput.getParentFile().mkdirs();
        FileOutputStream fStream = new FileOutputStream(tempInput);
        try {
            FileUtils.copyFile(sourcePath, fStream);
            fStream.close();
            return tempInput;
        } catch (Exception e) {
            fStream.close();
            tempInput.delete();
            sLogger.error("Exception on restricted copy: " + e);
            throw e;
        }
    }

    private void doLeadConvert() throws Exception {
        
        File source_path = m_doc_ref.localFile();
        File temp_input = copyFileToRestrictedTemp(source_path);
        // This is the name the converter is expected to write beside the temp input; any other
        // name would not be found by the move below.
        File output_file = new File(FilenameUtils.removeExtension(temp_input.toString()) + ".pdf");
        String[] command = { "java", "-jar", ServerConfig.getLtConverterBinary(), 
                             temp_input.toString(), output_file.toString(), ltstr, Paths.get(ServerConfig.getBinDir(), "leadtools").toString() };
        
        File final_dest = m_doc_ref.localPDFFile();
        try {
            WatchedSubProcess watchedProc = new WatchedSubProcess(command, null, null, true);
            ServerConfig.registerSubProcess(watchedProc);
            int exitCode = watchedProc.waitFor();
            if (exitCode != 0) {
                throw new Exception("LT conversion failed, exit code = " + exitCode);
            }
            sLogger.info("Saving converted " + output_file + " to " + final_dest);
            // moveFile throws FileExistsException when final_dest already exists. The catch below
            // treats that as success and keeps the existing PDF.
            FileUtils.moveFile(output_file, final_dest);

        } catch (FileExistsException e) {
            output_file.delete(); // Destination already exists
            sLogger.info("File exists - " + final_dest);
            
        } finally{
            // Runs on success, failure and the exists case alike. After a successful move
            // output_file is gone, so only the temp input is deleted.
            if (output_file.exists()) {
                if (!output_file.delete()) {
                    sLogger.error("Failed to delete file " + output_file);
                }
            }
            if (temp_input.exists()) {
                if (!temp_input.delete()) {
                    sLogger.error("Failed to delete file " + temp_input);
                }
            }
        }
    }

    // will take in various office extensions and convert to pdf
    private void doLibreOfficeConvert() throws Exception {
        (new TypeOperation.Permission("office")).doOperation();
        // Reached only when the office permission operation above returns without throwing.
        File source_path = m_doc_ref.localFile();
        File temp_input = copyFileToRestrictedTemp(source_path);
        File output_file = new File(FilenameUtils.removeExtension(temp_input.toString()) + ".pdf");
        sLogger.info("Starting Libre conversion from " + source_path + " to " + output_file);
        String[] command;
        // On Windows the binary is invoked directly and told to write into the temp input's
        // folder. Elsewhere the restricted script receives the binary, input file and output
        // folder as arguments.
        if (Util.isWindows()) {
            command = new String[] { ServerConfig.getLibreOfficeBinary(), "--headless", "--convert-to", "pdf", 
                                     temp_input.toString(), "--outdir", temp_input.getParent() };
        } else {
            command = new String[] { LIBRECONV_PATH, ServerConfig.getLibreOfficeBinary(), temp_input.toString(), temp_input.getParent() };
        }
        File final_dest = m_doc_ref.localPDFFile();

        // The lock covers the subprocess, the move and the cleanup, so a waiting thread also waits
        // for the first thread's file handling to finish.
        synchronized (libreMutex) {
            try {
                WatchedSubProcess watchedProc = new WatchedSubProcess(command, null, null, false);
                ServerConfig.registerSubProcess(watchedProc);
                int exitCode = watchedProc.waitFor();
                if (exitCode != 0) {
                    throw new Exception("Libre conversion failed, exit code = " + exitCode);
                }
                sLogger.info("Saving converted " + output_file + " to " + final_dest);
                FileUtils.moveFile(output_file, final_dest);
    
            } catch (FileExistsException e) {
                output_file.delete(); // Destination already exists
                sLogger.info("File exists - " + final_dest);
            } finally{
                if (output_file.exists()) {
                    if (!output_file.delete()) {
                        sLogger.error("Failed to delete file " + output_file);
                    }
                }
                if (temp_input.exists()) {
                    if (!temp_input.delete()) {
                        sLogger.error("Failed to delete file " + temp_input);
                    }
                }
            }
        }
        // Logged after the lock is released, including the case where the destination already
        // existed.
        sLogger.info("Done conversion: " + final_dest);
    }
}
