/*
 * Receives two-part job messages (an id, then a JSON operation) on a ZeroMQ PULL socket, runs each
 * one on a fixed thread pool, and publishes the id followed by a JSON or "error: ..." result on a
 * PUB socket, doing the PDF work with Apache PDFBox. While a job runs, its id sits in sRunning,
 * and the heartbeat thread publishes every id there each second along with MAIN_WORKER_UP. A
 * marker file under the Running folder exists for each running job whose dest is not empty. The
 * heartbeat thread halts the process once the parent process is no longer alive. Most operations
 * write their output at or next to dest, among them rendering, tiles, text, page info, XFDF export
 * and merge, and conversion of images, text, HTML and EML.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * STAND-IN for the native PDF worker (BlackBoxWorker). It speaks the worker's ZeroMQ protocol and does
 * each operation with Apache PDFBox: render, tiles, text, page info, annotations (XFDF), merge, convert.
 * Started as: BlackBoxWorker <pdftron.conf> <threads>
 */
public class BlackBoxWorker
{
    static final Gson sGson = new Gson();
    static final Set<String> sRunning = ConcurrentHashMap.newKeySet();
    static JsonObject sConf;
    static JsonObject sGlobalOptions = null;
    static ZMQ.Socket sHeartbeats;
    static ZMQ.Socket sResults;

