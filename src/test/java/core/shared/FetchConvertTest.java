/*
 * Uses one Client connection shared by every test and serves documents by putting bytes into
 * TestServer.DOCS. The server is driven through "pages", "image", "text" and "print" requests.
 * Tests check page counts, the counts of requests the document server received, or the text of the
 * returned error. Settings that tests put into ServerConfig.sSettings are removed after each test,
 * so each test starts from the defaults.
 */
package core.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Fetch rules and conversions, through "pages" requests to the started server.
class FetchConvertTest
{
    /**
     * Opened in setUp and closed in tearDown; every test sends its requests over it.
     */
    static TestServer.Client sClient;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestServer.start();
        sClient = new TestServer.Client();
    }

    @AfterAll
    static void tearDown()
    {
        sClient.close();
    }

    @AfterEach
    void clear()
    {
        // Lists every key these tests set.
        for (String key : new String[] {"BB_REQUIRED_URL_ROOTS", "BB_ALLOWED_DOMAINS", "BB_RECHECK_URL", "BB_SESSION_AUTH",
                "BB_LEADTOOLS_EXTS", "BB_LIBREOFFICE_EXTS"}) {
            ServerConfig.sSettings.remove(key);
        }
    }

    static JsonObject pages(String path, String extra) throws Exception
    {
        // extra is a raw JSON fragment inserted before the closing brace, so it must start with a
        // comma, as in ",\"p\":1".
        return sClient.request("{\"t\":\"pages\",\"uri\":\"" + TestServer.docUrl(path) + "\"" + extra + "}", "pages");
    }

    static int pageCount(JsonObject msg)
    {
        // The success check comes first, so a failure shows the whole message, including its err.
        assertTrue(msg.has("data") && !msg.has("err"), msg.toString());
        return msg.getAsJsonObject("data").getAsJsonArray("pages").size();
    }

    static String error(JsonObject msg)
    {
        assertTrue(msg.has("err"), msg.toString());
        return msg.get("err").getAsString();
    }

    @Test
    void redirectsAreFollowedWithTheCustomHeaders() throws Exception
    {
        TestServer.DOCS.put("/target.pdf", TestServer.makePdf("Moved"));
        // The header given under c.headers reaches the redirect target. REQUEST_HEADERS is read
        // with the lowercase name "x-token".
        assertEquals(1, pageCount(pages("/moved/target.pdf", ",\"c\":{\"headers\":{\"X-Token\":\"abc\"}}")));
        assertEquals("abc", TestServer.REQUEST_HEADERS.get("/target.pdf").get("x-token"));
    }

    @Test
    void largeFileSendsLoadingProgress() throws Exception
    {
        // 300 pages make the file larger than 64 KiB, which the test expects to be enough for a
        // loading progress record to come before the pages. The pages record gets a longer wait
        // than the progress record.
        String[] texts = new String[300];
        java.util.Arrays.fill(texts, "A page of a large document");
        TestServer.DOCS.put("/large.pdf", TestServer.makePdf(texts));
        sClient.send("{\"t\":\"pages\",\"uri\":\"" + TestServer.docUrl("/large.pdf") + "\"}");
        JsonObject progress = sClient.next("progress", 30).getAsJsonObject("data");
        assertEquals("loading", progress.get("t").getAsString());
        assertTrue(progress.get("total").getAsInt() > 64 * 1024);
        assertEquals(300, pageCount(sClient.next("pages", 60)));
    }

    @Test
    void urlRootsDomainsAndMissingDocumentsAreRefused() throws Exception
    {
        TestServer.DOCS.put("/rooted.pdf", TestServer.makePdf("Rooted"));
        // "trusted.test/" is not a prefix of the "localhost:<port>/..." address, so the fetch is
        // refused. The wildcard root "localhost:*" accepts it.
        ServerConfig.sSettings.put("BB_REQUIRED_URL_ROOTS", "trusted.test/");
        assertTrue(error(pages("/rooted.pdf", "")).contains("URL root is not consistent"));
        ServerConfig.sSettings.put("BB_REQUIRED_URL_ROOTS", "localhost:*");
        assertEquals(1, pageCount(pages("/rooted.pdf", "")));
        // a redirect must stay within the roots too
        ServerConfig.sSettings.put("BB_REQUIRED_URL_ROOTS", "localhost:*/moved/*");
        assertTrue(error(pages("/moved/rooted.pdf", "")).contains("Redirect URL is not consistent"));

        // The host localhost is neither example.com nor below it, so the domain rule rejects the
        // URL.
        ServerConfig.sSettings.put("BB_ALLOWED_DOMAINS", "example.com");
        assertTrue(error(pages("/other.pdf", "")).startsWith("Rejected"));
        ServerConfig.sSettings.remove("BB_ALLOWED_DOMAINS");

        // Nothing is served at this path, so the fetch fails.
        assertTrue(error(pages("/missing.pdf", "")).contains("unable to complete fetch"));
    }

    @Test
    void cachedCopyIsReusedUnlessForceFetch() throws Exception
    {
        TestServer.DOCS.put("/notes.txt", "first line\nsecond line".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, pageCount(pages("/notes.txt", "")));
        assertEquals(1, TestServer.HITS.get("/notes.txt:GET"));
        File converted = new File(ServerConfig.getStaticDataPath(), "Converted");

        // Deleting the converted output forces a new conversion. A GET count still at 1 shows the
        // downloaded copy was reused. forceFetch then makes a second GET.
        FileUtils.deleteDirectory(converted);
        pageCount(pages("/notes.txt", ",\"p\":1"));
        assertEquals(1, TestServer.HITS.get("/notes.txt:GET"));

        FileUtils.deleteDirectory(converted);
        pageCount(pages("/notes.txt", ",\"c\":{\"internal\":{\"forceFetch\":\"1\"}}"));
        assertEquals(2, TestServer.HITS.get("/notes.txt:GET"));
    }

    @Test
    void recheckMakesAHeadRequest() throws Exception
    {
        TestServer.DOCS.put("/checked.pdf", TestServer.makePdf("Checked"));
        assertEquals(1, pageCount(pages("/checked.pdf", "")));
        // With recheck on, a cached document is first checked with a HEAD request. Once the
        // document is removed, that check fails and the request errors.
        ServerConfig.sSettings.put("BB_RECHECK_URL", "true");
        assertEquals(1, pageCount(pages("/checked.pdf", "")));
        assertEquals(1, TestServer.HITS.get("/checked.pdf:HEAD"));
        TestServer.DOCS.remove("/checked.pdf");
        assertTrue(error(pages("/checked.pdf", "")).contains("Failed to perform access check"));
    }

    @Test
    void imagesAndTextAreConvertedThenRendered() throws Exception
    {
        // A 400 by 200 pixel image; the first page reports a width of 400.
        BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        TestServer.DOCS.put("/picture.png", png.toByteArray());
        JsonObject page = pages("/picture.png", "").getAsJsonObject("data").getAsJsonArray("pages").get(0).getAsJsonObject();
        assertEquals(400.0, page.get("w").getAsDouble());
        String imageUrl = sClient.request("{\"t\":\"image\",\"p\":0,\"uri\":\"" + TestServer.docUrl("/picture.png") + "\"}", "image")
                .getAsJsonObject("data").get("url").getAsString();
        assertEquals(200, TestServer.get(TestServer.serverUrl("/" + imageUrl)).statusCode());

        TestServer.DOCS.put("/words.txt", "plain words here".getBytes(StandardCharsets.UTF_8));
        String textUrl = sClient.request("{\"t\":\"text\",\"p\":0,\"uri\":\"" + TestServer.docUrl("/words.txt") + "\"}", "text")
                .getAsJsonObject("data").get("url").getAsString();
        assertTrue(new String(TestServer.get(TestServer.serverUrl("/" + textUrl)).body(), StandardCharsets.UTF_8).contains("plain words here"));
    }

    @Test
    void msgGoesThroughEml() throws Exception
    {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            // Both streams are written as UTF-16LE text. The final assertion shows that the first
            // stream becomes the subject line and the second the body of the converted text.
            fs.createDocument(new java.io.ByteArrayInputStream("Quarterly report".getBytes(StandardCharsets.UTF_16LE)), "__substg1.0_0037001F");
            fs.createDocument(new java.io.ByteArrayInputStream("Body of the message".getBytes(StandardCharsets.UTF_16LE)), "__substg1.0_1000001F");
            fs.writeFilesystem(msg);
        }
        TestServer.DOCS.put("/mail.msg", msg.toByteArray());
        String textUrl = sClient.request("{\"t\":\"text\",\"p\":0,\"uri\":\"" + TestServer.docUrl("/mail.msg") + "\"}", "text")
                .getAsJsonObject("data").get("url").getAsString();
        String text = new String(TestServer.get(TestServer.serverUrl("/" + textUrl)).body(), StandardCharsets.UTF_8);
        assertTrue(text.contains("Subject: Quarterly report") && text.contains("Body of the message"), text);
    }

    @Test
    void htmlIsFetchedByTheWorkerThroughSessionAuth() throws Exception
    {
        // With session auth on, the HTML page is still fetched and converted to one page.
        ServerConfig.sSettings.put("BB_SESSION_AUTH", "true");
        TestServer.DOCS.put("/page.html", "<!DOCTYPE html><html><body><p>Web words</p></body></html>".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, pageCount(pages("/page.html", "")));
        // file is not one of the allowed HTML schemes, so isHtmlAllowed rejects the page.
        TestServer.DOCS.put("/bad.html", "<!DOCTYPE html><img src=\"file:///etc/passwd\">".getBytes(StandardCharsets.UTF_8));
        assertTrue(error(pages("/bad.html", "")).contains("Rejected, bad URL found inside of HTML file"));
    }

    @Test
    void unsupportedAndLicensedConversionsAreRefused() throws Exception
    {
        TestServer.DOCS.put("/report.docx", "not really a docx".getBytes(StandardCharsets.UTF_8));
        // With no converter setting, a .docx is refused as unsupported.
        assertTrue(error(pages("/report.docx", "")).contains("conversion of .docx files is not supported"));

        TestServer.DOCS.put("/scan.tif", "tiff".getBytes(StandardCharsets.UTF_8));
        // Listing an extension in a converter setting sends the file to that converter instead. A
        // failure there comes back as the error text the test checks for.
        ServerConfig.sSettings.put("BB_LEADTOOLS_EXTS", "tif");
        assertTrue(error(pages("/scan.tif", "")).contains("LT conversion failed"));

        TestServer.DOCS.put("/sheet.xlsx", "xlsx".getBytes(StandardCharsets.UTF_8));
        ServerConfig.sSettings.put("BB_LIBREOFFICE_EXTS", "xlsx");
        assertTrue(error(pages("/sheet.xlsx", "")).contains("permission office refused"));
    }
}
