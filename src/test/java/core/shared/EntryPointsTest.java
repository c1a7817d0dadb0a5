/*
 * Starts the shared TestServer once, serves a two-page PDF from it, and calls the server's HTTP
 * entry points directly. The entry points covered are GetPDF, the health checks, the long-poll
 * stream, AuxUpload and fetches of generated data. After each test, the settings a test may have
 * put into ServerConfig.sSettings are removed. The map is static and shared with other test
 * classes, so later tests see the defaults again.
 */
package core.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// GetPDF, the health checks, long-poll, AuxUpload and /data with session auth, through the started server.
class EntryPointsTest
{
    static String sUri;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestServer.start();
        // Two page texts give two pages, which the GetPDF test checks.
        TestServer.DOCS.put("/entry.pdf", TestServer.makePdf("Entry one", "Entry two"));
        sUri = TestServer.docUrl("/entry.pdf");
    }

    @AfterEach
    void clear()
    {
        ServerConfig.sSettings.remove("BB_SESSION_AUTH");
        ServerConfig.sSettings.remove("BB_DEBUG");
    }

    @Test
    void getPdfAnswersThePdfOrAnError() throws Exception
    {
        HttpResponse<byte[]> resp = TestServer.get(TestServer.serverUrl("/blackbox/GetPDF?uri=" + sUri));
        assertEquals(200, resp.statusCode());
        try (PDDocument doc = PDDocument.load(resp.body())) {
            assertEquals(2, doc.getNumberOfPages());
        }
        // The .invalid top-level domain never resolves, so the fetch fails and GetPDF answers 500.
        assertEquals(500, TestServer.get(TestServer.serverUrl("/blackbox/GetPDF?uri=http://no-such-host.invalid/a.pdf")).statusCode());
    }

    @Test
    void selfCheckKeepsTheServerHealthy() throws Exception
    {
        // Polls every 500 ms for up to 25 s and stops at the first 200. Answers other than 200
        // before then are tolerated.
        long end = System.currentTimeMillis() + 25000;
        int status = 0;
        while (System.currentTimeMillis() < end && status != 200) {
            status = TestServer.get(TestServer.serverUrl("/blackbox/HealthCheck")).statusCode();
            Thread.sleep(500);
        }
        assertEquals(200, status);
        assertEquals(200, TestServer.get(TestServer.serverUrl("/blackbox/LifeCheck")).statusCode());
        try (TestServer.Client client = new TestServer.Client()) {
            // The config message sent when a client connects reports unhealthy as false once the
            // health check passes.
            assertFalse(client.next("config", 10).getAsJsonObject("data").get("unhealthy").getAsBoolean());
        }
    }

    /**
     * The long-poll body is a JSON array with one record per line, each followed by a comma. The
     * trailing comma is cut off, so `{"t":"x"},` parses as `{"t":"x"}`.
     */
    static JsonObject record(Iterator<String> lines)
    {
        String line = lines.next().trim();
        return JsonParser.parseString(line.endsWith(",") ? line.substring(0, line.length() - 1) : line).getAsJsonObject();
    }

    /**
     * Skips records until one has the wanted "t". There is no timeout: it blocks while the stream
     * is open and throws once the stream ends.
     */
    static JsonObject recordOfType(Iterator<String> lines, String t)
    {
        while (true) {
            JsonObject rec = record(lines);
            if (rec.has("t") && rec.get("t").getAsString().equals(t)) {
                return rec;
            }
        }
    }

    @Test
    void longPollStreamsResultsOfPostedMessages() throws Exception
    {
        HttpResponse<Stream<String>> stream = TestServer.HTTP.send(HttpRequest.newBuilder(URI.create(TestServer.serverUrl("/blackbox/LongPoll"))).build(),
                HttpResponse.BodyHandlers.ofLines());
        Iterator<String> lines = stream.body().iterator();
        // The array opens with "[" on its own line. The next line is the record carrying the
        // connection id, which the client needs to post messages.
        assertEquals("[", lines.next());
        String idLine = lines.next();
        assertTrue(idLine.startsWith("{\"id\":\""), "the id record is not JSON: " + idLine);
        String id = JsonParser.parseString(idLine.substring(0, idLine.length() - 1)).getAsJsonObject().get("id").getAsString();
        assertEquals(id, record(lines).getAsJsonObject("data").get("id").getAsString());

        for (String msg : new String[] {"{\"t\":\"pages\",\"uri\":\"" + sUri + "\"}", "{\"t\":\"image\",\"p\":0,\"uri\":\"" + sUri + "\"}"}) {
            HttpResponse<String> post = TestServer.HTTP.send(HttpRequest.newBuilder(URI.create(TestServer.serverUrl("/blackbox/LongPoll?id=" + id)))
                    .POST(HttpRequest.BodyPublishers.ofString(msg)).build(), HttpResponse.BodyHandlers.ofString());
            // Posts are answered with 204 and no body; their results arrive later on the open
            // stream.
            assertEquals(204, post.statusCode());
        }
        assertEquals(2, recordOfType(lines, "pages").getAsJsonObject("data").getAsJsonArray("pages").size());
        String url = recordOfType(lines, "image").getAsJsonObject("data").get("url").getAsString();
        // The returned url is relative, so "/" is put in front of it.
        assertEquals(200, TestServer.get(TestServer.serverUrl("/" + url)).statusCode());
        stream.body().close();
    }

    @Test
    void concurrentRequestsForADocumentShareOneFetch() throws Exception
    {
        TestServer.DOCS.put("/shared.pdf", TestServer.makePdf("Shared"));
        HttpRequest req = HttpRequest.newBuilder(URI.create(TestServer.serverUrl("/blackbox/GetPDF?uri=" + TestServer.docUrl("/slow/shared.pdf")))).build();
        // Both requests are sent before either is awaited, so they overlap. A single GET counted
        // for the path shows that one fetch served both.
        var first = TestServer.HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding());
        var second = TestServer.HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding());
        assertEquals(200, first.get().statusCode());
        assertEquals(200, second.get().statusCode());
        assertEquals(1, TestServer.HITS.get("/slow/shared.pdf:GET"));
    }

    @Test
    void uploadedPdfOpensAsCid() throws Exception
    {
        // posted as curl posts a file by default: a form content type must not lose the body
        HttpResponse<String> upload = TestServer.HTTP.send(HttpRequest.newBuilder(URI.create(TestServer.serverUrl("/blackbox/AuxUpload?name=mine.pdf")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofByteArray(TestServer.makePdf("One", "Two", "Three"))).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(upload.body().startsWith("cid://"), upload.body());
        try (TestServer.Client client = new TestServer.Client()) {
            JsonObject pages = client.request("{\"t\":\"pages\",\"uri\":\"" + upload.body() + "\"}", "pages");
            assertEquals(3, pages.getAsJsonObject("data").getAsJsonArray("pages").size(), pages.toString());
        }
    }

    @Test
    void sessionAuthGuardsData() throws Exception
    {
        // Set before the client connects, so the config record carries an auth value.
        ServerConfig.sSettings.put("BB_SESSION_AUTH", "true");
        try (TestServer.Client client = new TestServer.Client()) {
            String auth = client.next("config", 10).getAsJsonObject("data").get("auth").getAsString();
            client.request("{\"t\":\"pages\",\"uri\":\"" + sUri + "\"}", "pages");
            String url = client.request("{\"t\":\"image\",\"p\":1,\"uri\":\"" + sUri + "\"}", "image").getAsJsonObject("data").get("url").getAsString();
            // Without auth or with a wrong value the file is refused. The auth from config is
            // accepted either as a query parameter or in the session cookie named by
            // ServerConfig.getSCookieName.
            assertEquals(403, TestServer.get(TestServer.serverUrl("/" + url)).statusCode());
            assertEquals(403, TestServer.get(TestServer.serverUrl("/" + url + "?auth=wrong")).statusCode());
            assertEquals(200, TestServer.get(TestServer.serverUrl("/" + url + "?auth=" + auth)).statusCode());
            assertEquals(200, TestServer.get(TestServer.serverUrl("/" + url), "Cookie", "trnsockserv=" + auth).statusCode());
        }
    }

    @Test
    void modifiedPdfDownloadsWithItsName() throws Exception
    {
        try (TestServer.Client client = new TestServer.Client()) {
            String url = client.request("{\"t\":\"print\",\"uri\":\"" + sUri + "\"}", "print").getAsJsonObject("data").get("url").getAsString();
            // The request's Origin is echoed back, and no credentials header is sent with it.
            HttpResponse<byte[]> resp = TestServer.get(TestServer.serverUrl("/" + url + "?attach=pdf&dlname=x.pdf"), "Origin", "http://viewer.test");
            assertEquals(200, resp.statusCode());
            assertEquals("attachment; filename=\"x.pdf\"", resp.headers().firstValue("Content-Disposition").orElse(""));
            assertEquals("http://viewer.test", resp.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
            assertFalse(resp.headers().firstValue("Access-Control-Allow-Credentials").isPresent());
            // A PDF file starts with the ASCII bytes "%PDF", so the first five bytes are checked.
            assertTrue(new String(resp.body(), 0, 5, StandardCharsets.US_ASCII).startsWith("%PDF"));

            // a bare flag in the query keeps the pairs after it
            resp = TestServer.get(TestServer.serverUrl("/" + url + "?download&attach=pdf&dlname=y.pdf"));
            assertEquals("attachment; filename=\"y.pdf\"", resp.headers().firstValue("Content-Disposition").orElse(""));
        }
    }
}
