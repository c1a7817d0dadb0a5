/*
 * Wraps each server job in a nested Operation subclass whose constructor calls the inherited
 * constructor with an operation type, an input path (usually the document's local PDF), an output
 * path and the DocReference, then fills fields on the inherited mArgs. A caller builds the object
 * and then calls doOperation, which hands off to one of the inherited dispatch methods. XOD and
 * Tile parse the returned string into a JSON object, DocInfo and ChunkedAnnots return it as is,
 * Info pulls one field from it, and the rest discard it.
 */
package core.shared;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

/**
 * List of internally supported Operations used by the server.
 */
public class TypeOperation {
    static class XOD extends Operation {
        public XOD(DocReference ref, BlackBoxServerJobs.GetXodJob job){
            super(job.getType(), ref.localPDFPath(), job.m_output.toString(), ref);
            // The static root is reduced to forward slashes so the arguments carry one path style
            // even when the host uses backslashes.
            mArgs.root = Util.mapToStaticLocation("").replace("\\", "/");
            mArgs.noAnnots = true;
            mArgs.noCreate = job.mNoCreate;
        }

        public JsonObject doOperation() throws Exception {
            String ret = doDocOperation(false);
            // The result string must be a JSON object; a JSON array or plain value makes
            // getAsJsonObject throw.
            return JsonParser.parseString(ret).getAsJsonObject();
        }
    }

    static class Tile extends Operation {
        public Tile(DocReference ref, BlackBoxServerJobs.GetTilesJob job) {
            super(job.getType(), ref.localPDFPath(), job.m_output.toString(), ref);

            // scale the requested viewport to the actual zoom, using a fixed factor of 3
            double zoom_adjust = job.m_actual_zoom / (job.m_zoom_level * 3.0);
            // Produces left, top, right and bottom edges, not a width and height. For actual zoom
            // 1.5 and zoom level 1, zoom_adjust is 1.5 / 3 = 0.5. A viewport at x 10, y 20 with
            // width 101 and height 50 gives floor 5, floor 10, ceil(111 * 0.5 = 55.5) = 56 and
            // ceil(70 * 0.5) = 35. The floor and ceiling round outward, so a fractional edge
            // widens the rectangle instead of cutting it.
            long[] adj_viewport = {
                (long)Math.floor(job.m_viewport.x * zoom_adjust),
                (long)Math.floor(job.m_viewport.y * zoom_adjust),
                (long)Math.ceil((job.m_viewport.x + job.m_viewport.width) * zoom_adjust),
                (long)Math.ceil((job.m_viewport.y + job.m_viewport.height) * zoom_adjust)
            };

            mArgs.root = Util.mapToStaticLocation("").replace("\\", "/");
            mArgs.p = job.m_page_index;
            mArgs.z = job.m_actual_zoom;
            mArgs.size = job.m_tile_size;
            mArgs.r = adj_viewport;
            mArgs.rID = job.m_tile_request_num;
            mArgs.m = 3;
            mArgs.name = ref.localPath();
            mArgs.png = ServerConfig.shouldUsePNGTiles();
            // Rasterizer options come from the document reference, so tiles of one document share
            // its settings.
            mArgs.rastOptions = ref.getRasterizerOptions();
        }

        public JsonObject doOperation() throws Exception {
            String result = doDocOperation(false);
            return JsonParser.parseString(result).getAsJsonObject();

        }
    }

    static class Text extends Operation {
        public Text(DocReference ref, BlackBoxServerJobs.PageTextJob job) {
            super(job.getType(), ref.localPDFPath(), job.m_output.toString(), ref);
            mArgs.p         = job.m_page_index;
            // Text extraction options are global server settings, not per document.
            mArgs.textExtOptions = ServerConfig.getTextExtOptions();
        }

        public void doOperation() throws Exception {
            doDocOperation(false);
        }
    }

