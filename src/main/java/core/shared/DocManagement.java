package core.shared;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper functions to get docs from wherever and turn into PDFs we can use
 */
public class DocManagement {
    private static final Logger sLogger = LogManager.getLogger("DocManagement");

    /** Task to fetch a single doc, convert it if needed and generate its thumbnail.
    * 
    * The stages run in order: fetch, convert, thumb. Each stage only runs if the previous one succeeded,
    * and each stage marks its completion so waiting callers are woken up.
    *
    * Completion subscribers are notified once conversion has finished, either with the doc reference
    * or with an error message. Progress subscribers get updates while the file is downloaded.
    */         
    static class DocFetchTask implements Runnable {
        private final DocReference m_doc_ref;
        private final File m_final_location;
        private Map<String, String> m_custom_headers = null;
        private Map<String, String> m_internal_properties = null;
        private String m_origin = null;
        private boolean m_should_force_refetch = false;

        private final List<String> m_errors = Collections.synchronizedList(new ArrayList<>());

        // set once the corresponding stage succeeded
        // later stages check these before doing further steps
        private boolean m_fetch_ok = false;
        private boolean m_convert_ok = false;
        private boolean m_thumb_ok = false;

        // flags of the stages that have finished
        private int m_run_state = 0; 

        // TODO see if we can unify how this works with completion subscriber
        private HashSet<JobSubscriber> m_subscribers = null;
        private HashSet<JobSubscriber> m_completion_subscribers = null;

        private static final int s_bufsize = 64 * 1024;

        private static final int s_fetch_flag   = 0x0000;
        private static final int s_convert_flag = 0x0002;
        private static final int s_thumb_flag   = 0x0004;

        /**
         * Origin and the PDFTron-Custom header are forwarded on every fetch request. forceFetch
         * only has to be present in PDFTron-Internal; its value is never read.
         */
        DocFetchTask(DocReference doc_ref, HttpServletRequest parent_request) {
            m_doc_ref = doc_ref;
            m_final_location = doc_ref.localPDFFile();

            if (parent_request != null) {
                m_origin = parent_request.getHeader("Origin");
                m_custom_headers = Util.jsonToStringMap(parent_request.getHeader("PDFTron-Custom")); 

                m_internal_properties = Util.jsonToStringMap(parent_request.getHeader("PDFTron-Internal")); 
                m_should_force_refetch = (m_internal_properties != null && m_internal_properties.containsKey("forceFetch"));
            }

            // there is no functionality currently to turn this option on a per-request basis
            if (ServerConfig.validationDisabled()) {
                // This sets the JVM-wide HttpsURLConnection defaults, so it affects every HTTPS
                // connection opened afterwards, not only this task's.
                disableCertValidation();
            }
        }

        DocFetchTask(DocReference doc_ref, Map<String, String> custom_headers, Map<String, String> internal_props) {
            m_doc_ref = doc_ref;
            m_final_location = doc_ref.localPDFFile();

            // Here Origin comes from internal_props rather than from a request header. A null
            // internal_props leaves the origin unset and refetch off.
            if (internal_props != null) {
                m_origin = internal_props.get("Origin");
                m_should_force_refetch = internal_props.containsKey("forceFetch");
                m_internal_properties = internal_props;
            }
           
            if (custom_headers != null) {
                m_custom_headers = custom_headers;
            }

            // there is no functionality currently to turn this option on a per-request basis
            if (ServerConfig.validationDisabled()) {
                disableCertValidation();
            }
        }

        void disableCertValidation() {
            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            } };

