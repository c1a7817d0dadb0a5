/*
 * Holds the server settings and the shared worker pools. Each getter re-reads sSettings on every
 * call, so a value put into or removed from that map applies from the next call onwards. The
 * exceptions are the four queue sizes, which are read once when the class loads. Fetched URLs,
 * redirect targets and URLs found inside downloaded HTML are checked by isDomainAllowed,
 * isRedirectAllowed and isHtmlAllowed against the allowed-domain and URL-root lists. shutdown
 * stops the scheduler and the four pools, then terminates the registered child processes.
 */
package core.shared;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server settings (environment variables, see the README) and the shared queues.
 */
public class ServerConfig
{
    private static final Logger sLogger = LogManager.getLogger("ServerConfig");

    // the settings, read from the environment; tests may change entries of their own
    static final Map<String, String> sSettings = new ConcurrentHashMap<>(System.getenv());

    /**
     * Starts as null, and nothing in this class assigns it.
     */
    public static BlackBoxClient bbClient = null;

    // tile zoom levels, on the "requested zoom x 3" scale
    public static int[] sZoomLevels = {1, 2, 3, 6, 12, 24};

    /**
     * Made once per class load by Util.randomString(32), so it changes on every server start.
     */
    private static final String sSpecialWLKey = Util.randomString(32);
    /**
     * Grows only: this class adds and tests entries but never removes them.
     */
    private static final Set<String> sWhiteList = ConcurrentHashMap.newKeySet();
    /**
     * Pruned of dead processes in registerSubProcess, and terminated in shutdown.
     */
    private static final Set<WatchedSubProcess> sSubProcesses = ConcurrentHashMap.newKeySet();

    /**
     * Entries are lowercase and have no leading dot; formatIsSupported brings its argument to that
     * form before looking it up.
     */
    private static final List<String> sSupportedFormats = Arrays.asList("pdf", "png", "jpg", "jpeg", "gif", "bmp",
            "txt", "html", "htm", "eml", "msg", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "rtf",
            "tif", "tiff", "dwg", "dxf", "dgn");
    /**
     * This list, sHtmlFormats and sAllowedHtmlSchemes are matched with contains, which is exact
     * and case-sensitive, so "DWG" is not found.
     */
    private static final List<String> sXRefFormats = Arrays.asList("dwg", "dxf", "dgn");
    private static final List<String> sHtmlFormats = Arrays.asList("html", "htm", "eml", "msg");
    private static final List<String> sAllowedHtmlSchemes = Arrays.asList("http", "https", "data", "mailto");
    private static final Pattern sHtmlUrlPattern = Pattern.compile(
            "(?i)(?:(?:src|href|action|data|poster|background)\\s*=\\s*[\"']?|url\\(\\s*[\"']?)\\s*([^\"'\\s>)]+)");

    /**
     * The pool sizes are read only here, at class initialisation, so changing these settings later
     * does not resize the pools. A non-numeric value makes class loading fail.
     */
    private static final ThreadPoolExecutor sJobQueue = newQueue(getInt("BB_JOB_THREADS", 4));
    private static final ThreadPoolExecutor sConvQueue = newQueue(getInt("BB_CONVERSION_THREADS", 2));
    private static final ThreadPoolExecutor sFetchQueue = newQueue(getInt("BB_FETCH_THREADS", 4));
    /**
     * One thread, so low-priority tasks run one at a time in the order they were submitted.
     */
    private static final ThreadPoolExecutor sLowPriorityQueue = newQueue(1);
    private static final ScheduledExecutorService sScheduler = Executors.newScheduledThreadPool(4);