    static class Render extends Operation {
        public Render(DocReference ref, BlackBoxServerJobs.RenderPageJob job) {
            super(job.getType(), ref.localPDFPath(), job.m_output.toString(), ref);
            mArgs.size      = job.m_size;
            mArgs.p         = job.m_page_index;
            mArgs.rastOptions = ref.getRasterizerOptions();
        }

        /**
         * Builds an image render directly from a file and page values, without a job. Unlike the
         * job constructor, it does not set rasterizer options.
         */
        public Render(DocReference ref, File output, int page_number, int page_size) {
            super("image", ref.localPDFPath(), output.toString(), ref);
            mArgs.size      = page_size;
            mArgs.p         = page_number;
        }

        public void doOperation() throws Exception {
            doDocOperation(false);
        }
    }

    static class Print extends Operation {
        public Print(DocReference ref, BlackBoxServerJobs.PrintJob job) {
            super(job.getType(), ref.localPDFPath(), job.m_output.toString(), ref);
            // When the job has no merge elements, merge is left as mArgs already holds it.
            if (job.m_merge_elements != null) {
                mArgs.merge = job.m_merge_elements.toArray(new String[job.m_merge_elements.size()]);
            }
        }

        public void doOperation() throws Exception {
            doDocOperation(false);
        }
    }


    // Sends the permission configuration as an operation
    static class Permission extends Operation {
        public Permission(String permType) {
            // Type "l" has no input, no output and no document; only the permission type is sent,
            // through the config dispatch path.
            super("l", "", "", null);
            mArgs.perm = permType;
        }

        public void doOperation() throws Exception {
            doDocConfigOperation(false);
        }
    }


    static class PDF extends Operation {
        /**
         * The output comes from the output argument; nothing is read from the job.
         */
        public PDF(DocReference ref, BlackBoxServerJobs.GetPDFJob job, String output) {
            super("linearize", ref.localPDFPath(), output, ref);
        }

        public PDF(DocReference ref, File output) {
            super("linearize", ref.localPDFPath(), output.toString(), ref);
        }

        public void doOperation() throws Exception {
            doDocOperation(false);
        }
    }

    // Sends the global config as an operation
    static class GlobalConfig extends Operation {
        public GlobalConfig() {
            // Collects locale, Excel cell limit and HTML-to-PDF module path from ServerConfig into
            // one options object sent through the config dispatch path.
            super("config", "", "", null);

            GlobalOptions globals = new GlobalOptions();
            globals.setLocale(ServerConfig.getGlobalLocale());
            globals.setExcelMaxCell(ServerConfig.getGlobalExcelCellCount());
            globals.setHTML2PDFModulePath(ServerConfig.getHtml2PdfPath());

            mArgs.globalOptions = globals;
        }

        public void doOperation() throws Exception {
            doDocConfigOperation(false);
        }
    }

    // Document modification; optional merge items are passed along as additional sources.
    static class DocMod extends Operation {
        public DocMod(DocReference ref, BlackBoxServerJobs.DocModJob job) {
            // Only the output path is converted to forward slashes here; the input PDF path is
            // passed unchanged.
            super(job.getType(), ref.localPDFPath(), job.m_output.toString().replace("\\", "/"), ref);
            if (job.m_merge_items != null) {
                mArgs.merge = job.m_merge_items.toArray(new String[job.m_merge_items.size()]);
            }
        }

        public void doOperation() throws Exception {
            doDocOperation(false);
        }
    }

    static class DocInfo extends Operation {
        public DocInfo(DocReference ref, BlackBoxServerJobs.DocPageInfoJob job) {
            super(job.getType(), ref.localPDFPath(), job.m_output.toString().replace("\\", "/"), ref);
            // The document's password is forwarded so page info can be read from a protected PDF.
            mArgs.password = ref.getPassword();
        }

        public String doOperation() throws Exception {
            return doDocOperation(false);
        }
    }

