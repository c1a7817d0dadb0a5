/*
 * Sets up the fixture every server test shares. start, a synchronized method that returns early
 * once the document server exists, points ServerConfig at a fresh base folder, port 18090 and the
 * stubs/bin folder, starts an in-process HTTP server that serves the bytes in DOCS, and then
 * starts BlackBoxServer. Tests put bytes into DOCS, build document URLs with docUrl, reach the
 * server with serverUrl and get, and talk to it over the WebSocket through Client, whose listener
 * turns text frames into JSON objects on a queue. makePdf builds the test PDFs with PDFBox.
 */
package core.shared;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

// The one server of a test run (with the stand-in worker), a local document server and a WebSocket client.
class TestServer
{
    static final int PORT = 18090;
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Keyed by URL path without the query. The handler thread reads it while test threads write to
     * it.
     */
    static final Map<String, byte[]> DOCS = new ConcurrentHashMap<>();
    /**
     * For each path, the headers of its latest request: names lower-cased, only the first value of
     * each kept.
     */
    static final Map<String, Map<String, String>> REQUEST_HEADERS = new ConcurrentHashMap<>();
    /**
     * Request counts keyed by path and method, for example "/two.pdf:GET".
     */
    static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
    static HttpServer sDocServer;

    static synchronized void start() throws Exception
    {
        if (sDocServer != null) {
            return;
        }
        File base = new File("target/test run"); // a space in every path: commands must keep them whole
        // Deletes whatever the previous run left behind, so every run starts from empty folders.
        FileUtils.deleteQuietly(base);
        // These settings are in place before BlackBoxServer.start at the end, so the server starts
        // with them.
        ServerConfig.sSettings.put("BB_BASE_DIR", base.getPath());
        ServerConfig.sSettings.put("BB_PORT", String.valueOf(PORT));
        ServerConfig.sSettings.put("BB_BIN_DIR", "stubs/bin");

        // documents by path; "/moved/x" redirects to "/x", an unknown path is a 404
        sDocServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        sDocServer.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            Map<String, String> headers = new ConcurrentHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            REQUEST_HEADERS.put(path, headers);
            // merge stores 1 for a new key and adds 1 to an existing one.
            HITS.merge(path + ":" + ex.getRequestMethod(), 1, Integer::sum);
            if (path.startsWith("/slow/")) {
                try {
                    Thread.sleep(1000); // a slow server: "/slow/x" is "/x" a second later
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // substring(5) drops "/slow" but keeps the next slash, so "/slow/a.pdf" becomes
                // "/a.pdf".
                path = path.substring(5);
            }
            // The body is looked up before the redirect check, so a "/moved/" path redirects
            // whether or not DOCS holds it.
            byte[] body = DOCS.get(path);
            if (path.startsWith("/moved/")) {
                // substring(6) turns "/moved/x" into "/x", and the Location is an absolute URL on
                // this same server.
                ex.getResponseHeaders().add("Location", docUrl(path.substring(6)));
                ex.sendResponseHeaders(302, -1);
            } else if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                // A HEAD request gets the status only (-1 means no body); a GET gets the exact
                // length and then the bytes.
                ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : body.length);
                if (!ex.getRequestMethod().equals("HEAD")) {
                    ex.getResponseBody().write(body);
                }
            }
            // Closing the exchange ends the response; each branch above has already sent its
            // headers.
            ex.close();
        });
        sDocServer.start();
        BlackBoxServer.start();
        // No test stops the server, so it is stopped when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(BlackBoxServer::stop));
    }

    static String docUrl(String path)
    {
        return "http://localhost:" + sDocServer.getAddress().getPort() + path;
    }

    static String serverUrl(String path)
    {
        return "http://localhost:" + PORT + path;
    }

    // a PDF of the given pages, with a bookmark to the second page and a square annotation on the first
    static byte[] makePdf(String... pageTexts) throws Exception
    {
        try (PDDocument doc = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 24);
                    // Text starts 72 points (one inch) from the left edge and 700 points up.
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            PDAnnotationSquareCircle square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
            square.setRectangle(new PDRectangle(100, 100, 50, 50));
            square.setAnnotationName("square1");
            square.setContents("a note");
            // The square always goes on the first page, so at least one page text is needed.
            doc.getPage(0).getAnnotations().add(square);
            // The bookmark needs a second page to point at, so it is added only for two pages or
            // more.
            if (pageTexts.length > 1) {
                PDDocumentOutline outline = new PDDocumentOutline();
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("Second page");
                PDPageFitDestination dest = new PDPageFitDestination();
                dest.setPage(doc.getPage(1));
                item.setDestination(dest);
                outline.addLast(item);
                doc.getDocumentCatalog().setDocumentOutline(outline);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Saves into memory; the try block closes the document after the bytes are taken.
            doc.save(out);
            return out.toByteArray();
        }
    }

    static HttpResponse<byte[]> get(String url, String... headers) throws Exception
    {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url));
        if (headers.length > 0) {
            // headers holds name and value pairs in a flat list; they are applied only when some
            // are given.
            req.headers(headers);
        }
        return HTTP.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    // a viewer client on the WebSocket
    static class Client implements WebSocket.Listener, AutoCloseable
    {
        /**
         * Complete messages in arrival order; tests poll this queue directly or through next.
         */
        final BlockingQueue<JsonObject> mMessages = new LinkedBlockingQueue<>();
        /**
         * Collects the fragments of one message until its last frame arrives, then is emptied.
         */
        final StringBuilder mPart = new StringBuilder();
        final WebSocket mSocket;

        Client(String... headers) throws Exception
        {
            WebSocket.Builder builder = HTTP.newWebSocketBuilder();
            // Headers come as name and value pairs; a final name without a value is skipped.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                builder.header(headers[i], headers[i + 1]);
            }
            // Blocks for up to 10 seconds for the WebSocket handshake.
            mSocket = builder.buildAsync(URI.create("ws://localhost:" + PORT + BlackBoxServer.WEBSOCKET_PATH), this).get(10, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last)
        {
            mPart.append(data);
            if (last) {
                mMessages.add(JsonParser.parseString(mPart.toString()).getAsJsonObject());
                mPart.setLength(0);
            }
            // The Java WebSocket delivers one more frame only after request is called, so without
            // this line no further messages would arrive.
            ws.request(1);
            // Returning null lets the client reuse the data buffer at once, which is fine because
            // the text was copied into mPart.
            return null;
        }

        void send(String json)
        {
            // join blocks until the frame has been sent.
            mSocket.sendText(json, true).join();
        }

        // the next message of type t (messages of other types are passed over)
        JsonObject next(String t, int seconds) throws Exception
        {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                // Each poll waits only for the time left before the deadline. Messages of other
                // types are taken off the queue and dropped.
                JsonObject msg = mMessages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (msg != null && msg.has("t") && msg.get("t").getAsString().equals(t)) {
                    return msg;
                }
                // An echo reply has no matching t, so for "echo" any message with an echo field is
                // accepted.
                if (msg != null && t.equals("echo") && msg.has("echo")) {
                    return msg;
                }
            }
            throw new AssertionError("no " + t + " message within " + seconds + " s");
        }

        JsonObject request(String json, String t) throws Exception
        {
            send(json);
            return next(t, 60);
        }

        @Override
        public void close()
        {
            // Sends a normal close frame without waiting for the server's reply.
            mSocket.sendClose(WebSocket.NORMAL_CLOSURE, "done");
        }
    }
}