    /**
     * Core and maximum size are equal and the work queue is unbounded, so extra tasks wait in the
     * queue instead of starting threads. execute rejects tasks only after shutdown.
     */
    private static ThreadPoolExecutor newQueue(int threads)
    {
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    /**
     * A missing key gives null from the map, and that value goes to Util.isEmptyOrNull. When that
     * check holds the default is returned, so getters with a null default, such as
     * getHtml2PdfPath, can return null.
     */
    static String get(String name, String defaultValue)
    {
        String val = sSettings.get(name);
        return Util.isEmptyOrNull(val) ? defaultValue : val;
    }

    /**
     * The default is turned into text and parsed back. A set value such as "four" makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    static int getInt(String name, int defaultValue)
    {
        return Integer.parseInt(get(name, String.valueOf(defaultValue)));
    }

    /**
     * The default is turned into "true" or "false", so set values and defaults both pass through
     * Util.booleanEnvCheck.
     */
    static boolean getBool(String name, boolean defaultValue)
    {
        return Util.booleanEnvCheck(get(name, String.valueOf(defaultValue)));
    }

    private static List<String> getList(String name)
    {
        String val = get(name, "");
        // The split removes whitespace around each comma, so "a.com , b.com" gives [a.com, b.com].
        // Spaces at the very start or end of the value are kept. An unset or empty value gives an
        // empty list.
        return val.isEmpty() ? List.of() : Arrays.asList(val.split("\\s*,\\s*"));
    }

    private static String withSlash(String path)
    {
        // "run/data" becomes "run/data/". A path that already ends in a slash is returned
        // unchanged.
        return path.endsWith("/") ? path : path + "/";
    }

    // Paths and binaries

    public static String getBaseDir() { return new File(get("BB_BASE_DIR", "run")).getAbsolutePath(); }
    /**
     * Only the default is built on the absolute base directory; a BB_DATA_DIR value is used
     * exactly as given.
     */
    public static String getStaticDataPath() { return withSlash(get("BB_DATA_DIR", getBaseDir() + "/data")); }
    public static String getInternalDataPath() { return withSlash(get("BB_INTERNAL_DIR", getBaseDir() + "/internal")); }
    /**
     * When unset, the path is resolved against the JVM's working directory.
     */
    public static String getBinDir() { return new File(get("BB_BIN_DIR", "stubs/bin")).getAbsolutePath(); }
    public static String getTempDirectory() { return get("BB_TEMP_DIR", System.getProperty("java.io.tmpdir")); }
    public static String getHtml2PdfPath() { return get("BB_HTML2PDF_PATH", null); }
    public static String getLtConverterBinary() { return get("BB_LT_CONVERTER", getBinDir() + "/ltconverter.jar"); }
    public static String getLibreOfficeBinary() { return get("BB_LIBREOFFICE_BINARY", "soffice"); }
    public static String getLogLevel() { return get("BB_LOG_LEVEL", "INFO"); }

    // Worker start-up

    public static String getPDFNetKey() { return get("BB_PDFNET_KEY", ""); }
    public static boolean inDebugMode() { return getBool("BB_DEBUG", false); }
    /**
     * The setting is in minutes: 10 gives a 10-minute Duration.
     */
    public static Duration getMaxMemoryCacheAge() { return Duration.ofMinutes(getInt("BB_MEMORY_CACHE_MINUTES", 10)); }
    public static boolean isWorkerDisabled() { return getBool("BB_WORKER_DISABLED", false); }
    public static int getNumWorkerThreads() { return getInt("BB_WORKER_THREADS", 4); }
    public static long getQueueDelay() { return getInt("BB_QUEUE_DELAY_MS", 0); }

    // Queues and scheduling

    public static void addRepeatedTask(Runnable task, long periodMs)
    {
        // scheduleAtFixedRate stops repeating a task once a run throws, so every Throwable is
        // caught and logged here to keep the task on its schedule. The first run comes one period
        // after the call, and runs of the same task never overlap.
        sScheduler.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                sLogger.error("Repeated task failed", t);
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * After shutdown, these execute calls throw RejectedExecutionException.
     */
    public static void addToConversionQueue(Runnable task) { sConvQueue.execute(task); }
    public static void addToFetchQueue(Runnable task) { sFetchQueue.execute(task); }
    public static void addToLowPriorityQueue(Runnable task) { sLowPriorityQueue.execute(task); }
    public static ThreadPoolExecutor getJobQueue() { return sJobQueue; }
    public static ThreadPoolExecutor getConvQueue() { return sConvQueue; }
    public static ThreadPoolExecutor getFetchQueue() { return sFetchQueue; }
    /**
     * Counts only the tasks waiting in the queue, not the ones running.
     */
    public static long getQueueSize(ThreadPoolExecutor queue) { return queue.getQueue().size(); }

    public static void registerSubProcess(WatchedSubProcess p)
    {
        // Entries whose mSubProcess is no longer alive are dropped first, so the set does not fill
        // up with finished processes.
        sSubProcesses.removeIf(sp -> !sp.mSubProcess.isAlive());
        sSubProcesses.add(p);
    }

    // ends the queues, the scheduler and the child processes still running
    static void shutdown()
    {
        // shutdownNow interrupts running tasks and drops queued ones.
        sScheduler.shutdownNow();
        for (ThreadPoolExecutor queue : List.of(sJobQueue, sConvQueue, sFetchQueue, sLowPriorityQueue)) {
            queue.shutdownNow();
        }
        for (WatchedSubProcess p : sSubProcesses) {
            // A failure to end one process is logged and the loop goes on, so the remaining
            // processes are still terminated.
            try {
                p.terminate();
            } catch (Exception e) {
                sLogger.warn("Failed to end subprocess: " + e);
            }
        }
    }

    // Fetching, URLs and security

    public static boolean validationDisabled() { return getBool("BB_DISABLE_CERT_VALIDATION", false); }
    public static String[] getRequiredBaseAddresses() { return getList("BB_REQUIRED_URL_ROOTS").toArray(new String[0]); }
    public static int getFetchTimeout() { return getInt("BB_FETCH_TIMEOUT_MS", 60000); }
    public static boolean shouldDowngradeFetchRequests() { return getBool("BB_DOWNGRADE_FETCH", false); }
    public static String getDefaultBaseAddress() { return withSlash(get("BB_DEFAULT_BASE_ADDRESS", "http://" + getLocalHost() + ":" + getHttpPort())); }
    public static int getHttpPort() { return getInt("BB_PORT", 8090); }
    public static String getLocalHost() { return get("BB_LOCAL_HOST", "localhost"); }

    // allowed when no domains are set, or when the host is one of them or below one
    public static boolean isDomainAllowed(String uri)
    {
        // The list is re-read on every call, so a change to BB_ALLOWED_DOMAINS applies at once.
        List<String> domains = getList("BB_ALLOWED_DOMAINS");
        // without a scheme the URI is relative to the default base address; with one it must name an allowed host
        if (domains.isEmpty() || !uri.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return true;
        }
        String host;
        try {
            // The URI is passed through Util.encodeURI before parsing. Any exception from the
            // parse rejects the URI.
            host = URI.create(Util.encodeURI(uri)).getHost();
        } catch (Exception e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        for (String domain : domains) {
            domain = domain.toLowerCase();
            // The dot in the suffix test matters: with example.com set, a.example.com passes but
            // badexample.com does not.
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    // a redirect target must be allowed and, when URL roots are set, start with one of them
    public static boolean isRedirectAllowed(String uri)
    {
        String[] roots = getRequiredBaseAddresses();
        String rest = uri.substring(uri.indexOf("://") + 3);
        return isDomainAllowed(uri) && (roots.length == 0 || Arrays.stream(roots)
                .anyMatch(root -> !root.isEmpty() && (rest.startsWith(root) || FilenameUtils.wildcardMatch(rest, root))));
    }

    public static boolean isHealthCheckRequest(String uri)
    {
        return ("http://" + getLocalHost() + ":" + getHttpPort() + "/test/sample.pdf").equals(uri);
    }

    // every URL in the HTML must be of a web scheme and pass the domain rule
    public static boolean isHtmlAllowed(File downloaded)
    {
        String html;
        try {
            html = FileUtils.readFileToString(downloaded, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A file that cannot be read as UTF-8 text is rejected.
            return false;
        }
        Matcher m = sHtmlUrlPattern.matcher(html);
        while (m.find()) {
            String url = m.group(1);
            if (url.matches("(?s)[/\\\\]{2}.*")) {
                url = "http:" + url; // scheme-relative: the host follows the slashes
            }
            int colon = url.indexOf(':');
            // Values without a scheme, such as "img/a.png", and values where the colon comes first
            // skip the check and are allowed.
            if (colon > 0 && url.substring(0, colon).matches("[a-zA-Z][a-zA-Z0-9+.-]*")) {
                String scheme = url.substring(0, colon).toLowerCase();
                // The scheme must be http, https, data or mailto, and only the two http schemes go
                // through the domain rule. The first rejected URL ends the scan.
                if (!sAllowedHtmlSchemes.contains(scheme) || (scheme.startsWith("http") && !isDomainAllowed(url))) {
                    sLogger.warn("Rejected URL in HTML: " + (shouldStripURLs() ? "[REDACTED]" : url));
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean formatIsSupported(String ext)
    {
        // Only one leading dot is removed, so ".PDF" becomes "pdf" and is supported.
        return sSupportedFormats.contains(ext.toLowerCase().replaceFirst("^\\.", ""));
    }

    /**
     * Lookups are exact string matches, with no normalisation of the URL.
     */
    public static void addWhiteListUrl(String url) { sWhiteList.add(url); }
    public static boolean isWhiteListed(String url) { return sWhiteList.contains(url); }
    public static String getSpecialWLKey() { return sSpecialWLKey; }

    public static boolean isSessionAuthEnabled() { return getBool("BB_SESSION_AUTH", false); }
    public static boolean isSessionCachingEnabled() { return getBool("BB_SESSION_CACHING", false); }
    public static boolean shouldPreventRawDocumentAccess() { return getBool("BB_PREVENT_RAW_ACCESS", false); }
    public static boolean shouldStripURLs() { return getBool("BB_STRIP_URLS", false); }
    public static boolean shouldSecureLogs() { return getBool("BB_SECURE_LOGS", false); }
    public static boolean shouldRecheckURL() { return getBool("BB_RECHECK_URL", false); }

    // Conversion and rendering options

    public static boolean shouldUseChromeHtmlToPDF(String ext) { return getBool("BB_HTML_TO_PDF", true) && sHtmlFormats.contains(ext); }
    public static boolean canHaveXRefs(String ext) { return sXRefFormats.contains(ext); }
    public static String cadXRefConfigURL() { return get("BB_CAD_XREF_CONFIG_URL", null); }
    public static boolean useOfficeLicenseForConversion() { return getBool("BB_OFFICE_LICENSE_CONVERSION", false); }
    /**
     * Entries are compared to ext exactly, so "TIF" in the setting does not match "tif".
     */
    public static boolean shouldUseLeadToolsForExt(String ext) { return getList("BB_LEADTOOLS_EXTS").contains(ext); }
    public static boolean shouldUseLibreOfficeForExt(String ext) { return getList("BB_LIBREOFFICE_EXTS").contains(ext); }
    public static String getTextExtOptions() { return get("BB_TEXT_EXT_OPTIONS", null); }
    public static String getGlobalLocale() { return get("BB_LOCALE", null); }
    /**
     * Returns null when the setting is unset. A non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static Integer getGlobalExcelCellCount() { String val = get("BB_EXCEL_MAX_CELLS", null); return val == null ? null : Integer.valueOf(val); }
    public static boolean shouldUsePNGTiles() { return getBool("BB_PNG_TILES", false); }
    public static boolean shouldGenerateAnnotAppearances() { return getBool("BB_ANNOT_APPEARANCES", false); }

    // Cache limits

    public static Duration getMaxCacheAge() { return Duration.ofMinutes(getInt("BB_MAX_CACHE_AGE_MINUTES", -1)); }
    public static long getMaxCachedMB() { return getInt("BB_MAX_CACHE_MB", 10000); }

    // Values sent to the client at connect

    public static String getServerID() { return get("BB_SERVER_ID", "blackbox-" + getHttpPort()); }
    public static String getVersion() { return "1.0"; }
    /**
     * Always the inverse of BB_PREVENT_RAW_ACCESS.
     */
    public static boolean canProvidePDF() { return !shouldPreventRawDocumentAccess(); }
    public static boolean canProvideXOD() { return true; }
    /**
     * Clients can send the session auth under this cookie name, as the session-auth test does with
     * "trnsockserv=".
     */
    public static String getSCookieName() { return "trnsockserv"; }
    /**
     * Builds a new instance on every call, so renderAnnots is always false here.
     */
    public static RasterizerOptions getRasterizerOptions() { return new RasterizerOptions(); }
}
