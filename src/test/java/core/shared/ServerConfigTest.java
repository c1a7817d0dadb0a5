/*
 * Calls the static URL checks of ServerConfig directly, without a running server: a whitelist of
 * exact URLs, a domain rule read from BB_ALLOWED_DOMAINS, and an HTML scan of a page written to a
 * temporary folder. BB_ALLOWED_DOMAINS is removed after each test, so the next test starts with
 * the setting absent.
 */
package core.shared;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The URL rules of the settings: the whitelist, the allowed domains and the HTML check.
class ServerConfigTest
{
    /**
     * JUnit injects a fresh temporary directory for each test, and html() writes its page there.
     */
    @TempDir
    Path mDir;

    @AfterEach
    void clear()
    {
        ServerConfig.sSettings.remove("BB_ALLOWED_DOMAINS");
    }

    @Test
    void whiteListHoldsOnlyTheAddedUrls()
    {
        ServerConfig.addWhiteListUrl("http://localhost:8090/data/Fetched/a.html");
        assertTrue(ServerConfig.isWhiteListed("http://localhost:8090/data/Fetched/a.html"));
        // A URL that differs from an added one only in the file name is refused, so matching is
        // not by folder.
        assertFalse(ServerConfig.isWhiteListed("http://localhost:8090/data/Fetched/b.html"));
    }

    @Test
    void allowedDomainsRule()
    {
        // With BB_ALLOWED_DOMAINS absent, any domain passes.
        assertTrue(ServerConfig.isDomainAllowed("http://anywhere.org/a.pdf"));
        // A comma-separated list with spaces after the commas. Subdomains of a listed domain pass,
        // but a host that only ends in the same letters (badexample.com) does not.
        ServerConfig.sSettings.put("BB_ALLOWED_DOMAINS", "example.com, docs.test");
        assertTrue(ServerConfig.isDomainAllowed("https://example.com/a.pdf"));
        assertTrue(ServerConfig.isDomainAllowed("https://cdn.example.com/a.pdf"));
        assertFalse(ServerConfig.isDomainAllowed("https://badexample.com/a.pdf"));
        assertFalse(ServerConfig.isDomainAllowed("http://anywhere.org/a.pdf"));
    }

    File html(String body) throws Exception
    {
        // Each call overwrites the same page.html, wrapping the body in a minimal HTML5 page.
        File f = mDir.resolve("page.html").toFile();
        Files.write(f.toPath(), ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    void htmlCheckRefusesLocalSchemesAndOtherDomains() throws Exception
    {
        ServerConfig.sSettings.put("BB_ALLOWED_DOMAINS", "example.com");
        // A relative image path is accepted next to a link into the allowed domain.
        assertTrue(ServerConfig.isHtmlAllowed(html("<a href=\"http://example.com/x\">x</a><img src='pic.png'>")));
        // file: is refused, a CSS url() naming another domain is refused, and so is a jar: URL
        // even when it wraps an allowed host.
        assertFalse(ServerConfig.isHtmlAllowed(html("<img src=\"file:///etc/passwd\">")));
        assertFalse(ServerConfig.isHtmlAllowed(html("<div style=\"background: url(http://other.org/p.png)\">")));
        assertFalse(ServerConfig.isHtmlAllowed(html("<iframe src=\"jar:http://example.com/a.jar!/x\">")));
        // browsers take the host from these forms too
        assertFalse(ServerConfig.isHtmlAllowed(html("<img src=\"http:other.org/p.png\">")));
        // A protocol-relative src is judged by its host: another domain fails, a subdomain of the
        // allowed one passes.
        assertFalse(ServerConfig.isHtmlAllowed(html("<script src=\"//other.org/a.js\"></script>")));
        assertTrue(ServerConfig.isHtmlAllowed(html("<script src=\"//cdn.example.com/a.js\"></script>")));
    }
}
