/*
 * Sends the viewer's job requests over one shared WebSocket client to the running server and
 * checks each reply. It then fetches the files the replies point to over HTTP and checks their
 * content: image sizes, text, tiles, XFDF annotations, PDFs and zip packages. setUp serves a
 * two-page PDF from makePdf, with a bookmark to page two and a square annotation named square1,
 * and every request built by req names that document. All tests read replies from the same queue,
 * so each one waits for the reply type it asked for.
 */
package core.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The viewer's messages over a real WebSocket, against the started server and the stand-in worker.
class WebSocketJobsTest
{
    /**
     * A single client serves every test here and is closed once, after the last one.
     */
    static TestServer.Client sClient;
    static String sUri;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestServer.start();
        TestServer.DOCS.put("/two.pdf", TestServer.makePdf("Hello first page", "World second page"));
        sUri = TestServer.docUrl("/two.pdf");
        sClient = new TestServer.Client();
    }

    @AfterAll
    static void tearDown()
    {
        sClient.close();
    }

    static JsonObject data(String request, String t) throws Exception
    {
        // Fails with the whole message when the reply has err; otherwise returns its data object.
        JsonObject msg = sClient.request(request, t);
        assertFalse(msg.has("err"), () -> "error: " + msg);
        return msg.getAsJsonObject("data");
    }

    static byte[] served(String url) throws Exception
    {
        // Reply URLs are relative, so a slash is added and the file is fetched from the server's
        // own port; anything but 200 fails.
        var resp = TestServer.get(TestServer.serverUrl("/" + url));
        assertEquals(200, resp.statusCode(), url);
        return resp.body();
    }

    static String req(String t, String extra)
    {
        // extra must start with a comma: ",\"p\":1" gives {"t":"image","uri":"…","p":1}.
        return "{\"t\":\"" + t + "\",\"uri\":\"" + sUri + "\"" + extra + "}";
    }

    @Test
    void configOnConnect() throws Exception
    {
        // A fresh client is needed here, because the config sent when the shared client connected
        // has already been read.
        try (TestServer.Client client = new TestServer.Client()) {
            JsonObject config = client.next("config", 10).getAsJsonObject("data");
            assertFalse(config.get("id").getAsString().isEmpty());
            assertTrue(config.get("hasPDF").getAsBoolean());
            assertEquals("trnsockserv", config.get("sCookieName").getAsString());
        }
    }

    @Test
    void pagesGivesSizesAndBookmarks() throws Exception
    {
        JsonObject data = data(req("pages", ""), "pages");
        JsonArray pages = data.getAsJsonArray("pages");
        assertEquals(2, pages.size());
        // 612 points is the width of a letter page (8.5 inches × 72).
        assertEquals(612.0, pages.get(0).getAsJsonObject().get("w").getAsDouble());
        JsonObject mark = data.getAsJsonArray("bookmarks").get(0).getAsJsonObject();
        assertEquals("Second page", mark.get("title").getAsString());
        // Page numbers are zero-based: the bookmark to the second page gives 1.
        assertEquals(1, mark.get("p").getAsInt());
    }

    @Test
    void imageIsServedUnderData() throws Exception
    {
        String url = data(req("image", ",\"p\":1"), "image").get("url").getAsString();
        assertTrue(url.startsWith("data/Image/"));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(served(url)));
        // The height is fixed at 1280 and the width follows the page ratio: 1280 × 612 / 792 ≈
        // 989.1, which rounds to 989, accepted within 1.
        assertEquals(1280, img.getHeight());
        assertEquals(Math.round(1280 * 612 / 792.0), img.getWidth(), 1);
    }

    @Test
    void textGivesThePageWords() throws Exception
    {
        String url = data(req("text", ",\"p\":1"), "text").get("url").getAsString();
        String text = new String(served(url), StandardCharsets.UTF_8);
        // p 1 is the second page, so its words must appear.
        assertTrue(text.contains("World second page"), text);
        // A gzip copy must be served beside the plain text.
        served(url + ".gz");
    }

    @Test
    void tilesCoverTheRegion() throws Exception
    {
        // A 300 × 300 region at zoom 1 with 256-pixel tiles spans two columns and two rows (0–255
        // and 256–511), which makes 4 tiles; rID comes back unchanged.
        JsonObject data = data(req("tiles", ",\"p\":0,\"z\":1,\"size\":256,\"rID\":7,\"r\":[0,0,300,300]"), "tiles");
        assertEquals(7, data.get("rID").getAsInt());
        JsonArray tiles = data.getAsJsonArray("tiles");
        assertEquals(4, tiles.size());
        BufferedImage tile = ImageIO.read(new ByteArrayInputStream(served(tiles.get(0).getAsJsonObject().get("url").getAsString())));
        assertEquals(256, tile.getWidth());
    }

    @Test
    void annotsAndChunkedAnnotsHoldTheAnnotation() throws Exception
    {
        String url = data(req("annots", ""), "annots").get("url").getAsString();
        // The XFDF must name the square annotation that makePdf put on the first page.
        assertTrue(new String(served(url), StandardCharsets.UTF_8).contains("name=\"square1\""));

        JsonArray chunks = data(req("cAnnots", ""), "cAnnots").getAsJsonArray("annots");
        // One chunk per page for the two-page document, and the first holds square1.
        assertEquals(2, chunks.size());
        String first = chunks.get(0).getAsJsonObject().get("url").getAsString();
        assertTrue(new String(served(first), StandardCharsets.UTF_8).contains("square1"));
    }

    @Test
    void pdfAndPrintAreServed() throws Exception
    {
        String url = data(req("pdf", ""), "pdf").get("url").getAsString();
        try (PDDocument doc = PDDocument.load(served(url))) {
            assertEquals(2, doc.getNumberOfPages());
        }
        String printUrl = data(req("print", ""), "print").get("url").getAsString();
        // Print output is expected under data/Mod/.
        assertTrue(printUrl.startsWith("data/Mod/"));
        try (PDDocument doc = PDDocument.load(served(printUrl))) {
            assertEquals(2, doc.getNumberOfPages());
        }
    }

    @Test
    void docmodMergesTheXfdf() throws Exception
    {
        // In the Java string \\\" becomes \" in the JSON text, which decodes to a plain quote
        // inside the XFDF. page="1" is the second page, which the check below reads.
        String xfdf = "<?xml version=\\\"1.0\\\"?><xfdf xmlns=\\\"http://ns.adobe.com/xfdf/\\\"><annots>"
                + "<circle page=\\\"1\\\" rect=\\\"10,10,60,60\\\" name=\\\"added1\\\" color=\\\"#FF0000\\\"/></annots></xfdf>";
        JsonObject data = data(req("docmod", ",\"reqID\":\"r1\",\"merge\":[\"" + xfdf + "\"]"), "docmod");
        // The reqID sent comes back as rID.
        assertEquals("r1", data.get("rID").getAsString());
        try (PDDocument doc = PDDocument.load(served(data.get("url").getAsString()))) {
            assertEquals("added1", doc.getPage(1).getAnnotations().get(0).getAnnotationName());
        }
    }

    @Test
    void xodAndApString2XodArePackages() throws Exception
    {
        String url = data(req("xod", ""), "xod").get("url").getAsString();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(served(url)))) {
            assertEquals("pages.json", zip.getNextEntry().getName());
        }
        // Sent as apstring2xod but answered as ApString2Xod; its url lacks the data/ prefix, so
        // the fetch adds it.
        JsonObject ap = data(req("apstring2xod", ",\"reqID\":\"a1\",\"merge\":[\"ap-one\"],\"parts\":[\"part-one\"]"), "ApString2Xod");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(served("data/" + ap.get("url").getAsString())))) {
            assertEquals("apMerge/0", zip.getNextEntry().getName());
            // The first entry, apMerge/0, holds the merge string exactly as it was sent.
            assertEquals("ap-one", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void otherMessages() throws Exception
    {
        sClient.send("{\"t\":\"ignore\"}");
        JsonObject echo = sClient.request("{\"t\":\"hello\",\"n\":1}", "echo");
        assertEquals("hello", echo.getAsJsonObject("echo").get("t").getAsString());
        // After the echo, nothing else is left waiting in the queue.
        assertTrue(sClient.mMessages.isEmpty());

        // A blank message and broken JSON are both answered with an err reply of type unknown.
        assertEquals("Empty message", sClient.request(" ", "unknown").get("err").getAsString());
        assertTrue(sClient.request("{bad json", "unknown").has("err"));
    }

    @Test
    void pagePastTheEndIsAnError() throws Exception
    {
        JsonObject msg = sClient.request(req("image", ",\"p\":5"), "image");
        // Page 5 lies past the two pages, so the image request has to fail with an out-of-range
        // error.
        assertTrue(msg.get("err").getAsString().contains("out of range"), msg.toString());
    }
}