            // Create all-trusting host name verifier
            HostnameVerifier hv = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            try {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());

                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(hv);
            } catch (NoSuchAlgorithmException e) {
                sLogger.warn("Failed to disable certificate verification." + e);
            } catch (KeyManagementException e) {
                sLogger.warn("Failed teo disable certificate verification." + e);
            }
        }

        /**
         * Stage flags are OR'ed into m_run_state. Completion subscribers are told as soon as the
         * state reaches the convert flag, and the set is then cleared, so each subscriber gets
         * exactly one onResult or onError. A subscriber added after conversion but before the
         * thumb stage is told when the thumb stage completes, because the state still passes the
         * check then. notifyAll wakes threads blocked in waitForConversion and waitForThumb.
         */
        synchronized void setCompletion(int flag_loc) {
            m_run_state |= flag_loc;

            // notify completion subscribers of the outcome
            if (m_run_state >= s_convert_flag &&
                m_completion_subscribers != null) {
                sLogger.debug("sending out completion to subscribers");
                String error_msg = null;
                // Success is judged by the converted PDF being in the cache, not by m_errors being
                // empty.
                if (!CacheManager.isCached(m_final_location)) {
                    error_msg = "unable to complete fetch of " + m_doc_ref.uri + "\n" + String.join("\n", m_errors);                    
                }
                
                for (JobSubscriber sub : m_completion_subscribers) {
                    if (error_msg == null) {
                        sub.onResult("complete", m_doc_ref);
                    } else {
                        sub.onError("complete", error_msg, m_doc_ref);                
                    }
                } 

                m_completion_subscribers.clear();
            }

            notifyAll();
        }

        boolean checkCompletion(int flag_loc) {
            return ((m_run_state & flag_loc) == flag_loc);
        }

        /**
         * This returns at once if the PDF is already cached, even while the task is still running.
         */
        synchronized void waitForConversion() throws Exception {
            // success case, file already cached
            if (CacheManager.isCached(m_final_location)) {
                return;
            }

            // otherwise we are waiting for fetch task
            while (!checkCompletion(s_convert_flag)) {
                this.wait();
                // After each wake-up, an error recorded by any stage ends the wait with the first
                // error message.
                if (m_errors.size() > 0) {
                    throw new Exception("Error processing file: " + m_errors.get(0));
                }
            } 

            if (!CacheManager.isCached(m_final_location)) {
                throw new Exception("unable to complete fetch of " +
                                    (ServerConfig.shouldStripURLs() ? "[REDACTED]" :  m_doc_ref.uri) + 
                                    "\n" + 
                                    String.join("\n", m_errors));                        
            }
        }

        synchronized void waitForThumb() throws Exception {
            // success case, thumb already generated
            if (m_thumb_ok) {
                return;
            }

            // otherwise we are waiting for fetch task
            while (!checkCompletion(s_thumb_flag)) {
                this.wait();
                if (m_errors.size() > 0) {
                    throw new Exception("Error processing thumb file: " + m_errors.get(0));
                }
            } 

            if (m_doc_ref.thumb == null) {
                throw new Exception("unable to obtain thumbnail for " +
                                    (ServerConfig.shouldStripURLs() ? "[REDACTED]" :  m_doc_ref.uri) + 
                                    ":\n" + 
                                     String.join("\n", m_errors));
            }
        }

        /**
         * The stages run one after another on the queue's thread. Each stage returns early unless
         * the previous one set its ok flag, but it still calls setCompletion, so waiters are
         * always woken.
         */
        public void run() {
            try {
                doFetch();
                doConvert();
                doThumb();
            }
            finally {
                // remove from current_downloads when we are finished
                current_downloads.remove(m_doc_ref.localPath(), this);
            }
        }

        /**
         * Because this is synchronized, callers of addCompletionSubscriber and sendProgress block
         * until generateThumb returns. waitForThumb releases the monitor inside wait().
         */
        private synchronized void doThumb() {
            try {
                // check that all previous steps succeeded
                if (!m_convert_ok) {
                    return;
                }
                
                m_thumb_ok = m_doc_ref.generateThumb();
            } catch (Exception e) {    
                m_errors.add("Exception during thumb generation for " + m_doc_ref.localPath() + ": " + e.getMessage());
            } finally {
                setCompletion(s_thumb_flag);
            }
        }

        private void doConvert() {
            try {
                // check that all previous steps succeeded
                if (!m_fetch_ok) {
                    return;
                }

                File local_pdf = m_doc_ref.localPDFFile();
                // No conversion is needed when the doc doesn't need converting or its PDF already
                // exists. touchIfExists also keeps that PDF from being evicted.
                m_convert_ok = !m_doc_ref.needsConvert() || CacheManager.touchIfExists(local_pdf);
                
                if (!m_convert_ok) {
                    sLogger.info("Kicking off convert method for " + m_doc_ref.localPath());

                    ConverterTask convert_task = new ConverterTask(m_doc_ref);
                    // ConverterTask runs synchronously on this thread. Afterwards, success is read
                    // from the cache rather than from the error string.
                    convert_task.run();
                    if (convert_task.m_error_string != null) {
                        m_errors.add(convert_task.m_error_string);
                    }
                }

                m_convert_ok = m_convert_ok || CacheManager.isCached(local_pdf);     

            } catch (Exception e) {    
                String errorString = "Exception during conversion of " + m_doc_ref.localPath() + ": " + e.getMessage();
                m_errors.add(errorString);
                sLogger.error(errorString);
            } finally {
                setCompletion(s_convert_flag);
            }
        }

        // simple class to pass into progress
        static class FetchProgressEvent {
            final int bytes;
            final int total;
            String t = "loading";

            FetchProgressEvent(int _bytes, int _total) {
                bytes = _bytes;
                total = _total;
            }
        }

        /**
         * Progress subscribers are merged into one set, so a subscriber that is passed twice is
         * notified only once.
         */
        synchronized void addSubscriber(Set<JobSubscriber> sub) {
            if (m_subscribers == null) {
                m_subscribers = new HashSet<>();
            }

            m_subscribers.addAll(sub);
        }

        // returns true if still allowed to subscribe, false otherwise
        synchronized boolean addCompletionSubscriber(JobSubscriber sub) {
            // don't allow any more subscribers after finish
            if ((m_run_state & s_thumb_flag) != 0) {
                return false;
            }

            // ok to allow subscriptions before conversion is complete
            if (m_completion_subscribers == null) {
                m_completion_subscribers = new HashSet<>();
            }

            m_completion_subscribers.add(sub);
            return true;            
        }

        private synchronized void sendProgress(int bytes, int total) {
            if (m_subscribers == null) {
                return;
            }

            FetchProgressEvent event = new FetchProgressEvent(bytes, total);
        
            for (JobSubscriber sub : m_subscribers) {
                sub.onResult("progress", event);
            } 

  
        }

        // copies the stream, sending progress events to subscribers along the way
        private void copyStreamWithProgress(InputStream input, OutputStream output, int bufSize, int expected_size) throws Exception {
            // total_bytes is an int, matching getContentLength, which returns -1 for bodies over
            // Integer.MAX_VALUE. Those bodies take the copy path without progress.
            byte[] buffer = new byte[bufSize];
            int total_bytes = 0;
    
            try {
                int maxDesiredUpdates = 31;
                // For a 10,485,760-byte file this gives 10485760 / 31 = 338,250 bytes between
                // updates, about 31 events. For a 100 KB file, 102400 / 31 = 3,303, which is below
                // 65,536, so updates are spaced at least one buffer apart.
                int bytesPerUpdate = Math.max(expected_size / maxDesiredUpdates, buffer.length);
                int bytesThisUpdate = 0;

                int bytesRead = input.read(buffer);
                while (bytesRead != -1) {
                    total_bytes += bytesRead;
                    output.write(buffer, 0, bytesRead);

                    bytesThisUpdate += bytesRead;
                    // The second condition sends a final event when the last read ends exactly at
                    // the expected size, even if less than bytesPerUpdate has built up.
                    if (bytesThisUpdate >= bytesPerUpdate || (bytesThisUpdate != 0 && total_bytes == expected_size)) {
                        sendProgress(total_bytes, expected_size);
                        bytesThisUpdate -= bytesPerUpdate;
                    }

                    bytesRead = input.read(buffer);
                }
            } finally {
                input.close();
                output.close();
            }
        }

        private void getSingleFileImpl(String connectAddress, File download_location) throws Exception {
            // Auto-redirect is off on this connection, so each 301/302 is handled in the loop
            // below and checked against the redirect rules.
            HttpURLConnection connection = constructConnection(connectAddress, m_custom_headers, m_origin);

            try {
                // follow 301 / 302 redirects manually, up to a limit
                int redirects = 0;
                int status;
                while(true) {
                    status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_MOVED_PERM &&
                            status != HttpURLConnection.HTTP_MOVED_TEMP) {
                        break;
                    }
                    // The counter is compared before it is incremented, so up to 11 redirects are
                    // followed and the 12th throws.
                    if (redirects++ > 10) {
                            throw new IOException("Too many redirects");
                    }

                    String redirectAddress = connection.getHeaderField("Location");
                    if (ServerConfig.shouldStripURLs()) {
                        sLogger.info("Found redirect for file " + download_location);
                    } else {
                        sLogger.info("Found redirect to: " +  redirectAddress);
                    }
                    connection.disconnect();
                    // a redirect must not lead outside the URL rules that the address it came from met
                    if (ServerConfig.isRedirectAllowed(connectAddress) && !ServerConfig.isRedirectAllowed(redirectAddress)) {
                        throw new Exception("Redirect URL is not consistent with the configured URL rules");
                    }
                    // constructConnection passes every address through Util.encodeURI, so the
                    // Location value is decoded first.
                    connection = constructConnection(URLDecoder.decode(redirectAddress, StandardCharsets.UTF_8.toString()), m_custom_headers, m_origin);
                }

                // accept 200 and 202 as success
                if (status != HttpURLConnection.HTTP_ACCEPTED && status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Bad response code.");
                }
                
                // connect to url
                connection.connect();
                InputStream response = connection.getInputStream();

                // grab the docs and copy to a local temp path
                File temp_file = Util.createStaticTempFile("download", null, "Fetched");

                try (FileOutputStream content_out = new FileOutputStream(temp_file)) {  
                    if (ServerConfig.shouldStripURLs()) {
                        sLogger.info("Copying url to " + temp_file);
                    } else {
                        sLogger.info("Copying " + connectAddress + " to " + temp_file);
                    }
                    // getContentLength returns -1 when the length is unknown.
                    int expected_size = connection.getContentLength();

                    // if expected size unknown (represented as -1) copy without progress updates
                    if (expected_size <= 0) {
                        Util.copyStream( response, content_out, s_bufsize);
                    // otherwise copy to bytes with tracking for progress
                    } else {
                        copyStreamWithProgress(response, content_out, s_bufsize, expected_size);
                    }

                    response.close();
    
                    // move file to real destination
                    if (temp_file.length() > 0) {
                        sLogger.info("Moving temp file " + temp_file + " to " + download_location + "[" +  download_location.length() + "]");
                        // extra check for html if using ChromeHTMLToPDF
                        if (ServerConfig.shouldUseChromeHtmlToPDF(m_doc_ref.getFileExtension().replaceFirst("^\\.","")) && !ServerConfig.isHtmlAllowed(temp_file)) {
                            throw new Exception("Rejected, bad URL found inside of HTML file " + (ServerConfig.shouldStripURLs() ? "[REDACTED]" :  m_doc_ref.getPrettyName()));
                        }
                        java.nio.file.Files.move(temp_file.toPath(), download_location.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        
                    } else { // file wasn't fetched successfully
                        // A zero-length body is treated as a failure.
                        temp_file.delete();
                        throw new Exception(String.format("File fetch error: file retrieved with size of %d bytes [%d:%s]", temp_file.length(), connection.getResponseCode(), connection.getResponseMessage()));
                    }
                } catch (Exception e) {
                    temp_file.delete();
                    // Every failure after the temp file is created is rewrapped as a plain
                    // Exception. The outer IOException handler therefore only sees failures from
                    // the response code, redirects, connect and getInputStream.
                    throw new Exception("Error fetching file: " + e);
                }

                if (Util.isHtmlFile(download_location)) {
                    sLogger.info("HTML fetch detected on " + download_location);
                }
            } catch (IOException e) {
                // This reads the response code again to build the message.
                throw new Exception("HTTP failure: " + connection.getResponseCode() + ", " + connection.getResponseMessage(), e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Conversion parameters are fetched only for file types that can have xrefs.
         * cadXRefConfigURL then supplies their address.
         */
        private boolean shouldFetchConvertParams() {
            return ServerConfig.canHaveXRefs(m_doc_ref.fileType());
        }

        private String convertParamsURI() {
            if (shouldFetchConvertParams()) {
                return ServerConfig.cadXRefConfigURL();
            }

            return null;
        }

		private void doFetch() {
            String connectAddress = m_doc_ref.uri;
            if (ServerConfig.shouldStripURLs()) {
                sLogger.info("Kicking off potential fetch of " + m_doc_ref.localPath());
            } else {
                sLogger.info("Kicking off potential fetch of " + m_doc_ref.uri);
            }
            
            // try to do a fetch, exit
            try {
                // if we need to do CAD convert options, get them too.
                String convertParamsURI = convertParamsURI();
                File download_location = m_doc_ref.localFile();
                File convertParamsLocalFile = new File(m_doc_ref.conversionParamsPath());

                // make sure the parent folder exists
                download_location.getParentFile().mkdirs();

                // touch it to make sure it's not set for eviction
                CacheManager.touchIfExists(download_location);

                // check that it's already been fetched
                boolean in_cache = CacheManager.isCached(download_location);
                // skip fetching if already cached, unless a refetch is forced
                m_fetch_ok = in_cache && !m_should_force_refetch;

                // check if we have the file params cached

                if (m_fetch_ok && convertParamsURI != null && !CacheManager.isCached(convertParamsLocalFile)) {
                    sLogger.info("primary fetch ok, need to fetch convert params");
                    // fetch again so the convert params get fetched too
                    m_fetch_ok = false;
                }

                if (m_fetch_ok) {
                    if (ServerConfig.shouldStripURLs()) {
                        sLogger.info("already fetched " + m_doc_ref.localPath() + " doing nothing");
                    } else {
                        sLogger.info("already fetched " + m_doc_ref.uri + " doing nothing");
                    }
                    return;
                }

                // make a folder to download file
                download_location.getParentFile().mkdirs();

                // local files are not fetched
                if (connectAddress.startsWith("cid://")) {
                    throw new Exception("Invalid link, local file should not be fetched: " + connectAddress);
                }

                // check if we require a certain base
                String[] required_bases = ServerConfig.getRequiredBaseAddresses();
                if (required_bases != null && required_bases.length > 0) {

                    // get the rest of the address so we can find matching base
                    int start_index = connectAddress.indexOf("://") + 3;
                    String incoming_base = connectAddress.substring(start_index);

                    boolean is_valid = false;

                    for (String base : required_bases) {
                        if (base != null && base.length() > 0 && 
                                (incoming_base.startsWith(base) | FilenameUtils.wildcardMatch(incoming_base, base))) {
                            is_valid = true;
                            break;
                        }
                    }

                    // The exception below is built from the configured local host and HTTP port,
                    // so the sample URL must match them exactly.
                    int runningPort = ServerConfig.getHttpPort();
                    String localUrl = ServerConfig.getLocalHost();

                    // the local test sample is always allowed
                    if (!is_valid && 
                            !connectAddress.equals("http://" + localUrl + ":" + runningPort + "/test/sample.pdf")) {
                        throw new Exception("URL root is not consistent with the configured URL root: " + 
                                            (ServerConfig.shouldStripURLs() ? "[REDACTED]" :  m_doc_ref.uri));
                    }
                }

                // Here the main file is fetched first. A failure throws before any convert params
                // are requested.
                getSingleFileImpl(connectAddress, download_location);

                if (convertParamsURI != null) {
                    try {
                        sLogger.info("Starting convert param fetch for " + convertParamsLocalFile.toString());
                        getSingleFileImpl(convertParamsURI, convertParamsLocalFile);
                    } catch (Exception e) {
                        sLogger.info("Convert param fetch failed for " + convertParamsLocalFile.toString() + 
                            ". Error: " + e.getMessage());
                        // if it fails, create empty file so we dont keep trying
                        convertParamsLocalFile.createNewFile();
                    }

                    // With convert params, the fetch counts as ok only when both the document and
                    // the params file are cached.
                    m_fetch_ok = m_fetch_ok || (CacheManager.isCached(download_location) && CacheManager.isCached(convertParamsLocalFile));

                    // The params file is read even after a failed fetch, because an empty file is
                    // created in that case.
                    String str = FileUtils.readFileToString(convertParamsLocalFile, "UTF-8");
                    m_doc_ref.setFetchedCADOptions(str);
                }
                else {
                    m_fetch_ok = m_fetch_ok || CacheManager.isCached(download_location);
                }
                
                sLogger.debug("fetch complete, no errors");

            } catch (Exception e) {
                sLogger.error("Fetch finished with errors: ", e);                
                m_errors.add(e.getMessage());
            } finally {
                // Every exit from the fetch stage, including the early return for a cached file,
                // still records the stage, so waiters are always woken.
                setCompletion(s_fetch_flag);
            }
        }
    }

    /**
     * Maps a doc's local path to its running task, so requests for the same file share one task.
     * Tasks remove their own entry when run ends.
     */
    private static final ConcurrentHashMap<String, DocFetchTask> current_downloads = new ConcurrentHashMap<>();

    /** Get the doc reference and convert if needed, blocking
     * 
     */
    public static void fetchAndConvert(DocReference doc_ref, HttpServletRequest parent_request) throws Exception {
        // The task may be shared with other callers, so this blocks until that task's conversion
        // is done.
        DocFetchTask fetch_task = createFetchTask(doc_ref, parent_request);

        fetch_task.waitForConversion();
    }

    public static void fetchAndConvert(DocReference doc_ref, Map<String, String> custom_props, Map<String, String> internal_props,
                                        Set<JobSubscriber> subscriber, ServerJob completion_sub, boolean needs_convert) {

        // pause the job while we fetch / convert the dependencies
        completion_sub.pauseJob(ServerConfig.getJobQueue());
        DocFetchTask fetch_task = createFetchTask(doc_ref, custom_props, internal_props, completion_sub, needs_convert);

        // if we are listening for progress events, add the listeners to the task
        if (subscriber != null) {
            fetch_task.addSubscriber(subscriber);
        }
    }

    public static void fetchAndGetThumb(DocReference doc_ref, Map<String, String> custom_props, 
                                        Map<String, String> internal_props) throws Exception {
        DocFetchTask fetch_task = createFetchTask(doc_ref, custom_props, internal_props);

        fetch_task.waitForThumb();
    }

    public static void initFetchAndConvert(DocReference doc_ref, HttpServletRequest parent_request) {
        createFetchTask(doc_ref, parent_request);
    }

    /**
     * Both the lookup and the insert happen under the class lock, so two callers can't queue
     * separate tasks for the same path. These overloads reuse an existing task even if it has
     * already finished.
     */
    private static synchronized DocFetchTask createFetchTask(DocReference docRef, HttpServletRequest parentRequest) {
        // if fetch task already in progress, join it; only a new one is queued
        DocFetchTask fetchTask = current_downloads.get(docRef.localPath());
        if (fetchTask == null) {
            fetchTask = new DocFetchTask(docRef, parentRequest);
            current_downloads.put(docRef.localPath(), fetchTask);
            ServerConfig.addToConversionQueue(fetchTask);
        }

        return fetchTask;
    }

    private static synchronized DocFetchTask createFetchTask(DocReference docRef, Map<String, String> custom_props, Map<String, String> internal_props) {
        // if fetch task already in progress, join it; only a new one is queued
        DocFetchTask fetchTask = current_downloads.get(docRef.localPath());
        if (fetchTask == null) {
            fetchTask = new DocFetchTask(docRef, custom_props, internal_props);
            current_downloads.put(docRef.localPath(), fetchTask);
            ServerConfig.addToConversionQueue(fetchTask);
        }

        return fetchTask;
    }

    /**
    * synchronized because do NOT want to create 2 concurrent conversion tasks for the same file
    */
    private static synchronized DocFetchTask createFetchTask(DocReference doc_ref, Map<String, String> custom_props, Map<String, String> internal_props,
                                                               ServerJob completion_sub, boolean needs_convert) {

        DocFetchTask my_task = current_downloads.get(doc_ref.localPath());
        // create fetch task if there is no existing task or if subscribing fails, 
        // which occurs if the task has finished but has not been removed yet
        if (my_task == null || !my_task.addCompletionSubscriber(completion_sub)) {
            my_task = new DocFetchTask(doc_ref, custom_props, internal_props);
            my_task.addCompletionSubscriber(completion_sub);
            current_downloads.put(doc_ref.localPath(), my_task);

            // needs_convert chooses the queue: conversion queue or fetch queue. The task itself
            // runs all three stages either way.
            if (needs_convert) {
                if (ServerConfig.shouldStripURLs()) {
                    sLogger.info("Adding task " + doc_ref.localPath() + " to convert queue");
                } else {
                    sLogger.info("Adding task " + doc_ref.localPath() + " from " + doc_ref.uri + " to convert queue");
                }
                ServerConfig.addToConversionQueue(my_task);
            } else {
                if (ServerConfig.shouldStripURLs()) {
                    sLogger.info("Adding task " + doc_ref.localPath() + " to fetch queue");
                } else {
                    sLogger.info("Adding task " + doc_ref.localPath() + " from " + doc_ref.uri + " to fetch queue");
                }
                ServerConfig.addToFetchQueue(my_task);
            }
        } 
        
        return my_task;
    }

    /**
    * constructConnection creates the actual HTTP Get request
    * set headers (all sets are overwriting)
    * - Accept-Charset
    * - User-Agent
    * - custom -- set all custom headers, if any
    * 
    * @return HttpURLConnection
    */
    public static HttpURLConnection constructConnection(String url, Map<String, String> custom_headers, String origin) throws Exception {
        // optionally redirect https calls to http protocol
        if (url.startsWith("https") && ServerConfig.shouldDowngradeFetchRequests()) {
            url = "http" + url.substring(5,url.length());
        }

        String encodedURI = Util.encodeURI(url);

        URL connectURL = new URL(encodedURI);
        HttpURLConnection connection;

        connection = (HttpURLConnection) connectURL.openConnection();
        String userAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";

        // set headers
        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setRequestProperty("User-Agent", userAgent);

        int timeout = ServerConfig.getFetchTimeout();
        // setConnectTimeout and setReadTimeout take milliseconds, and 0 means no timeout. The same
        // value bounds both the connect and each read.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);    
        
        // need access to redirect address so turn off auto redirect
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);

        if (origin != null ) {
            // pass on the origin of the client
            if (ServerConfig.shouldStripURLs()) {
                sLogger.info("Fetching file from URL...");
            } else {
                sLogger.info("Fetching " + url + " using origin " + origin);
            }
            connection.setRequestProperty("Origin", origin);
        }

        // set any custom headers
        if (custom_headers != null ) {
            // Custom headers are set last. Because setRequestProperty overwrites, a custom
            // User-Agent, Accept-Charset or Origin replaces the value set above.
            for (Map.Entry<String,String> property : custom_headers.entrySet()) {
                String name = property.getKey();
                String val = property.getValue();
                connection.setRequestProperty(name, val);
                if (ServerConfig.shouldStripURLs()) {
                    sLogger.info("setting custom header " + name);
                } else {
                    sLogger.info("setting " + url + " custom header " + name);
                }
            }
        }

        return connection;
    }

    /** performs a request to ensure the URL refers to a valid page, without actually downloading the doc
    * 
    * @param connectAddress is just the string of the address to the parent resource.
    * @throws Exception 
    */
  public static void checkURLValidity(String connectAddress, Map<String, String> customHeaders, String origin) throws Exception {
    if (connectAddress.startsWith("cid://")) {
        return;
    }

    HttpURLConnection preCheckConn = constructConnection(connectAddress, customHeaders, origin);
    // HEAD asks only for the status, without downloading the body.
    preCheckConn.setRequestMethod("HEAD");
    int responseCode = preCheckConn.getResponseCode();

    // if redirect occurs, the content is temporarily or permanently on a new location
    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
      String redirectAddress = preCheckConn.getHeaderField("Location");
      preCheckConn.disconnect();

      if (ServerConfig.shouldStripURLs()) {
        sLogger.info("Found redirect for file fetch.");
      } else {
        sLogger.info("Found redirect to: " + redirectAddress);
      }
      // Unlike getSingleFileImpl, this checks the redirect target against the rules no matter
      // whether the original address met them.
      if (!ServerConfig.isRedirectAllowed(redirectAddress)) {
        throw new Exception("Redirect URL is not consistent with the configured URL rules");
      }
      // get new response code
      preCheckConn = constructConnection(URLDecoder.decode(redirectAddress, StandardCharsets.UTF_8.toString()), customHeaders, origin);
      preCheckConn.setRequestMethod("HEAD");
      responseCode = preCheckConn.getResponseCode();
    }
    preCheckConn.disconnect();

    // 4xx and 5xx codes mean the URL is not usable
    if (responseCode >= 400) {
        throw new Exception("Failed to perform access check on " + connectAddress + ": " + responseCode);
    }
  }
}
