/*
 * Defines the server's document-processing job types, the static methods that create and queue
 * them, and a thin static wrapper around a queue health monitor. Each job passes an ID string to
 * the ServerJob constructor and builds its typed result object in createResultObj. Its doWork
 * fills that object's fields. Most doWork methods first call fetchLocalBlocking and return early
 * if it fails; several then skip their TypeOperation when touchIfExists finds the output already
 * present. The get*Subscribe methods build one job and hand it, with a subscriber, to
 * ServerJob.s_active_jobs. initialize must run before the monitor methods that lack a null check.
 */
package core.shared;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlackBoxServerJobs {
    private static final Logger sLogger = LogManager.getLogger("ServerJobs");

    /**
     * Stays null until initialize runs. The health, status and life getters check for null, but
     * terminate, getPerfInfo and the force and clear methods dereference it directly and so need
     * initialize to have been called first.
     */
    private static BlackBoxMonitor s_queue_monitor = null;

    public static void initialize() {
        s_queue_monitor = new BlackBoxMonitor();
    }

    public static CountDownLatch terminate() {
        return s_queue_monitor.terminate();
    }

    public static BlackBoxMonitor.PerfInfo getPerfInfo() {
        return s_queue_monitor.getPerfInfo();
    }

    public static boolean getHealthCheck() {
        if (s_queue_monitor != null) {
            return s_queue_monitor.isHealthy();
        }

        return false;
    }

    /**
     * Reports 500 when the monitor has not been created yet, so a status check made before
     * initialize reads as a server error rather than throwing.
     */
    public static int getLastStatus() {
        if (s_queue_monitor != null) {
            return s_queue_monitor.lastHealthStatus();
        }

        return 500;
    }

    public static boolean getLifeCheck() {
        if (s_queue_monitor != null) {
            return s_queue_monitor.isAlive();
        }

        return false;
    }

    public static void forceHealthCheck(Boolean value) {
        s_queue_monitor.setForcedHealthStatus(value);
    }

    public static void forcePerfValues(int value) {
        s_queue_monitor.setForcedQueueValues(value);
    }

    public static void forceLifeCheck(Boolean value) {
        s_queue_monitor.setForcedLifeStatus(value);
    }
    public static void clearStatuses() {
        s_queue_monitor.clearStatuses();
    }


    /**
     * Produces tile data for one page region: the ID encodes page, chosen zoom, tile size,
     * pixel-aligned region and request number. doWork stores the "tiles" member of the operation's
     * JSON output.
     */
    static class GetTilesJob extends ServerJob
    {
        final DocReference m_doc_ref;
        final int m_page_index;
        final double m_zoom_level;
        final int m_actual_zoom;
        final Rectangle2D.Double m_viewport;
        final int m_tile_size;
        final int m_tile_request_num;
        final File m_output;

        /**
         * Picks the first configured level that is at least zoom, clamping below and above. With
         * levels 100, 200, 400: zoom 50 returns 100, 150 returns 200, 200 returns 200, and 500
         * returns 400. The scan relies on the levels ascending.
         */
        static int getNextZoom(double zoom)
        {
            // Figure out which of the configured zoom levels we need to use: the smallest one
            // that is at least the requested zoom, clamped to the available range.
            int[] zoom_levels = ServerConfig.sZoomLevels;
            if (zoom <= zoom_levels[0]) {
                return zoom_levels[0];
            }

            for (int i = 0; i < zoom_levels.length-1; ++i) {
                if (zoom > zoom_levels[i] && zoom <= zoom_levels[i+1]) {
                    return zoom_levels[i+1];
                }
            }

            return zoom_levels[zoom_levels.length-1];
        }

        static String getIDString(String path, int page_index, double zoom, Rectangle2D.Double viewport,
                                  int tileSize, int requestID)
        {
            // All tiles are currently extracted at 216 dpi.
            int actual_zoom = getNextZoom(zoom * 3);
            double zoom_adjust = actual_zoom / (zoom * 3);
            // The x and y values need to be adjusted to align the region to full rendered pixels.
            long x = (long)Math.floor(viewport.x * zoom_adjust);
            long y = (long)Math.floor(viewport.y * zoom_adjust);
            long w = (long)Math.ceil((viewport.x + viewport.width) * zoom_adjust) - x;
            long h = (long)Math.ceil((viewport.y + viewport.height) * zoom_adjust) - y;
            // The r array holds left, top, right and bottom (x, y, x+w, y+h), not a width and
            // height. The text is a JSON fragment without braces that doubles as the job ID, and
            // its m value is fixed at 3.
            return String.format("\"p\":%d,\"z\":%d,\"m\":%d,\"size\":%d,\"r\":[%d,%d,%d,%d],\"rID\":%d,\"name\":\"%s\"",
                    page_index, actual_zoom, 3, tileSize, x, y, w+x, h+y, requestID, path);
        }

        GetTilesJob(DocReference doc_ref, int page_index, double zoom, Rectangle2D.Double viewport,
                    int tileSize, int requestID)
        {
            // The ID must be computed statically because super must be the first statement.
            // m_actual_zoom then repeats the same getNextZoom(zoom * 3) call, so the stored zoom
            // matches the z in the ID.
            super(getIDString(doc_ref.localPath(),page_index, zoom, viewport, tileSize, requestID));
            this.m_actual_zoom = getNextZoom(zoom * 3);
            m_zoom_level = zoom;
            m_viewport = viewport;
            m_doc_ref = doc_ref;
            m_page_index = page_index;
            m_tile_size = tileSize;
            m_tile_request_num = requestID;
            m_output = doc_ref.tileFile(m_page_index);
        }

        /**
         * Its fields mirror the p, z, m, size and rID keys of the job ID, with m fixed at 3 as in
         * getIDString. tiles stays null when doWork returns early.
         */
        static class TilesResult extends Result
        {
            TilesResult(int pageIndex, int zoom,
                        int size, int requestID)
            {
                p = pageIndex;
                z = zoom;
                this.size = size;
                rID = requestID;
                m = 3;
            }
            JsonElement tiles = null;
            final int p;
            final int z;
            final int m;
            final int size;
            final int rID;
        }

        public String getType() { return "tiles"; }
        public Result createResultObj()
        {
            return new TilesResult(m_page_index,m_actual_zoom, m_tile_size,m_tile_request_num);
        }

        public void doWork() throws Exception
        {
            // When the local document cannot be fetched, doWork returns without touching the
            // result, so tiles remains null.
            if (!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }

            m_output.getParentFile().mkdirs();

            TypeOperation.Tile op = new TypeOperation.Tile(m_doc_ref, this);
            JsonObject jobj = op.doOperation();

            // The cast assumes m_result_obj holds the TilesResult built by createResultObj; any
            // other Result type would throw ClassCastException.
            TilesResult result = (TilesResult)m_result_obj;
            result.tiles = jobj.get("tiles");
        }
    }

    /**
     * Renders one page image at a given size, reusing an existing image file unless URL rechecking
     * is configured. It returns a data/ URL to the image.
     */
    public static class RenderPageJob extends ServerJob
    {
        final DocReference m_doc_ref;
        final int m_page_index;
        final int m_size;
        final File m_output;

        RenderPageJob(DocReference doc_ref, int page_index, int size)
        {
            // The job ID is the image URL for this page and size, so requests for the same page at
            // the same size share one ID.
            super(doc_ref.imageURL(page_index, size));
            this.m_doc_ref = doc_ref;
            this.m_page_index = page_index;
            this.m_size = size;
            this.m_output = m_doc_ref.imageFile(page_index, size);
        }

        public static class PageImageResult extends Result
        {
            PageImageResult(String name, int pageIndex)
            {
                this.name = name;
                p = pageIndex;
            }
            public String getURL()
            {
                return url;
            }
            String url = null;
            final String name;
            final int p;
        }

        public String getType() { return "image"; }
        public Result createResultObj()
        {
            // Size 1280 gets the short name without a size suffix. For example, page 2 at 640
            // becomes pageimg2_640.json, but page 2 at 1280 becomes pageimg2.json, the same name
            // PageTextJob uses for that page.
            String path = "pageimg" + m_page_index + "_" + m_size + ".json";
            if (m_size == 1280) {
                path = "pageimg" + m_page_index + ".json";
            }
            return new PageImageResult(path, m_page_index);
        }

        public void doWork() throws Exception
        {
            PageImageResult result = (PageImageResult)m_result_obj;
            if (!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }

            // The render runs when the image is not already present, or always when
            // shouldRecheckURL is true. A cached image is otherwise left as is.
            if (!CacheManager.touchIfExists(m_output) || ServerConfig.shouldRecheckURL()) {
                this.m_output.getParentFile().mkdirs();

                TypeOperation.Render op = new TypeOperation.Render(m_doc_ref, this);
                op.doOperation();
            }

            // The URL is set whether or not a render happened in this call. It is left null only
            // when the early fetch fails.
            result.url = "data/" + this.m_doc_ref.imageURL(m_page_index, m_size);
        }
    }

    /**
     * Extracts one page's text into a file, reusing it unless rechecking is configured, then gzips
     * it and returns its data/ URL.
     */
    static class PageTextJob extends ServerJob
    {
        final DocReference m_doc_ref;
        final int m_page_index;
        final File m_output;

        PageTextJob(DocReference doc_ref, int page_index)
        {
            super(doc_ref.textURL(page_index).toString());
            m_doc_ref = doc_ref;
            m_page_index = page_index;
            m_output = doc_ref.textFile(m_page_index);
        }

        static class PageTextResult extends Result
        {
            PageTextResult(String name, int pageIndex)
            {
                this.name = name;
                p = pageIndex;
            }
            public String getURL()
            {
                return url;
            }
            String url = null;
            final String name;
            final int p;
        }

        public String getType() { return "text"; }
        public Result createResultObj()
        {
            return new PageTextResult("pageimg" + m_page_index + ".json", m_page_index);
        }

        public void doWork() throws Exception
        {
            if (!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }

            PageTextResult result = (PageTextResult)m_result_obj;

            if (!CacheManager.touchIfExists(m_output) || ServerConfig.shouldRecheckURL()) {
                this.m_output.getParentFile().mkdirs();

                TypeOperation.Text op = new TypeOperation.Text(m_doc_ref, this);
                op.doOperation();
            }

            // The gzip step runs even when the text file came from the cache, so it happens on
            // every successful call.
            Util.makeGZippedFile(m_output);
            result.url = "data/" + this.m_doc_ref.textURL(m_page_index);
        }
    }

    /**
     * Generates annotations as a directory of chunked .xfdf files, with no cache check, and gzips
     * each chunk that has no .gz copy yet. The result carries the "annots" member of the
     * operation's JSON output.
     */
    static class DocChunkedAnnotsJob extends ServerJob
    {
        final DocReference mDocRef;
        File m_output;

        DocChunkedAnnotsJob(DocReference docRef)
        {
            // Combine the data that will uniquely describe this job into an id.
            super(docRef.annotsURL());

            mDocRef = docRef;
        }

        static class AnnotsResult extends Result
        {
            JsonElement annots = null;
        }

        public String getType() { return "cAnnots"; }
        public Result createResultObj()
        {
            return new AnnotsResult();
        }

        public void doWork() throws Exception
        {
            // Set here rather than in the constructor, and treated as a directory: mkdirs creates
            // it and listFiles reads its entries below.
            m_output = mDocRef.chunkedAnnotsFile();

            if (!mDocRef.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }

            m_output.mkdirs();

            TypeOperation.ChunkedAnnots op = new TypeOperation.ChunkedAnnots(mDocRef, this);
            String jsonOut = op.doOperation();

            AnnotsResult ret = (AnnotsResult)m_result_obj;

            JsonObject jobj = JsonParser.parseString(jsonOut).getAsJsonObject();

            // zip any generated xfdf files that have not been zipped yet.
            File[] results = m_output.listFiles();
            // Only names ending in .xfdf are zipped, and a file is skipped when a sibling with .gz
            // appended exists. So a.xfdf next to a.xfdf.gz is left alone, while a.xml is never
            // zipped.
            for (File file : results) {
                String filename = file.getName();
                if (!filename.endsWith(".xfdf") || new File(file.getAbsolutePath() + ".gz").exists()) {
                    continue;
                }

                Util.makeGZippedFile(file);
            }

            ret.annots = jobj.get("annots");
        }
    }


    /**
     * Produces a document's annotations file and, when configured, a companion .xodapp appearance
     * file beside it. It gzips the annotations and reports whether appearances exist.
     */
    static class DocAnnotsJob extends ServerJob
    {
        final DocReference m_doc_ref;
        final File m_output;
        final File m_appearanceOutFile;

        DocAnnotsJob(DocReference doc_ref)
        {
            // Combine the data that will uniquely describe this job into an id.
            super(doc_ref.annotsURL());

            m_doc_ref = doc_ref;
            m_output = m_doc_ref.annotsFile();
            // The appearance file is the annotations file path with .xodapp appended.
            m_appearanceOutFile = new File(m_output.toString() + ".xodapp");
        }

        static class AnnotsResult extends Result
        {
            public String getURL()
            {
                return url;
            }
            String url = null;
            String name = null;
            Boolean hasAppearance = false;
        }

        public String getType() { return "annots"; }
        public Result createResultObj()
        {
            return new AnnotsResult();
        }

        public void doWork() throws Exception
        {
            if (!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }

            // Regenerates when the annotations file is missing, or when appearance generation is
            // configured and the appearance file is missing. If appearances are off, only the
            // annotations file decides.
            if (!CacheManager.touchIfExists(m_output) || (ServerConfig.shouldGenerateAnnotAppearances() && !CacheManager.touchIfExists(m_appearanceOutFile))) {
                this.m_output.getParentFile().mkdirs();

                TypeOperation.Annots op = new TypeOperation.Annots(m_doc_ref, this);
                op.doOperation();
            }

            Util.makeGZippedFile(m_output);

            AnnotsResult ret = (AnnotsResult)m_result_obj;
            ret.name = "annots.xfdf";
            ret.url = "data/" + m_doc_ref.annotsURL();

            // hasAppearance turns true only when the .xodapp file exists after the step above;
            // otherwise it keeps its default of false.
            if (CacheManager.touchIfExists(m_appearanceOutFile)) {
                ret.hasAppearance = true;
            }
        }
    }

    /**
     * Produces a document's page and bookmark info as a JSON file, generating it once and reading
     * it back on each call. It also attaches an auth key derived from the local path.
     */
    static class DocPageInfoJob extends ServerJob
    {
        final DocReference m_doc_ref;
        final File m_output;

        DocPageInfoJob(DocReference doc_ref)
        {
            // Combine the data that will uniquely describe this job into an id.
            super(doc_ref.pageInfoURL());

            m_doc_ref = doc_ref;
            m_output = m_doc_ref.pageInfoFile();
        }

        static class PageInfoResult extends Result
        {
            JsonElement pages = null;
            JsonElement bookmarks = null;
            boolean tooLarge = false;
        }

        public String getType() { return "pages"; }

        public Result createResultObj()
        {
            return new PageInfoResult();
        }

        public void doWork() throws Exception
        {
            if (!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }

            PageInfoResult result = (PageInfoResult)m_result_obj;

            String data;
            // Both branches read the same file. The operation is relied on to leave its output at
            // m_output, because the read right after it fails if the file is absent.
            if (!CacheManager.touchIfExists(m_output)) {
                this.m_output.getParentFile().mkdirs();

                TypeOperation.DocInfo op = new TypeOperation.DocInfo(m_doc_ref, this);
                op.doOperation();
                data = FileUtils.readFileToString(m_output, StandardCharsets.UTF_8);
            } else {
                data = FileUtils.readFileToString(m_output, StandardCharsets.UTF_8);
            }

            JsonObject jobj = JsonParser.parseString(data).getAsJsonObject();

            result.pages = jobj.get("pages");
            result.bookmarks = jobj.get("bookmarks");
            // The element's JSON text is parsed: a JSON boolean true gives "true" and so true,
            // while any other value, including a quoted string, parses as false.
            if (jobj.has("tooLarge")) {
                result.tooLarge = Boolean.parseBoolean(jobj.get("tooLarge").toString());
            } else {
                result.tooLarge = false;
            }
            result.authKey = BlackBoxAuthenticator.getSpecialKeyFromPath(m_doc_ref.localPath());
        }
    }

    /**
     * Returns a download URL for the document: the original file, or a linearized copy for large
     * files, or type "nopdf" with the public URL when the file is over the abort limit and large
     * sizes are not allowed.
     */
    static class GetPDFJob extends ServerJob
    {
        final DocReference m_doc_ref;
        final boolean m_allow_large_sizes;
        /**
         * Set to "nopdf" by doWork for oversized files, which changes what getType returns from
         * then on.
         */
        String m_type_override = null;

        GetPDFJob(DocReference doc_ref)
        {
            // Combine the data that will uniquely describe this job into an id.
            super(doc_ref.localURL());

            m_doc_ref = doc_ref;
            m_allow_large_sizes = false;
        }

        GetPDFJob(DocReference doc_ref, boolean allow_large_sizes)
        {
            // Combine the data that will uniquely describe this job into an id.
            super(doc_ref.localPath());

            m_doc_ref = doc_ref;
            m_allow_large_sizes = allow_large_sizes;
        }

        static class PDFResult extends Result
        {
            public String getURL()
            {
                return url;
            }
            String url = null;
            String name = null;
        }

        public String getType() {
            if (m_type_override != null) {
                return m_type_override;
            }

            return "pdf";
        }

        public Result createResultObj()
        {
            return new PDFResult();
        }


        public void doWork() throws Exception
        {
            // Health-check requests bypass the raw-access block; all other requests fail with an
            // exception when raw document access is disabled.
            if (!ServerConfig.isHealthCheckRequest(m_doc_ref.uri)) {
                if (ServerConfig.shouldPreventRawDocumentAccess()) {
                    throw new Exception("raw document access has been disabled");
                }
            }

            // 32 * 1024 * 1024 = 33554432 bytes. Files larger than this are served from a
            // linearized copy.
            int baseSize = 32 * 1024 * 1024; // 32 MB
            // Files above this size are not processed.
            int sizeAtWhichToAbort = 1992294400; // 1900 MB

            if (!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }

            boolean isTooLarge;
            boolean needsLinearize;
            File linearizedFile = m_doc_ref.linearizedPDFFile();

            // With allow_large_sizes true a file is never too large. Otherwise, for example, a
            // 2000 MB file exceeds the 1992294400-byte limit.
            isTooLarge = !m_allow_large_sizes && m_doc_ref.localFile().length() > sizeAtWhichToAbort;

            needsLinearize = false;
            // needsLinearize stays false for oversized files, so they fall through to the public
            // URL below. A 100 MB file linearizes, while a 10 MB file uses the public URL
            // directly.
            if (!isTooLarge) {
                needsLinearize = m_doc_ref.localFile().length() > baseSize;
            }

            if (isTooLarge)
            {
                sLogger.info("File is too large.");
                m_type_override = "nopdf";
            }
            else if (needsLinearize && !CacheManager.touchIfExists(linearizedFile))
            {
                linearizedFile.getParentFile().mkdirs();


                TypeOperation.PDF op = new TypeOperation.PDF(m_doc_ref, this, linearizedFile.toString());
                op.doOperation();
            }

            PDFResult pdf_result = (PDFResult)m_result_obj;
            pdf_result.name = m_doc_ref.getPrettyName();

            // The linearized URL pairs with a key from the local path, while the public URL pairs
            // with the document's public download key.
            if (needsLinearize) {
                pdf_result.url = m_doc_ref.linearizedPDFURL();
                pdf_result.authKey = BlackBoxAuthenticator.getSpecialKeyFromPath(m_doc_ref.localPath());
            } else {
                pdf_result.url = m_doc_ref.publicPDFURL();
                pdf_result.authKey = m_doc_ref.getPublicDownloadSpecialKey();
            }
        }
    }

    /**
     * Produces a modified PDF for printing, keyed by a hash of the merge elements, and fails if
     * the file still does not exist afterwards.
     */
    static class PrintJob extends ServerJob
    {
        final DocReference m_doc_ref;
        final ArrayList<String> m_merge_elements;
        final String m_extra_hash;
        final File m_output;

        PrintJob(DocReference doc_ref, ArrayList<String> merge_elements, String extra_hash)
        {
            super(doc_ref.modifiedPDFURL(extra_hash));
            m_doc_ref = doc_ref;
            m_merge_elements = merge_elements;
            m_extra_hash = extra_hash;
            m_output = doc_ref.modifiedPDFFile(extra_hash);
        }

        static class PrintResult extends Result
        {
            public String getURL()
            {
                return url;
            }
            String url = null;
            String name = null;
        }

        public String getType() { return "print"; }
        public Result createResultObj()
        {
            return new PrintResult();
        }

        public void doWork() throws Exception
        {
            // Unlike GetPDFJob, there is no health-check exemption: disabled raw access always
            // throws.
            if (ServerConfig.shouldPreventRawDocumentAccess()) {
                throw new Exception("raw document access has been disabled");
            }

            if (!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }

            m_output.getParentFile().mkdirs();

            // Generation is skipped when the output already exists, so a second print with the
            // same hash reuses the earlier file.
            if (!CacheManager.touchIfExists(m_output))
            {
                TypeOperation.Print op = new TypeOperation.Print(m_doc_ref, this);
                op.doOperation();
            }

            PrintResult pdf_result = (PrintResult)m_result_obj;
            pdf_result.name = m_doc_ref.getPrettyName();
            pdf_result.url = m_doc_ref.modifiedPDFURL(m_extra_hash);

            // This check runs after the result fields are filled, so a failure still throws. The
            // URL is replaced with [REDACTED] when URL stripping is on.
            if (!m_output.exists()) {
                throw new Exception("Unable to create generate printable pdf at " +
                        (ServerConfig.shouldStripURLs() ? "[REDACTED]" : pdf_result.url));
            }
        }
    }

    /**
     * Builds an appearance XOD file from merge and parts strings at a static location derived from
     * the job ID. It always runs the operation and does no document fetch first.
     */
    static class ApString2XodJob extends ServerJob
    {
        final DocReference m_doc_ref;
        final String m_req_id;
        final String m_xod_url;
        final String m_ap_merge_str;
        final String m_parts_str;
        final File m_output;

        static class ApString2XodJobResult extends Result
        {
            final String rID;

            ApString2XodJobResult(String req_id, String url_in) {
                rID = req_id;
                url = url_in;
            }

            public String getURL()
            {
                return url;
            }

            String url;
        }

        ApString2XodJob(DocReference doc_ref, String reqID,
                        String ap_merge_str, String parts_str, String extra_hash)
        {
            super(doc_ref.customAnnotsUrl(extra_hash));
            m_doc_ref = doc_ref;
            m_req_id = reqID;
            m_ap_merge_str = ap_merge_str;
            m_parts_str = parts_str;

            // The ID set from customAnnotsUrl(extra_hash) doubles as the result URL and, through
            // mapToStaticLocation, as the output path.
            m_xod_url = this.getID();
            m_output = new File(Util.mapToStaticLocation(m_xod_url));
        }

        public String getType() { return "ApString2Xod"; }
        public Result createResultObj()
        {
            return new ApString2XodJobResult(m_req_id, m_xod_url);
        }

        public void doWork() throws Exception
        {
            m_output.getParentFile().mkdirs();
            // The return value is ignored, and the operation runs whether or not the file already
            // existed.
            CacheManager.touchIfExists(m_output);

            TypeOperation.ApString2Xod op = new TypeOperation.ApString2Xod(m_doc_ref, this);
            op.doOperation();

            if (!ServerConfig.shouldStripURLs()) {
                sLogger.debug(m_result_obj.getURL());
            }

            if (!m_output.exists()) {
                // The message includes op.mCurrentOp, the operation's current opstring, to show
                // which input failed; the URL is redacted when stripping is on.
                throw new Exception("Unable to create xodapp for the opstring " + op.mCurrentOp + " at " +
                        (ServerConfig.shouldStripURLs() ? "[REDACTED]" : m_result_obj.getURL()));
            }
        }
    }


    /**
     * Applies merge items to the document, producing a modified PDF keyed by a hash. In debug mode
     * it runs test operations instead for documents whose names carry fixed trigger strings.
     */
    static class DocModJob extends ServerJob
    {
        final DocReference m_doc_ref;
        final String m_req_id;
        final String m_extra_hash;
        final File m_output;
        final ArrayList<String> m_merge_items;

        DocModJob(DocReference doc_ref, String reqID,
                  ArrayList<String> merge_items, String extra_hash)
        {
            super(doc_ref.modifiedPDFURL(extra_hash));
            m_doc_ref = doc_ref;
            m_req_id = reqID;
            m_extra_hash = extra_hash;

            // For simplicity, make sure if there isn't anything to merge in mergeitems that it is null.
            m_merge_items = merge_items != null && merge_items.size() > 0 ? merge_items : null;

            m_output = doc_ref.modifiedPDFFile(m_extra_hash);
        }

        static class DocModResult extends Result
        {
            DocModResult(String req_id) {
                rID = req_id;
            }

            public String getURL()
            {
                return url;
            }

            final String rID;
            String url = null;
            String name = null;
        }

        public String getType() { return "docmod"; }
        public Result createResultObj()
        {
            return new DocModResult(m_req_id);
        }

        public void doWork() throws Exception
        {
            if (ServerConfig.shouldPreventRawDocumentAccess()) {
                throw new Exception("raw document access has been disabled");
            }

            if (!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }

            m_output.getParentFile().mkdirs();

            // In debug mode, specific trigger names run debug operations
            // (a crash test or a CPU load ramp) instead of the modification.
            if (ServerConfig.inDebugMode() && m_doc_ref.getPrettyName().contains("crash_trigger_doc8pd9JLzNYX_IZ7EqbYtx8y"))
            {
                String args = "{\"type\":\"crash_test\"}";
                TypeOperation.Debug dop = new TypeOperation.Debug(m_doc_ref.localPath(), args);
                dop.doOperation();
                return;
            }
            else if (ServerConfig.inDebugMode() && m_doc_ref.getPrettyName().contains("ramp_trigger_doc8pd9JLzNYX_IZ7EqbYtx8y"))
            {
                String args = "{\"type\":\"eat_cpu\", \"time\":60,\"ramp_time\":10.0, \"num_gb\":0.2}";
                TypeOperation.Debug dop = new TypeOperation.Debug(m_doc_ref.localPath(), args);
                dop.doOperation();
                return;
            }

            // Unlike PrintJob, the modification always runs, even if a file for this hash already
            // exists.
            TypeOperation.DocMod op = new TypeOperation.DocMod(m_doc_ref, this);
            op.doOperation();

            DocModResult pdf_result = (DocModResult)m_result_obj;
            pdf_result.name = m_doc_ref.getPrettyName();
            pdf_result.url = m_doc_ref.modifiedPDFURL(m_extra_hash);

            if (!ServerConfig.shouldStripURLs()) {
                sLogger.debug(pdf_result.url);
            }

            // The output is checked after the operation, so a run that writes nothing throws even
            // though the result URL was set.
            if (!m_output.exists()) {
                throw new Exception("Unable to create generate modified pdf at " +
                        (ServerConfig.shouldStripURLs() ? "[REDACTED]" : pdf_result.url));
            }
        }
    }

    /**
     * Runs the XOD conversion and returns its data/ URL, or marks the result notFound. It throws
     * only when creation was requested, the output is missing, and the operation did not report a
     * flat document.
     */
    static class GetXodJob extends ServerJob
    {
        final DocReference m_doc_ref;
        final boolean mNoCreate;
        final File m_output;

        GetXodJob(DocReference doc_ref, boolean noCreate)
        {
            super(doc_ref.xodURL());

            m_doc_ref = doc_ref;
            this.mNoCreate = noCreate;
            m_output = doc_ref.localXodFile();
        }

        /**
         * All Boolean fields start null and become true only when set. noCreate is true only when
         * the job was created with noCreate.
         */
        static class XodResult extends Result
        {
            XodResult(boolean noCreate) {
                if (noCreate) {
                    this.noCreate = true;
                }
            }

            public String getURL()
            {
                return url;
            }

            String url = null;
            Boolean notFound = null;
            Boolean noCreate = null;
            Boolean flat = null;
        }

        public String getType() { return "xod"; }
        public Result createResultObj()
        {
            return new XodResult(this.mNoCreate);
        }

        public void doWork() throws Exception
        {
            if (!m_doc_ref.fetchLocalBlocking(getSubscribers(), this)) {
                return;
            }

            XodResult xod_result = (XodResult)m_result_obj;

            // The return value is ignored; the conversion below runs whether or not the file is
            // cached.
            CacheManager.touchIfExists(m_output);
            this.m_output.getParentFile().mkdirs();

            TypeOperation.XOD op = new TypeOperation.XOD(m_doc_ref, this);
            JsonObject jobj = op.doOperation();

            // flat may be a boolean or a number. "flat":true or "flat":1 sets flat to true, while
            // "flat":0 or a missing key leaves it null.
            if (jobj.has("flat") && (jobj.getAsJsonPrimitive("flat").isBoolean() ? jobj.getAsJsonPrimitive("flat").getAsBoolean() : jobj.getAsJsonPrimitive("flat").getAsNumber().intValue() > 0)) {
                xod_result.flat = true;
            }

            // When the output is not cached, notFound is always set. The exception fires only if
            // mNoCreate is false and flat stayed null.
            if (CacheManager.isCached(m_output)) {
                xod_result.url = "data/" + m_doc_ref.xodURL();
            } else {
                xod_result.notFound = true;

                if (!mNoCreate && xod_result.flat == null) {
                    throw new Exception("Expected " + (ServerConfig.shouldStripURLs() ? "[REDACTED]" : m_doc_ref.xodURL()) + " to exist, but it does not");
                }
            }
        }
    }

    /**
     * A job that does no document work, used to observe the queue. Its result carries the job's
     * own ID as its name.
     */
    public static class QueueProbeJob extends ServerJob
    {
        QueueProbeJob(String name)
        {
            super(name);
        }

        static class QueueProbeResult extends Result
        {
            QueueProbeResult(String name) {
                this.name = name;
            }

            String name = null;
        }

        public String getType() { return "probe"; }
        public Result createResultObj()
        {
            return new QueueProbeResult(getID());
        }

        public void doWork() throws Exception
        {
            // Only debug mode adds the configured delay, which lets a probe hold a queue slot for
            // a set time.
            if (ServerConfig.inDebugMode()) {
                Thread.sleep(ServerConfig.getQueueDelay());
            }
        }
    }

    /**
     * Besides the subscribed page-info job, it queues a page-0 render at size 1280 with no
     * subscriber, so the first page image is generated alongside the page info.
     */
    public static void getPageInfoSubscribe(DocReference doc_ref, JobSubscriber subscriber)
    {
        DocPageInfoJob daj = new DocPageInfoJob(doc_ref);
        sLogger.debug("Subscribing to page info job");
        ServerJob.s_active_jobs.addJobAndSubscribe(daj.getID(), daj, subscriber);

        // Have one render of the first page ready to quickly go for the UI.
        RenderPageJob rpj = new RenderPageJob(doc_ref, 0, 1280);
        ServerJob.s_active_jobs.addJob(rpj);
    }

    public static void getAnnotsSubscribe(DocReference doc_ref, JobSubscriber subscriber)
    {
        DocAnnotsJob daj = new DocAnnotsJob(doc_ref);
        sLogger.debug("Subscribing to annots job");
        ServerJob.s_active_jobs.addJobAndSubscribe(daj.getID(), daj, subscriber);
    }

    public static void getChunkedAnnotsSubscribe(DocReference doc_ref, JobSubscriber subscriber)
    {
        DocChunkedAnnotsJob daj = new DocChunkedAnnotsJob(doc_ref);
        sLogger.debug("Subscribing to chunked annots job");
        ServerJob.s_active_jobs.addJobAndSubscribe(daj.getID(), daj, subscriber);
    }


    public static void getRenderSubscribe(DocReference doc_ref, int page_index, int size, JobSubscriber subscriber)
    {
        RenderPageJob rpj = new RenderPageJob(doc_ref, page_index, size);
        sLogger.debug("Subscribing to page render job");
        ServerJob.s_active_jobs.addJobAndSubscribe(rpj.getID(), rpj, subscriber);
    }

    public static void getTextSubscribe(DocReference doc_ref, int page_index, JobSubscriber subscriber)
    {
        PageTextJob ptj = new PageTextJob(doc_ref, page_index);
        sLogger.debug("Subscribing to page text job");
        ServerJob.s_active_jobs.addJobAndSubscribe(ptj.getID(), ptj, subscriber);
    }

    public static void getPDFSubscribe(DocReference doc_ref, JobSubscriber subscriber)
    {
        GetPDFJob gpj = new GetPDFJob(doc_ref);
        sLogger.debug("Subscribing to pdf job");
        ServerJob.s_active_jobs.addJobAndSubscribe(gpj.getID(), gpj, subscriber);
    }

    /**
     * The hash covers the local path, merge string, parts string and request ID. If hashing
     * throws, the error is logged and the job is built with a null hash.
     */
    public static void getApString2XodSubscribe(DocReference doc_ref, String requestID,
            String ap_merge_str, String parts_str, JobSubscriber subscriber)
    {
        String hash = null;

        try {
            ArrayList<String> strings = new ArrayList<>(3);
            strings.add(doc_ref.localPath());
            strings.add(ap_merge_str);
            strings.add(parts_str);
            strings.add(requestID);
            hash = Util.createUniqueHashFromArray(strings);
        } catch (Exception e) {
            sLogger.error(e);
        }

        ApString2XodJob pj = new ApString2XodJob(doc_ref, requestID, ap_merge_str, parts_str, hash);
        sLogger.debug("Subscribing to docmod job");
        ServerJob.s_active_jobs.addJobAndSubscribe(pj.getID(), pj, subscriber);
    }

    /**
     * If hashing fails, hash stays null and is still passed on; DocModJob uses it for both its ID
     * and output file.
     */
    public static void getDocModSubscribe(DocReference doc_ref, String requestID,
                                          ArrayList<String> mergeItems, JobSubscriber subscriber)
    {
        String hash = null;

        try {
            hash = Util.createUniqueHashFromArray(mergeItems);
        } catch (Exception e) {
            sLogger.error(e);
        }

        DocModJob pj = new DocModJob(doc_ref, requestID, mergeItems, hash);
        sLogger.debug("Subscribing to docmod job");
        ServerJob.s_active_jobs.addJobAndSubscribe(pj.getID(), pj, subscriber);
    }

    /**
     * Equal merge element lists give equal hashes and so the same print URL and output file, which
     * lets PrintJob reuse an existing file.
     */
    public static void getPrintSubscribe(DocReference doc_ref, ArrayList<String> merge_elements,
                                         JobSubscriber subscriber)
    {
        String hash = null;

        try {
            hash = Util.createUniqueHashFromArray(merge_elements);
        } catch (Exception e) {
            sLogger.error(e);
        }

        PrintJob pj = new PrintJob(doc_ref, merge_elements, hash);
        sLogger.debug("Subscribing to print job");
        ServerJob.s_active_jobs.addJobAndSubscribe(pj.getID(), pj, subscriber);
    }


    public static void getXodSubscribe(DocReference doc_ref, boolean noCreate, JobSubscriber subscriber)
    {
        GetXodJob gxj = new GetXodJob(doc_ref, noCreate);
        sLogger.debug("Subscribing to xod job");
        ServerJob.s_active_jobs.addJobAndSubscribe(gxj.getID(), gxj, subscriber);
    }

    /**
     * Passes the raw requested zoom; GetTilesJob maps it to a configured level when it computes
     * the ID and its actual zoom.
     */
    public static void getTilesSubscribe(DocReference doc_ref, int page_index, double zoom,
                                         Rectangle2D.Double rect, int tile_size, int requestID, JobSubscriber subscriber)
    {
        GetTilesJob gtj = new GetTilesJob(doc_ref, page_index, zoom, rect,tile_size,requestID);
        sLogger.debug("Subscribing to tiles job");
        ServerJob.s_active_jobs.addJobAndSubscribe(gtj.getID(), gtj, subscriber);
    }

}