    public static void main(String[] argv) throws Exception
    {
        sConf = JsonParser.parseString(new String(Files.readAllBytes(new File(argv[0]).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        int threads = Integer.parseInt(argv[1]);
        String markers = sConf.get("markerPath").getAsString();
        for (String dir : new String[] {"Running", "Bad", "BadUnknown"}) {
            new File(markers, dir).mkdirs();
        }

        ZContext context = new ZContext();
        ZMQ.Socket jobs = context.createSocket(SocketType.PULL);
        jobs.bind("tcp://localhost:52344");
        sHeartbeats = context.createSocket(SocketType.PUB);
        sHeartbeats.bind("tcp://localhost:52345");
        sResults = context.createSocket(SocketType.PUB);
        sResults.bind("tcp://localhost:52346");
        ZMQ.Socket startup = context.createSocket(SocketType.PUB);
        startup.bind("tcp://localhost:52347");

        // heartbeats for the worker and its running jobs; the worker ends with the server that started it
        java.util.Optional<ProcessHandle> server = ProcessHandle.current().parent();
        Thread heartbeat = new Thread(() -> {
            while (server.map(ProcessHandle::isAlive).orElse(true)) {
                synchronized (sHeartbeats) {
                    sHeartbeats.send("MAIN_WORKER_UP");
                    for (String id : sRunning) {
                        sHeartbeats.send(id);
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Runtime.getRuntime().halt(0);
        });
        heartbeat.setDaemon(true);
        heartbeat.start();

        // let the subscribers of the server connect before the one startup message
        Thread.sleep(1000);
        startup.send("started");
        System.out.println("BlackBoxWorker stand-in ready with " + threads + " threads");

        ExecutorService pool = Executors.newFixedThreadPool(threads);
        while (!Thread.currentThread().isInterrupted()) {
            String id = jobs.recvStr();
            if (!jobs.hasReceiveMore()) {
                continue;
            }
            String op = jobs.recvStr();
            sRunning.add(id);
            pool.execute(() -> runOperation(id, op));
        }
    }

    // marker names as the server's Util.createMarkerFilename makes them, so its Bad check finds them
    static String markerName(String dest)
    {
        String name = dest.replace('/', '_').replace('\\', '_');
        if (name.length() > 200) {
            name = name.substring(0, 200);
        }
        int found = name.indexOf(':');
        if (found > 0) {
            name = name.substring(found + 1);
        }
        return "marker_" + name;
    }

    static void runOperation(String id, String opText)
    {
        JsonObject op = JsonParser.parseString(opText).getAsJsonObject();
        String dest = op.get("dest").getAsString();
        File marker = new File(sConf.get("markerPath").getAsString() + "Running/" + markerName(dest));
        String result;
        try {
            if (!dest.isEmpty()) {
                marker.createNewFile();
            }
            result = doOperation(op.get("type").getAsString(), op.get("src").getAsString(), dest, op.getAsJsonObject("args"));
        } catch (InvalidPasswordException e) {
            result = "error: password not ok";
        } catch (Throwable e) {
            result = "error: " + e.getMessage();
        }
        marker.delete();
        sRunning.remove(id);
        synchronized (sResults) {
            sResults.sendMore(id);
            sResults.send(result);
        }
    }

    static String str(JsonObject args, String key)
    {
        JsonElement el = args.get(key);
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }

    static int num(JsonObject args, String key, int defaultValue)
    {
        JsonElement el = args.get(key);
        return el == null ? defaultValue : el.getAsInt();
    }

    static PDDocument open(String src, JsonObject args) throws IOException
    {
        String password = str(args, "password");
        return PDDocument.load(new File(src), password == null ? "" : password);
    }

    static PDPage page(PDDocument doc, int index) throws IOException
    {
        if (index < 0 || index >= doc.getNumberOfPages()) {
            throw new IOException("page " + index + " is out of range, the document has " + doc.getNumberOfPages() + " pages");
        }
        return doc.getPage(index);
    }

    static String doOperation(String type, String src, String dest, JsonObject args) throws Exception
    {
        JsonObject ret = new JsonObject();
        switch (type) {
            case "config":
                sGlobalOptions = args.getAsJsonObject("globalOptions");
                return "{}";
            case "l":
                throw new Exception("permission " + str(args, "perm") + " refused: no licence for it");
            case "info":
                ret.addProperty("version", "stand-in 1.0");
                return ret.toString();
            case "terminate":
                System.exit(0);
                return "{}";
            case "debug":
                return doDebug(dest, args);
            case "convert":
                Convert.convert(src, dest, args);
                return "{}";
            default:
                break;
        }

        try (PDDocument doc = open(src, args)) {
            File out = new File(dest);
            switch (type) {
                case "image":
                    ImageIO.write(render(doc, num(args, "p", 0), num(args, "size", 1280), args), "jpg", out);
                    break;
                case "tiles":
                    ret.add("tiles", tiles(doc, dest, args));
                    break;
                case "text": {
                    int p = num(args, "p", 0);
                    page(doc, p);
                    PDFTextStripper stripper = new PDFTextStripper();
                    stripper.setStartPage(p + 1);
                    stripper.setEndPage(p + 1);
                    JsonObject text = new JsonObject();
                    text.addProperty("p", p);
                    text.addProperty("text", stripper.getText(doc));
                    Files.write(out.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                }
                case "pages":
                    Files.write(out.toPath(), pageInfo(doc).toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "annots":
                    Files.write(out.toPath(), Xfdf.export(doc, -1).getBytes(StandardCharsets.UTF_8));
                    if (str(args, "appearance_dest") != null) {
                        appearances(doc, new File(str(args, "appearance_dest")));
                    }
                    break;
                case "cAnnots": {
                    JsonArray list = new JsonArray();
                    for (int p = 0; p < doc.getNumberOfPages(); p++) {
                        File pageFile = new File(out, "p" + p + ".xfdf");
                        Files.write(pageFile.toPath(), Xfdf.export(doc, p).getBytes(StandardCharsets.UTF_8));
                        JsonObject item = new JsonObject();
                        item.addProperty("p", p);
                        item.addProperty("url", "data/" + relative(pageFile.getPath(), str(args, "root")));
                        list.add(item);
                    }
                    ret.add("annots", list);
                    break;
                }
                case "linearize":
                    doc.save(out);
                    break;
                case "print":
                case "docmod":
                    if (args.has("merge")) {
                        for (JsonElement item : args.getAsJsonArray("merge")) {
                            Xfdf.merge(doc, item.getAsString());
                        }
                    }
                    out.getParentFile().mkdirs();
                    doc.save(out);
                    break;
                case "xod":
                    ret.addProperty("flat", 0);
                    if (!out.exists() && !(args.has("noCreate") && args.get("noCreate").getAsBoolean())) {
                        xod(doc, out, args);
                    }
                    break;
                case "ApString2Xod":
                    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
                        for (String key : new String[] {"apMerge", "parts"}) {
                            JsonArray items = args.has(key) ? args.getAsJsonArray(key) : new JsonArray();
                            for (int i = 0; i < items.size(); i++) {
                                zip.putNextEntry(new ZipEntry(key + "/" + i));
                                zip.write(items.get(i).getAsString().getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    }
                    break;
                default:
                    throw new Exception("unknown operation " + type);
            }
        }
        return ret.toString();
    }

    static String relative(String path, String root)
    {
        path = path.replace('\\', '/');
        return root != null && path.startsWith(root) ? path.substring(root.length()) : path;
    }

    static BufferedImage renderScaled(PDDocument doc, int p, float scale, JsonObject args) throws IOException
    {
        page(doc, p);
        PDFRenderer renderer = new PDFRenderer(doc);
        JsonObject rast = args.getAsJsonObject("rastOptions");
        boolean annots = rast != null && rast.has("renderAnnots") && rast.get("renderAnnots").getAsBoolean();
        renderer.setAnnotationsFilter(a -> annots);
        return renderer.renderImage(p, scale);
    }

    // the page with its biggest side at size pixels
    static BufferedImage render(PDDocument doc, int p, int size, JsonObject args) throws IOException
    {
        PDRectangle box = page(doc, p).getCropBox();
        return renderScaled(doc, p, size / Math.max(box.getWidth(), box.getHeight()), args);
    }

    // the region r of the page rendered at zoom z / m, cut into tiles of size pixels next to dest
    static JsonArray tiles(PDDocument doc, String dest, JsonObject args) throws IOException
    {
        int p = num(args, "p", 0);
        int z = num(args, "z", 3);
        int size = num(args, "size", 256);
        JsonArray r = args.getAsJsonArray("r");
        boolean png = args.has("png") && args.get("png").getAsBoolean();
        BufferedImage img = renderScaled(doc, p, z / (float) num(args, "m", 3), args);

        String base = dest.substring(0, dest.lastIndexOf('.')) + "_z" + z;
        JsonArray ret = new JsonArray();
        int x1 = Math.max(0, r.get(0).getAsInt()), y1 = Math.max(0, r.get(1).getAsInt());
        int x2 = Math.min(img.getWidth(), r.get(2).getAsInt()), y2 = Math.min(img.getHeight(), r.get(3).getAsInt());
        for (int y = y1 - y1 % size; y < y2; y += size) {
            for (int x = x1 - x1 % size; x < x2; x += size) {
                int w = Math.min(size, img.getWidth() - x), h = Math.min(size, img.getHeight() - y);
                File tile = new File(base + "_" + x + "_" + y + (png ? ".png" : ".jpg"));
                ImageIO.write(img.getSubimage(x, y, w, h), png ? "png" : "jpg", tile);
                JsonObject item = new JsonObject();
                item.addProperty("url", "data/" + relative(tile.getPath(), str(args, "root")));
                item.add("r", sGson.toJsonTree(new int[] {x, y, x + w, y + h}));
                ret.add(item);
            }
        }
        return ret;
    }

    static JsonObject pageInfo(PDDocument doc) throws IOException
    {
        JsonObject info = new JsonObject();
        JsonArray pages = new JsonArray();
        for (PDPage page : doc.getPages()) {
            JsonObject size = new JsonObject();
            size.addProperty("w", page.getCropBox().getWidth());
            size.addProperty("h", page.getCropBox().getHeight());
            size.addProperty("r", page.getRotation());
            pages.add(size);
        }
        info.add("pages", pages);
        info.add("bookmarks", bookmarks(doc, doc.getDocumentCatalog().getDocumentOutline()));
        return info;
    }

    static JsonArray bookmarks(PDDocument doc, PDOutlineNode node) throws IOException
    {
        JsonArray ret = new JsonArray();
        if (node == null) {
            return ret;
        }
        for (PDOutlineItem item : node.children()) {
            JsonObject mark = new JsonObject();
            mark.addProperty("title", item.getTitle());
            PDPage target = item.findDestinationPage(doc);
            mark.addProperty("p", target == null ? -1 : doc.getPages().indexOf(target));
            mark.add("children", bookmarks(doc, item));
            ret.add(mark);
        }
        return ret;
    }

    // the normal appearance stream of each annotation that has one
    static void appearances(PDDocument doc, File out) throws IOException
    {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
            int i = 0;
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                for (PDAnnotation annot : doc.getPage(p).getAnnotations()) {
                    PDAppearanceStream ap = annot.getNormalAppearanceStream();
                    if (ap != null) {
                        zip.putNextEntry(new ZipEntry(p + "/" + (annot.getAnnotationName() != null ? annot.getAnnotationName() : "annot" + i)));
                        try (InputStream in = ap.getContents()) {
                            IOUtils.copy(in, zip);
                        }
                    }
                    i++;
                }
            }
        }
    }

    // a package of the pages: an image and the text of each, with the page info
    static void xod(PDDocument doc, File out, JsonObject args) throws IOException
    {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
            zip.putNextEntry(new ZipEntry("pages.json"));
            zip.write(pageInfo(doc).toString().getBytes(StandardCharsets.UTF_8));
            PDFTextStripper stripper = new PDFTextStripper();
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                zip.putNextEntry(new ZipEntry("Pages/" + p + ".jpg"));
                ImageIO.write(renderScaled(doc, p, 1f, args), "jpg", zip);
                stripper.setStartPage(p + 1);
                stripper.setEndPage(p + 1);
                zip.putNextEntry(new ZipEntry("Pages/" + p + ".txt"));
                zip.write(stripper.getText(doc).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static String doDebug(String dest, JsonObject args) throws Exception
    {
        String type = str(args, "type");
        if ("crash_test".equals(type)) {
            new File(sConf.get("markerPath").getAsString() + "Bad/" + markerName(dest)).createNewFile();
            System.out.println("crash_test: worker stand-in exits");
            Runtime.getRuntime().halt(3);
        } else if ("eat_cpu".equals(type)) {
            long end = System.currentTimeMillis() + num(args, "time", 60) * 1000L;
            long spin = 0;
            while (System.currentTimeMillis() < end) {
                spin++;
            }
            return "{\"spins\":" + spin + "}";
        }
        throw new Exception("unknown debug operation " + type);
    }

    /** XFDF export and merge of annotations. */
    static class Xfdf
    {
        static String esc(String s)
        {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        // the annotations of one page, or of all with page -1
        static String export(PDDocument doc, int onlyPage) throws IOException
        {
            StringWriter out = new StringWriter();
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n<annots>\n");
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                if (onlyPage >= 0 && p != onlyPage) {
                    continue;
                }
                for (PDAnnotation annot : doc.getPage(p).getAnnotations()) {
                    String subtype = annot.getSubtype();
                    if (subtype == null || subtype.equals("Widget") || subtype.equals("Link") || subtype.equals("Popup")) {
                        continue;
                    }
                    PDRectangle rect = annot.getRectangle();
                    out.write("<" + subtype.toLowerCase() + " page=\"" + p + "\"");
                    if (rect != null) {
                        out.write(" rect=\"" + rect.getLowerLeftX() + "," + rect.getLowerLeftY() + "," + rect.getUpperRightX() + "," + rect.getUpperRightY() + "\"");
                    }
                    if (annot.getAnnotationName() != null) {
                        out.write(" name=\"" + esc(annot.getAnnotationName()) + "\"");
                    }
                    if (annot.getColor() != null && annot.getColor().getComponents().length == 3) {
                        float[] c = annot.getColor().getComponents();
                        out.write(String.format(" color=\"#%02X%02X%02X\"", (int) (c[0] * 255), (int) (c[1] * 255), (int) (c[2] * 255)));
                    }
                    String title = annot.getCOSObject().getString(COSName.T);
                    if (title != null) {
                        out.write(" title=\"" + esc(title) + "\"");
                    }
                    out.write(" flags=\"" + annot.getAnnotationFlags() + "\"");
                    String contents = annot.getContents();
                    out.write(contents == null ? "/>\n" : "><contents>" + esc(contents) + "</contents></" + subtype.toLowerCase() + ">\n");
                }
            }
            out.write("</annots>\n</xfdf>\n");
            return out.toString();
        }

        // adds the annotations of an XFDF document to their pages
        static void merge(PDDocument doc, String xfdf) throws IOException
        {
            try (FDFDocument fdf = FDFDocument.loadXFDF(new ByteArrayInputStream(xfdf.getBytes(StandardCharsets.UTF_8)))) {
                List<FDFAnnotation> annots = fdf.getCatalog().getFDF().getAnnotations();
                if (annots == null) {
                    return;
                }
                for (FDFAnnotation fdfAnnot : annots) {
                    PDPage target = page(doc, fdfAnnot.getPage());
                    fdfAnnot.getCOSObject().removeItem(COSName.PAGE);
                    PDAnnotation annot = PDAnnotation.createAnnotation(fdfAnnot.getCOSObject());
                    annot.setPage(target);
                    annot.constructAppearances(doc);
                    target.getAnnotations().add(annot);
                }
            }
        }
    }

    /** Conversion of images, text, HTML and EML into PDF. */
    static class Convert
    {
        static void convert(String src, String dest, JsonObject args) throws Exception
        {
            String path = src.contains("?") ? src.substring(0, src.indexOf('?')) : src;
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
            byte[] data;
            if (src.startsWith("http://") || src.startsWith("https://")) {
                URLConnection conn = new URL(src).openConnection();
                if (str(args, "authSpecialHeader") != null) {
                    conn.setRequestProperty("auth", str(args, "authSpecialHeader"));
                }
                try (InputStream in = conn.getInputStream()) {
                    data = IOUtils.toByteArray(in);
                }
            } else {
                data = Files.readAllBytes(new File(src).toPath());
            }

            try (PDDocument doc = new PDDocument()) {
                switch (ext) {
                    case "png": case "jpg": case "jpeg": case "gif": case "bmp": {
                        PDImageXObject img = PDImageXObject.createFromByteArray(doc, data, path);
                        PDPage page = new PDPage(new PDRectangle(img.getWidth(), img.getHeight()));
                        doc.addPage(page);
                        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                            cs.drawImage(img, 0, 0);
                        }
                        break;
                    }
                    case "txt":
                        text(doc, new String(data, StandardCharsets.UTF_8));
                        break;
                    case "html": case "htm":
                        text(doc, html(new String(data, StandardCharsets.UTF_8)));
                        break;
                    case "eml":
                        text(doc, eml(new String(data, StandardCharsets.UTF_8)));
                        break;
                    default:
                        throw new Exception("conversion of ." + ext + " files is not supported by this worker");
                }
                new File(dest).getParentFile().mkdirs();
                doc.save(new File(dest));
            }
        }

        static String html(String html)
        {
            String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                    .replaceAll("(?i)<(br|/p|/div|/h[1-6]|/li|/tr)[^>]*>", "\n").replaceAll("<[^>]*>", "");
            return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        }

        // the main headers, then the body
        static String eml(String eml)
        {
            int split = eml.indexOf("\r\n\r\n") >= 0 ? eml.indexOf("\r\n\r\n") : eml.indexOf("\n\n");
            String headers = split >= 0 ? eml.substring(0, split) : eml;
            String body = split >= 0 ? eml.substring(split).trim() : "";
            StringBuilder sb = new StringBuilder();
            for (String line : headers.split("\r?\n")) {
                if (line.matches("(?i)(From|To|Cc|Subject|Date):.*")) {
                    sb.append(line).append('\n');
                }
            }
            if (headers.toLowerCase().contains("content-type: text/html")) {
                body = html(body);
            }
            return sb.append('\n').append(body).toString();
        }

        // the text in Helvetica, wrapped and paged
        static void text(PDDocument doc, String text) throws IOException
        {
            List<String> lines = new ArrayList<>();
            for (String line : text.replace("\t", "    ").split("\r?\n", -1)) {
                StringBuilder clean = new StringBuilder();
                for (char c : line.toCharArray()) {
                    clean.append((c >= 32 && c < 127) || (c >= 160 && c < 256) ? c : '?');
                }
                String l = clean.toString();
                do {
                    lines.add(l.substring(0, Math.min(95, l.length())));
                    l = l.length() > 95 ? l.substring(95) : "";
                } while (!l.isEmpty());
            }
            int perPage = 60;
            for (int start = 0; start < lines.size(); start += perPage) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.setNonStrokingColor(Color.BLACK);
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 10);
                    cs.setLeading(12);
                    cs.newLineAtOffset(50, 740);
                    for (String line : lines.subList(start, Math.min(lines.size(), start + perPage))) {
                        cs.showText(line);
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
        }
    }
}