    static class Debug extends Operation {
        public Debug(String path, String args) {
            super("debug", path, path+"_crash", null);
            // The whole mArgs is replaced by the object parsed from the JSON text, so any defaults
            // set by the inherited constructor are discarded. Crash output goes next to the input
            // as path + "_crash".
            mArgs = sGson.fromJson(args, Args.class);
        }

        public Debug(String args) {
            // Uses the two-argument inherited constructor, with no output path or document
            // reference.
            super("debug", "");
            mArgs = sGson.fromJson(args, Args.class);
        }

        public void doOperation() throws Exception {
            doDocOperation(false);
        }
    }

    static class Convert extends Operation {
        public Convert(DocReference ref) {
            // Converts the source file into the document's local PDF, the file the other
            // operations read. When ServerConfig enables Chrome HTML-to-PDF for this file type,
            // the network-local path is used as input instead of the plain local path.
            super("convert",
                    ServerConfig.shouldUseChromeHtmlToPDF(ref.fileType()) ?  ref.getNetworkLocalPath() : ref.localPath(),
                    ref.localPDFPath(),
                    ref);
            mArgs.cadOptions = ref.getCADOptions();
            mArgs.cadFetchedOptions = ref.getFetchedCADOptions();
            if(ServerConfig.isSessionAuthEnabled()) {
                // The special auth string is only attached when session auth is on; otherwise the
                // field is left as mArgs holds it.
                mArgs.authSpecialHeader = ref.getSpecialAuthString();
            }
        }

        public void doOperation() throws Exception {
            // The only operation here that passes true to doDocOperation.
            doDocOperation(true);
        }
    }
    static class Annots extends Operation {
        public Annots(DocReference ref, BlackBoxServerJobs.DocAnnotsJob job) {
            super(job.getType(), ref.localPDFPath(), job.m_output.toString(), ref);
            if(ServerConfig.shouldGenerateAnnotAppearances()){
                // An appearance output path is set only when appearance generation is enabled;
                // without it, no appearance destination is sent.
                mArgs.appearance_dest = job.m_appearanceOutFile.toString().replace("\\", "/");
            }

        }

        public void doOperation() throws Exception {
            doDocOperation(false);
        }
    }

    // jobs to APString2XOD
    static class ApString2Xod extends Operation {
        public ApString2Xod(DocReference ref, BlackBoxServerJobs.ApString2XodJob job) {
            super(job.getType(), ref.localPDFPath(), job.m_output.toString(), ref);
            // The merge and part strings go through setters on mArgs rather than direct field
            // writes.
            mArgs.setApMergePaths(job.m_ap_merge_str);
            mArgs.setPartsPaths(job.m_parts_str);
        }

        public void doOperation() throws Exception {
            doDocOperation(false);
        }
    }

    static class ChunkedAnnots extends Operation {
        public ChunkedAnnots(DocReference ref, BlackBoxServerJobs.DocChunkedAnnotsJob job) {
            super(job.getType(), ref.localPDFPath(), job.m_output.toString(), ref);
            mArgs.root = Util.mapToStaticLocation("").replace("\\", "/");
        }

        /**
         * Returns the raw result string without JSON parsing, unlike XOD and Tile.
         */
        public String doOperation() throws Exception {
            return doDocOperation(false);
        }
    }


    static class Info extends Operation {
        public Info() {
            super("info");
        }

        public String doOperation() throws Exception {
            // The task result must be JSON text with a "version" member; if that member is absent,
            // get returns null and getAsString throws a NullPointerException.
            String result = doTaskOperation();
            JsonObject convertedObject = sGson.fromJson(result, JsonObject.class);
            return convertedObject.get("version").getAsString();
        }
    }

    static class Terminate extends Operation {
        public Terminate() {
            super("terminate");
        }

        public void doOperation() throws Exception {
            // Uses the non-blocking task call, and doOperation returns no result.
            doNonBlockingTaskOperation();
        }

    }

}
