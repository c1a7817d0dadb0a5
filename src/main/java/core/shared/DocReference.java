package core.shared;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DocReference
{
    public final String uri;
    private final String name;
	public final String share_id;
	public final String doc_id;
	/**
	 * Gson skips transient fields, so these stay out of toJson output.
	 */
	public final transient String pswd;
	public final transient String extraHash;
    public String thumb = null;
    private String mOfficeOptions = null;
	private String mCADOptions = null;
	private String mFetchedCADOptions = null;
	private Boolean isAPICall = false;

	private RasterizerOptions mRastOptions = new RasterizerOptions();

	private final transient String local_path;
	private transient Map<String, String> m_custom_connection_props = null;
	private transient Map<String, String> m_custom_internal_props = null;

    //does this document need to be fetched from a remote location
    private final transient boolean needs_fetch;

	/**
	 * Limit applied before the extension is re-appended, so a final name can exceed it by the
	 * extension's length.
	 */
	public final static int MAX_NAME_LENGTH = 60;

    private static final Logger sLogger = LogManager.getLogger("DocReference");

    public DocReference(String in_uri, String share_id, String in_fileExtension, String password, String extra_hash_stuff, String cacheKey, String officeOptions, String rastOpts, String cadOpts) throws Exception
    {
    	this.extraHash = extra_hash_stuff == null ? "" : extra_hash_stuff;
    	this.pswd = password == null ? "" : password;
		cadOpts = cadOpts == null ? "" : cadOpts;
    	officeOptions = officeOptions == null ? "" : officeOptions;
    	rastOpts = rastOpts == null ? "" : rastOpts;

        if (in_uri.startsWith("cid://") && (in_uri.contains("../")))
        {
            throw new Exception("Rejected URI, invalid path " + (ServerConfig.shouldStripURLs() ? "[REDACTED]" : in_uri));
        }

        if (!in_uri.startsWith("cid://") && !ServerConfig.isDomainAllowed(in_uri) && !ServerConfig.isHealthCheckRequest(in_uri))
        {
        	throw new Exception("Rejected " + (ServerConfig.shouldStripURLs() ? "[REDACTED]" : in_uri));
        }

		String fileExtension;
        // The literal string "null" is treated the same as an absent extension.
        if (in_fileExtension != null && !in_fileExtension.isEmpty() && !in_fileExtension.equals("null"))
        {
            if (in_fileExtension.contains("../"))
            {
        		throw new Exception("Rejected extension, cannot contain directory characters " + in_fileExtension);
            }

            if (!ServerConfig.formatIsSupported(in_fileExtension))
        	{
                throw new Exception("File format " + in_fileExtension+ " is not supported. Refer to http://formats.vendor.example/fileformats for a full list of supported formats.");
        	}

			fileExtension = in_fileExtension.toLowerCase();
        }
        else
        {
            fileExtension = Util.getFileExtension(in_uri).toLowerCase();
            if(fileExtension == null || fileExtension.isEmpty() || fileExtension.equals("."))
			{
				// When no extension can be detected, the document is treated as a PDF.
				fileExtension = ".pdf";
			}
            sLogger.info(String.format("%s: detected file type of %s", (ServerConfig.shouldStripURLs() ? "[REDACTED]" : in_uri), fileExtension));
        }

        // A bare "docx" becomes ".docx", so later concatenation gives "hash.docx".
        if(!fileExtension.startsWith("."))
        {
            fileExtension = "." + fileExtension;
        }

		if(!Util.isEmptyOrNull(officeOptions))
		{
			mOfficeOptions = officeOptions;
		}

		if(!Util.isEmptyOrNull(rastOpts))
		{
			Gson gson = new Gson();
			mRastOptions = gson.fromJson(rastOpts, RasterizerOptions.class);
		}

		if(!Util.isEmptyOrNull(cadOpts))
		{
			mCADOptions = cadOpts;
		}

        if (in_uri.indexOf("://") == -1)
        {
            //relative path, prepend the default base address
            int start_index = in_uri.startsWith("/") ? 1 : 0;
            // Exactly one leading slash is stripped: "/files/a.pdf" and "files/a.pdf" both become
            // base + "files/a.pdf".
            this.uri = ServerConfig.getDefaultBaseAddress() + in_uri.substring(start_index, in_uri.length());
        }
        else
        {
            this.uri = in_uri;
        }
        if (share_id == null)
            share_id = "";
        this.share_id = share_id;

				// document id (hash the document path if cacheKey is null)
				if (cacheKey != null) {
					// The cache key becomes doc_id and part of local_path, so it is limited to
					// letters, digits, '_' and '-'.
					String regex = "^[a-zA-Z0-9_-]+$";
					if (!cacheKey.matches(regex)) {
						throw new Exception("Rejected cache key, can only contain alphanumeric characters, underscores and hypens: " + cacheKey);
					}
					this.doc_id = cacheKey;
				} else {
					// Hashing uri with share_id gives the same URL distinct ids in different
					// shares.
					this.doc_id = Util.createUniqueHash(this.uri + this.share_id);
				}

        String fileHash = "";

        if(in_uri.startsWith("cid://"))
        {
            String prettyName;
            if (cacheKey != null)
            {
                prettyName = cacheKey + fileExtension;
                fileHash = cacheKey;
            }
            else
            {
                prettyName = in_uri.substring(6);
                // The hash covers every option, the password and the extra hash, so changing any
                // of them yields a separate cached copy. The option strings were already
                // normalised to "", never null.
                String combinedOpts = in_uri + rastOpts + officeOptions + cadOpts + this.pswd + this.extraHash;
                fileHash = Util.createUniqueHash(combinedOpts);
            }
			
            this.local_path = "Uploaded/" + fileHash + fileExtension;
			sLogger.info(String.format("Setting local path for %s to %s...", (ServerConfig.shouldStripURLs() ? "[REDACTED]" : in_uri), this.local_path));
            // The upload must sit directly in the Uploaded directory. Its parent is compared with
            // that of a sample "Uploaded/test", so any subdirectory or escape gives a different
            // parent and is rejected.
            File cache = new File(Util.mapToStaticLocation("Uploaded/" + in_uri.substring(6)));
            if(!cache.getParent().equals(new File(Util.mapToStaticLocation("Uploaded/test")).getParent()))
            {
            	throw new Exception("Malformed URL, rejecting: " + (ServerConfig.shouldStripURLs() ? "[REDACTED]" : in_uri));
            }
            
            File desired = localFile();

            if (!cache.exists()
                    && !desired.exists())
            {
                throw new Exception("Could not find file uploaded via AuxUpload: " + cache);
            }

            // The upload is copied to the hashed path once. After that, only the hashed copy is
            // needed.
            if (!desired.exists() && cache.exists())
            {
                FileUtils.copyFile(cache, desired);
            }
            // Ensure the total size of file name will be under the max
			prettyName = prettyName.substring(0, Math.min(prettyName.length(), MAX_NAME_LENGTH));

            //ensure correct extension on filename
            if (!Util.endsWithIgnoreCase(prettyName, fileExtension))
			{
				// Truncation above can cut off the extension, so it is appended again here.
				prettyName = prettyName + fileExtension;
			}

			this.name = prettyName;
            this.needs_fetch = false;
        }
        else
        {

            int queryStringIndex = this.uri.indexOf('?');
            if(queryStringIndex == -1) queryStringIndex = this.uri.length();

            // Cut off anything after the last slash in url
            int fileNameIndex = this.uri.lastIndexOf('/', queryStringIndex - 1) + 1;

            // Cut off prefix of scheme
            int protocolEndIndex = this.uri.indexOf('/') + 2;
            String prettyName;

            if (cacheKey != null)
            {
                prettyName = cacheKey + fileExtension;
                fileHash = cacheKey;
            }
            else
            {
                prettyName = this.uri.substring(fileNameIndex, queryStringIndex);
                String combinedOpts = this.uri.substring(protocolEndIndex, this.uri.length()) + rastOpts + officeOptions + cadOpts + this.pswd + this.extraHash;
                fileHash = Util.createUniqueHash(combinedOpts);
            }

			this.local_path = "Fetched/" + fileHash + fileExtension;
			sLogger.info(String.format("Setting local path for %s to %s...", (ServerConfig.shouldStripURLs() ? "[REDACTED]" : in_uri), this.local_path));

            // Ensure the total size of file name will be under the max
            prettyName = prettyName.substring(0, Math.min(prettyName.length(), MAX_NAME_LENGTH));

			// Look for one and append extension if none exists
			//ensure correct extension on filename
			if (!Util.endsWithIgnoreCase(prettyName, fileExtension))
			{
				prettyName = prettyName + fileExtension;
			}

			if (prettyName.lastIndexOf('.') == -1)
			{
				prettyName = prettyName + ".pdf";
			}
			this.name = prettyName;
            this.needs_fetch = true;
        }
        // The thumbnail URL is set only if a thumbnail is already cached.
        String thumb_url = thumbURL();

        File thumb_loc = new File(Util.mapToStaticLocation(thumb_url));
        if(CacheManager.isCached(thumb_loc))
        {
            thumb = thumb_url;
        }
        sLogger.info(String.format("Fetching %s to location %s", (ServerConfig.shouldStripURLs() ? "[REDACTED]" : in_uri), name));
    }

	public void setIsAPICall(boolean isAPI)
	{
		isAPICall = isAPI;
	}

	public Boolean getIsAPICall()
	{
		return isAPICall;
	}

	public void setFetchedCADOptions(String fetchedOpts)
	{
		// Line breaks are removed. A null argument throws NullPointerException.
		mFetchedCADOptions = fetchedOpts.replace("\n", "").replace("\r", "");
	}

	public String getOfficeOptions(){
		return mOfficeOptions;
	}

	public RasterizerOptions getRasterizerOptions(){
		return mRastOptions;
	}

	public String getCADOptions()
	{
		return mCADOptions;
	}

	public String getFetchedCADOptions()
	{
		return mFetchedCADOptions;
	}

	/**
     * Creates a key for accessing document over REST API.
     *
     * @return - unique key
     * @throws Exception - if key did not create
     */
    public String getPublicDownloadSpecialKey() throws Exception
    {
        // Derived only from local_path, so documents sharing a cache path share the key.
        return Util.createUniqueHexHash(local_path);
    }

	public String getPrettyName()
	{
		return name;
	}

	public String getSpecialAuthString()
    {
        // Whitelists the local HTTP URL when Chrome HTML-to-PDF handles this type, otherwise the
        // filesystem path.
        String url = ServerConfig.shouldUseChromeHtmlToPDF(fileType()) ? getNetworkLocalPath() : localPath();
        ServerConfig.addWhiteListUrl(url);
        return ServerConfig.getSpecialWLKey();
    }

    //url for the nth page of this document
	//size 1280 = default
    public String imageURL(int page_index, int size)
    {
    	// Size 1280 gets no suffix. Page 3 gives "pageimg3.jpg"; page 3 at size 320 gives
    	// "pageimg3_320.jpg".
    	if (size == 1280)
    	    return imageDirURL() +"/pageimg"+page_index+".jpg";
        else
    		return imageDirURL() +"/pageimg"+page_index+"_"+size+".jpg";
    }

    //url for the thumbnail for this document
    public String thumbURL()
    {
    	return imageURL(0, 320);
    }

	//url for the text of the page
	public String textURL(int page_index)
	{
		return imageDirURL() +"/pagetxt"+page_index+".json";
	}

	//url for the annots/widgets xfdf
	public String annotsURL()
	{
		return imageDirURL() +"/annots.xfdf";
	}

	//url for the custom annots/widgets file
	public String customAnnotsUrl(String hash)
	{
		return imageDirURL() +"/customannots/" +hash+".xodapp";
	}

	//url for the chunked annots
	public String chunkedAnnotsUrl()
	{
		return imageDirURL() +"/annots_dir";
	}

	//url for the page info json
	public String pageInfoURL()
	{
		return imageDirURL() +"/pageinfo.json";
	}

    //returns a File object pointing to the thumbnail
    public File thumbFile()
    {
    	return imageFile(0, 320);
    }

	//returns a File object pointing to the text file on this server
	public File textFile(int page_index)
	{
		return new File(Util.mapToStaticLocation(textURL(page_index)));
	}

	//returns a File object pointing to the chunked annot dir on this server
	public File chunkedAnnotsFile()
	{
		return new File(Util.mapToStaticLocation(chunkedAnnotsUrl()));
	}

	//returns a File object pointing to the annots file on this server
	public File annotsFile()
	{
		return new File(Util.mapToStaticLocation(annotsURL()));
	}

    //Get the file location of the nth page of this document
    public File imageFile(int page_index, int size)
    {
    	return new File(Util.mapToStaticLocation(imageURL(page_index, size)));
    }

	//dir that tiled versions of the document exist in
	public File tileFile(int page_index)
	{
		return new File(Util.mapToStaticLocation(TileDirURL() + "/t" + page_index + ".jpg"));
	}

	//location to get page info from the server
	public File pageInfoFile()
	{
		return new File(Util.mapToStaticLocation(pageInfoURL()));
	}

	//does this document need converting into PDF?
	boolean needsConvert()
	{
        //already ends in .pdf, no need to convert
        return !Util.endsWithIgnoreCase(local_path, ".pdf");
	}

	public File localPDFFile()
	{
		return new File(localPDFPath());
	}

    public File linearizedPDFFile()
    {
        if(needsConvert())
        {
        	//chop off local path extension
			String strippedPath = local_path.substring(0, local_path.lastIndexOf('.'));
			// The extension is swapped under Converted: "Fetched/ab.docx" gives
			// "Linearized/Converted/Fetched/ab.pdf".
			return new File(Util.mapToStaticLocation("Linearized/Converted/" + strippedPath + ".pdf"));
        }

        return new File(Util.mapToStaticLocation("Linearized/" + local_path));
    }

	public String linearizedPDFURL()
	{
		if(needsConvert())
		{
			String strippedPath = local_path.substring(0, local_path.lastIndexOf('.'));
			return "data/Linearized/Converted/" + strippedPath + ".pdf";
		}

		return "data/Linearized/" + local_path;
	}

	//returns a relative URL for the most recent modification of this pdf
	public String modifiedPDFURL(String extra_hashing)
	{
		if(extra_hashing == null)
			extra_hashing = "";

		int dot_loc = name.lastIndexOf('.');
		if(dot_loc == -1)
			dot_loc = name.length();

		StringBuilder sb = new StringBuilder();	//Create the file location path string
		sb.append("data/Mod/");
		if(needsConvert())
			sb.append("Converted/");	//only add Converted if we are going to need a conversion

		sb.append(local_path);
		sb.append("/");
		// Name "Report.docx", local_path "Fetched/ab.docx" and hashing "e5" give
		// "data/Mod/Converted/Fetched/ab.docx/Report/e5.pdf". DocModModifier's attach=pdf pattern
		// parses this shape.
		sb.append(name.substring(0, dot_loc));
		sb.append("/");
		sb.append(extra_hashing);
		sb.append(".pdf");

		return sb.toString();
	}

	public File modifiedPDFFile(String extra_hashing)
	{
		String mod_url = modifiedPDFURL(extra_hashing);
		// Strips the leading "data/" added by modifiedPDFURL.
		return new File(Util.mapToStaticLocation(mod_url.substring(5)));
	}

	public String publicPDFURL() throws Exception
	{
        boolean needsConvert = needsConvert();
		// A converted "Report.docx" is published as
		// "Download/Converted/<local_path>/Report.docx.pdf".
		String url = "Download" + "/" + (needsConvert ? "Converted/" : "") + local_path + "/";
		String fileName = name + (needsConvert ? ".pdf" : "");

		File actual_location = new File(Util.mapToStaticLocation(url + fileName));

		if (!CacheManager.isCached(actual_location))
		{
			File temp_file = null;

			actual_location.getParentFile().mkdirs();

			try
			{
				File local_pdf = localPDFFile();
				
				//Create temp file so that we don't serve the file while we are still copying it
				temp_file = Util.createStaticTempFile("docsrv", null, url);
				
				try (FileOutputStream fStream = new FileOutputStream(temp_file))
				{
					FileUtils.copyFile(local_pdf, fStream);
				}
			    // The copy becomes visible only through this move, after it is complete.
			    FileUtils.moveFile(temp_file, actual_location);
			}
			catch (Exception e)
			{
				if (temp_file != null)
				{
					temp_file.delete();
				}
				sLogger.error("Exception on public url copy: " + e);
				// If another request produced the copy in the meantime, the failure is only
				// logged.
				if (!CacheManager.isCached(actual_location))
				{
					throw e; // no public copy to point to
				}
			}
		}

        return "data/" + url + fileName;
	}

	public File localFile()
	{
		return new File(localPath());
	}

	public boolean isFileMsgExt()
	{
		return this.fileType().equals("msg");
	}

	public String getEMLLocalPath()
	{
	   return localPath()+ ".eml";
	}

	public String getNetworkLocalPath()
	{
	    if(local_path.endsWith("eml"))
	    {
	        return localPath();
	    }

	    // An msg file is served as its .eml form unless the Office license does the conversion.
	    if (local_path.endsWith("msg") && !ServerConfig.useOfficeLicenseForConversion())
	    {
	        return localPath() + ".eml";
	    }
		// Everything else is served to the converter through this server's own HTTP port.
		String network_base = "http://localhost:" + ServerConfig.getHttpPort() + "/data/";
		String network_path = local_path;

		if(local_path.startsWith("cid://"))
			network_path = network_path.replace("cid://", network_base);
		else
			network_path = network_base + network_path;

		return network_path;
	}

	public String getPassword()
	{
		return pswd;
	}

	public String getFileExtension()
	{
		// The result includes the dot (".docx"), unlike fileType, which returns "docx".
		int dot_loc = local_path.lastIndexOf('.');
		if(dot_loc == -1)
			return "";

		return local_path.substring(dot_loc, local_path.length());
	}

	public File localXodFile()
	{
		return new File(Util.mapToStaticLocation(xodURL()));
	}

	//does NOT guarantee that file type is compatible with the file format given by localPath()
	public String localURL()
	{
		return local_path;
	}

	public String localPath()
	{
		return Util.mapToStaticLocation(local_path);
	}

    /**
     * Location where conversion parameters will be stored.
     * @return path to file where office conversion parameters are kept.
     */
	public String conversionParamsPath()
    {
        return localPath() + ".conv_params";
    }

	/**
	 * Url for hosted XOD file.
	 * @return url to XOD file.
	 */
	public String xodURL()
    {
        return "Xod" + "/" + local_path + ".xod";
    }

    //url for the streaming directory for this document
    public String streamingURL()
    {
    	return "Streaming" + "/" + local_path + "_dir";
    }

	//url for the image directory for this document
    private String imageDirURL()
    {
    	return "Image" + "/" + local_path + "_dir";
    }

	//url for the tile directory for this document
    private String TileDirURL()
    {
    	return "Tile" + "/" + local_path + "_dir";
    }

	public String localPDFPath()
	{
		//return path to converted file
		if (needsConvert())
		{
			//chop off local path extension
			String strippedPath = local_path.substring(0, local_path.lastIndexOf('.'));
			return Util.mapToStaticLocation("Converted/" + strippedPath + ".pdf");
		}
		else
		{
			//document does not require conversion, return the same path as localPath
			return localPath();
		}
	}

	public String fileType()
	{
		int dot = local_path.lastIndexOf('.');

		// A dot at index 0 counts as no extension and gives "".
		if (dot > 0)
		{
			return local_path.substring(dot+1);
		}
		else
		{
			return "";
		}
	}

	/*
	/		generates a thumbnail in the background, returns true if thumb exists in cache
	 */
	public boolean generateThumbAndFetch() throws Exception
	{
		boolean thumbExists;

		File thumbFile = thumbFile();
		CacheManager.touchIfExists(thumbFile);
		thumbExists = CacheManager.isCached(thumbFile);

		if (!thumbExists)
		{
			DocManagement.fetchAndGetThumb(this, m_custom_connection_props, m_custom_internal_props);
		}

		//re-check cache
		thumbExists = thumbExists || CacheManager.isCached(thumbFile);

		if(thumbExists)
		{
			this.thumb = thumbURL();
		}

		return thumbExists;
	}

	/*
	/		generates a thumbnail, returns true if thumb exists in cache
	 */
	boolean generateThumb() throws Exception
	{
		boolean thumbExists;

		File thumbFile = thumbFile();
		thumbExists = CacheManager.isCached(thumbFile);

		if(!thumbExists) //generate thumb
		{
            int page_number = 0;
            // Must match thumbURL's imageURL(0, 320); otherwise the isCached check looks at
            // another file.
            int biggest_side = 320;
		    sLogger.info("Rendering thumbnail for " + localPDFPath());
		    thumbFile.getParentFile().mkdirs();

            TypeOperation.Render op = new TypeOperation.Render(this, thumbFile, page_number, biggest_side);
			op.doOperation();
		}

		//re-check cache
		thumbExists = thumbExists || CacheManager.isCached(thumbFile);

		if(thumbExists)
		{
			this.thumb = thumbURL();
		}

		return thumbExists;
	}

	public void fetchLocalBlocking(HttpServletRequest parent_request, boolean forceLinearize) throws Exception
	{
		File localPath = localFile();

		if (ServerConfig.shouldRecheckURL())
		{
			String origin = null;

			if (m_custom_internal_props != null)
			{
				origin = m_custom_internal_props.get("Origin");
			}

			DocManagement.checkURLValidity(uri, m_custom_connection_props, origin);
		}

		//Have we fetched the doc yet?
		if(needs_fetch && !CacheManager.isCached(localPath))
			DocManagement.fetchAndConvert(this, parent_request);
		else if(needsConvert())	//are we required to convert?
		{
			File my_converted_path = localPDFFile();
			if(!CacheManager.isCached(my_converted_path))
			{
				DocManagement.fetchAndConvert(this, parent_request);
			}
		}
		// are we required to linearize?
		if (forceLinearize) {
            File linearizedFile = linearizedPDFFile();
            linearizedFile.getParentFile().mkdirs();

            new TypeOperation.PDF(this, linearizedFile).doOperation();
		}
	}


	/**
	 * Server flag rendering annotations during server side rasterization of documents.
	 * @param renderAnnots true if render annotations, false otherwise.
	 */
	public void setRenderImageAnnots(boolean renderAnnots){
		mRastOptions.renderAnnots = renderAnnots;
	}

	/**
	 * @param custom_props custom http request properties defined by client to be used when self-fetching file
	 */
	public void setFetchProperties(Map<String, String> custom_props, Map<String, String> internal_props)
	{
		m_custom_connection_props = custom_props;
		m_custom_internal_props= internal_props;
	}

	/**
	 * Returns true only when the source and any needed converted PDF are cached. False means
	 * fetchAndConvert was started with the given subscribers.
	 */
	public boolean fetchLocalBlocking(Set<JobSubscriber> subscriber, ServerJob completion_subscriber) throws Exception
	{
		File localPath = localFile();
		boolean needsConvert = needsConvert();

		// Unlike the request overload, the URL is rechecked here only for documents that need
		// fetching.
		if (needs_fetch && ServerConfig.shouldRecheckURL())
		{
			String origin = null;

			if(m_custom_internal_props != null)
			{
				origin = m_custom_internal_props.get("Origin");
			}

			DocManagement.checkURLValidity(uri, m_custom_connection_props, origin);
		}

		//Have we fetched the doc yet?
		if(needs_fetch && !CacheManager.isCached(localPath))
		{
			DocManagement.fetchAndConvert(this, m_custom_connection_props, m_custom_internal_props, subscriber, completion_subscriber, needsConvert);
			return false;
		}
		else if(needsConvert)	//are we required to convert?
		{
			File convertedPath = localPDFFile();
			if(!CacheManager.isCached(convertedPath))
			{
				DocManagement.fetchAndConvert(this, m_custom_connection_props, m_custom_internal_props, subscriber, completion_subscriber, needsConvert);
				return false;
			}
		}

		return true;
	}

	public void initFetch(HttpServletRequest parent_request)
	{
		File my_local_path = localFile();

		if(needs_fetch && !CacheManager.isCached(my_local_path))
		{
            // The local path is logged instead of the URI when URLs are stripped.
            if (ServerConfig.shouldStripURLs())
            {
                sLogger.info("needs_fetch_init: " + localPath());
            }
            else
            {
                sLogger.info("needs_fetch_init: " + uri);
            }
            DocManagement.initFetchAndConvert(this, parent_request);
		}
		else if(needsConvert())	//are we required to convert?
		{
			File my_converted_path = localPDFFile();

			if(!CacheManager.isCached(my_converted_path))
			{
			    if (ServerConfig.shouldStripURLs())
                {
                    sLogger.info("needs_convert_init: " + localPath());
                }
                else
                {
                    sLogger.info("needs_convert_init: " + uri);
                }
                DocManagement.initFetchAndConvert(this, parent_request);
			}
		}
	}

	//Get the json that represents this DocReference object. Will not contain all variables, for example needs_fetch
	public String toJson()
	{
		Gson gson = new Gson();
		// Omits transient fields: password, extra hash, local_path, fetch properties and
		// needs_fetch.
		return gson.toJson(this);
	}
}
