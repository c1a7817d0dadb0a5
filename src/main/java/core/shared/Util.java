/*
 * Static helpers shared across the server: JSON conversion between Gson trees, strings and string
 * maps; cookie and query-string parsing; URI percent-encoding; SHA-256 hashes, random strings and
 * UUIDs; stream and file copying, gzip output and temp files under the configured static or
 * internal data paths; and host memory, disk and CPU readings. The class keeps no mutable state
 * apart from a shared SecureRandom and a logger, so its methods can be called in any order.
 * generateAPIDocRef combines several of them: it builds a DocReference from request parameters,
 * decodes two JSON headers with jsonToStringMap, and may register an auth session.
 */
package core.shared;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.management.OperatingSystemMXBean;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Util {
    private static final Logger sLogger = LogManager.getLogger("Util");
    /**
     * Index into the whitespace-split output of free -m; getMemoryStatus reads the token at this
     * index, cut at the first 'S', as available memory, so it depends on that command's layout.
     */
    private static final int FREE_MEM_LOC = 12;
    /**
     * Decimal divisors, so results are in units of 10^6 and 10^9 bytes. Integer division
     * truncates, so 1,999,999,999 bytes reports as 1.
     */
    private static final int BYTES_TO_MB = 1000000;
    private static final int BYTES_TO_GB = 1000000000;
    private static final int TOTAL_MEM_LOC = 7;
    /**
     * Shared by randomString.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * Number of Base64 characters that copyStreamWithHash keeps. At 6 bits per character, 22
     * characters carry 132 bits of the 256-bit digest.
     */
    public static final int hashLength = 22;

    /**
     * Returns a random version 4 UUID in its 36-character hyphenated form, the same kind of value
     * as generateUniqueId.
     */
    public static String getNextId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Splits a Cookie header on ';' and each part on the first '=' only, so values may contain
     * '='. Names are trimmed but values keep their whitespace, and a later duplicate name
     * overwrites an earlier one. Example: "a=1; b=x=y; junk" gives {a:"1", b:"x=y"}.
     */
    public static Map<String, String> getCookieMap(String cookieString) {
        Map<String, String> cookieMap = new HashMap<>();
        String[] parsed = cookieString.split(";");
        for (String parsedCookie : parsed) {
            String[] values = parsedCookie.split("=", 2);
            // Ignore any cookies with not the right structure
            if (values.length == 2) {
                cookieMap.put(values[0].trim(), values[1]);
            }
        }
        return cookieMap;
    }

    /**
     * Always prefixes a dot, so a name with no extension yields "." rather than an empty string.
     * For example, "dir/b.pdf" gives ".pdf".
     */
    public static String getFileExtension(String filename) {
        return '.' + FilenameUtils.getExtension(filename);
    }

    /**
     * Flattens a JSON value into strings: array elements in order, object values in entry order
     * with their keys dropped, or a single primitive as one item. A null element gives an empty
     * list.
     */
    public static ArrayList<String> getMergeItems(JsonElement el) {
        ArrayList<String> mergeElements = new ArrayList<>();
        if (el != null) {
            if (el.isJsonArray()) {
                JsonArray jsonArray = el.getAsJsonArray();
                for (JsonElement mergeEl : jsonArray) {
                    mergeElements.add(mergeEl.getAsString());
                }
            } else if (el.isJsonObject()) {
                JsonObject jsonObject = el.getAsJsonObject();
                for (Map.Entry<String, JsonElement> mergeEl : jsonObject.entrySet()) {
                    JsonElement val = mergeEl.getValue();
                    mergeElements.add(val.getAsString());
                }
            } else {
                mergeElements.add(el.getAsString());
            }
        }
        return mergeElements;
    }

    /**
     * Compares only the last b.length() characters of a. The length check first keeps substring
     * from getting a negative start. Example: ("Report.PDF", ".pdf") compares ".PDF" with ".pdf"
     * and returns true; an empty b always matches.
     */
    public static boolean endsWithIgnoreCase(String a, String b) {
        if (a.length() < b.length()) {
            return false;
        }
        return a.substring(a.length() - b.length(), a.length()).compareToIgnoreCase(b) == 0;
    }

    /**
     * Uses default Gson settings, so the output is compact with no pretty printing.
     */
    public static String toJson(Map<String, Object> in_map) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(in_map);
    }

    public static String objectToJson(Object in_obj) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(in_obj);
    }

    /**
     * Collects only the request headers, not parameters or body, into a TreeMap so keys come out
     * sorted, then pretty-prints them. For a header sent several times, getHeader yields only the
     * first value.
     */
    public static String requestToJson(HttpServletRequest request) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        TreeMap<String, String> temp = new TreeMap<>();

        Enumeration<String> e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            String next = e.nextElement();
            temp.put(next, request.getHeader(next));
        }
        return gson.toJson(temp);
    }

    /**
     * Parses in_json as an object, serializes value with Gson and adds it under new_key, replacing
     * any member of the same name. Example: ("{\"a\":1}", "b", true) returns {"a":1,"b":true}.
     */
    public static String addToJsonObj(String in_json, String new_key, Object value) {
        if (in_json == null) {
            return null;
        }
        Gson gson = new Gson();
        JsonObject object = JsonParser.parseString(in_json).getAsJsonObject();
        JsonElement to_insert = gson.toJsonTree(value);
        object.add(new_key, to_insert);
        return gson.toJson(object);
    }

    /**
     * Returns null for a missing file instead of throwing. Otherwise the whole file is read into
     * memory and decoded as UTF-8.
     */
    public static String fileContentsToString(File inFile) throws Exception {
        if (!inFile.exists()) {
            return null;
        }
        byte[] encoded = Files.readAllBytes(inFile.toPath());
        return new String(encoded, StandardCharsets.UTF_8);
    }

    /**
     * Returns an empty map, not null, when the file is missing. The top level must be an object
     * whose values getAsString can flatten, and the TreeMap sorts the keys.
     */
    public static Map<String, String> jsonFileToMap(File jsonFile) throws IOException {
        TreeMap<String, String> ret = new TreeMap<>();
        if (!jsonFile.exists()) {
            return ret;
        }
        try (BufferedReader jsonReader = new BufferedReader(
            new InputStreamReader(new FileInputStream(jsonFile), "UTF-8"))) {
            JsonObject object = JsonParser.parseReader(jsonReader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                ret.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (FileNotFoundException ex) {
            // Return an empty map - this can occur if the file is deleted between
            // the call to exists() and the constructor
        }
        return ret;
    }

    /**
     * Returns null both for null input and for the literal text "undefined". Otherwise the text
     * must be a JSON object; its values are flattened with getAsString and its keys come out
     * sorted.
     */
    public static Map<String, String> jsonToStringMap(String in_json) {
        if (in_json != null && in_json.compareTo("undefined") != 0) {
            JsonObject object = JsonParser.parseString(in_json).getAsJsonObject();

            TreeMap<String, String> ret = new TreeMap<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                ret.put(entry.getKey(), entry.getValue().getAsString());
            }
            return ret;
        }
        return null;
    }

    /**
     * Null in gives null out. Otherwise the text must be a JSON array, and each element goes
     * through getAsString, so [1,"a"] gives ["1","a"].
     */
    public static ArrayList<String> jsonToStringArray(String in_json) {
        if (in_json == null) {
            return null;
        }
        JsonArray array = JsonParser.parseString(in_json).getAsJsonArray();

        ArrayList<String> ret = new ArrayList<>();
        for (JsonElement entry : array) {
            ret.add(entry.getAsString());
        }
        return ret;
    }

    /**
     * Makes a single read of at most 100 bytes, which may return fewer, so a doctype that starts
     * too late in the file is not seen. Bytes left unfilled stay zero and decode as NUL
     * characters, which do not affect contains. Leading text before the doctype is allowed because
     * the match can be anywhere in the chunk.
     */
    public static boolean isHtmlFile(File path) throws Exception {
        // Checks the first bytes of the file for an html doctype.
        final byte[] buffer = new byte[100];
        try (InputStream is = new FileInputStream(path)) {
            if (is.read(buffer) > 0) {
                String out = new String(buffer, StandardCharsets.UTF_8);
                return out.toLowerCase().contains("<!doctype html");
            }
        }
        return false;
    }

    /**
     * If the top-level object has inner_key, that member, which must itself be an object, is
     * flattened in place of the whole document. Otherwise the top-level entries are used. Example:
     * ("{\"opts\":{\"a\":1}}", "opts") gives {a:"1"}.
     */
    public static Map<String, String> jsonItemToStringMap(String in_json, String inner_key) {
        if (in_json == null) {
            return null;
        }

        JsonObject object = JsonParser.parseString(in_json).getAsJsonObject();
        if (object == null) {
            return null;
        }

        if (object.has(inner_key)) {
            object = object.getAsJsonObject(inner_key);
        }
        TreeMap<String, String> ret = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            ret.put(entry.getKey(), entry.getValue().getAsString());
        }
        return ret;
    }

    /**
     * Only null, "false" and "0" count as false. The match is case-sensitive, so "FALSE", "no" or
     * an empty string count as true.
     */
    public static boolean booleanEnvCheck(String val) {
        return !(val == null || val.equals("false") || val.equals("0"));
    }

    /**
     * Does a substring match on the lower-cased os.name property.
     */
    public static boolean isWindows() {
        return (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);
    }
    
    public static boolean isEmptyOrNull(String val) {
        return val == null || val.isEmpty();
    }

    /**
     * Requires the uri parameter and copies share, ext, cacheKey and the three option parameters
     * into a new DocReference. An auth session is created when session auth or session caching is
     * enabled, and its key goes into the reference. The document key, derived from localPath, is
     * added to that session only under session auth.
     */
    public static DocReference generateAPIDocRef(HttpServletRequest request) throws Exception {
        final String uri = request.getParameter("uri");
        if (uri == null) {
            throw new Exception("No URI argument found.");
        }
        String authKey = null;
        BlackBoxAuthenticator.AuthSession authSession = null;
        if (ServerConfig.isSessionAuthEnabled() || ServerConfig.isSessionCachingEnabled()) {
            authSession = BlackBoxAuthenticator.createSession("none");
            authKey = authSession.getAuthKey();
        }
        DocReference docRef = new DocReference(uri, request.getParameter("share"),
                request.getParameter("ext"), null, authKey, request.getParameter("cacheKey"),
                request.getParameter("officeOptions"), request.getParameter("rastOptions"),
                request.getParameter("cadOptions"));

        docRef.setIsAPICall(true);
        // A header that is missing or holds "undefined" becomes a null map through
        // jsonToStringMap.
        final Map<String, String> internalProperties = Util
                .jsonToStringMap(request.getHeader("PDFTron-Internal"));
        final Map<String, String> customHeaders = Util
                .jsonToStringMap(request.getHeader("PDFTron-Custom"));
        docRef.setFetchProperties(customHeaders, internalProperties);

        // Relies on the earlier branch having created authSession, since session auth enabled also
        // satisfies that branch's condition.
        if (ServerConfig.isSessionAuthEnabled()) {
            authSession.addDocumentSessionWithoutConnection(
                    BlackBoxAuthenticator.getSpecialKeyFromPath(docRef.localPath()));
        }
        return docRef;
    }

    /**
     * Closes both streams in the finally block, even on error, so callers must not reuse them. The
     * returned count is an int and wraps once more than Integer.MAX_VALUE bytes are copied.
     */
    public static int copyStream(InputStream input, OutputStream output, int bufSize)
            throws IOException {
        byte[] buffer = new byte[bufSize];
        int total_bytes = 0;
        try {
            for (int bytesRead = input.read(buffer); bytesRead != -1; bytesRead = input
                    .read(buffer)) {
                total_bytes += bytesRead;
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            input.close();
            output.close();
        }
        return total_bytes;
    }

    /**
     * Writes inputFile plus ".gz" beside the input. It compresses into a temp file in the same
     * directory and then moves that file into place, so the .gz name never points at a partly
     * written archive. If the target appeared meanwhile, moveFile throws FileExistsException; the
     * temp file is then deleted and the existing .gz is kept.
     */
    public static void makeGZippedFile(File inputFile) throws Exception {
        File gzFile = new File(inputFile.toString() + ".gz");

        // just touch and return if already exists.
        if (CacheManager.touchIfExists(gzFile)) {
            return;
        }

        File parentDir = gzFile.getParentFile();
        File tempFile = File.createTempFile("pdftron", null, parentDir);
        try (FileOutputStream outStream = new FileOutputStream(tempFile);
                FileInputStream inStream = new FileInputStream(inputFile);
                GZIPOutputStream gzipStream = new GZIPOutputStream(outStream);) {
            // copyStream closes gzipStream, which writes the gzip trailer before the move. Moving
            // before that close would put an incomplete archive under the final name.
            copyStream(inStream, gzipStream, 65536);
            FileUtils.moveFile(tempFile, gzFile);
        } catch (FileExistsException e) {
            tempFile.delete();
            // When secure logging is on, the file path is redacted from the log message.
            sLogger.info("File " + (ServerConfig.shouldSecureLogs() ? "[REDACTED]" : gzFile)
                    + " already exists.");
        }
    }

    /**
     * Uses the same copy loop as copyStream but also feeds each chunk to SHA-256. A 32-byte digest
     * encodes to 44 URL-safe Base64 characters with padding, so the cut below always applies and
     * returns the first 22. Both streams are closed.
     */
    public static String copyStreamWithHash(InputStream input, OutputStream output, int bufSize)
            throws Exception {
        byte[] buffer = new byte[bufSize];
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try {
            for (int bytesRead = input.read(buffer); bytesRead != -1; bytesRead = input
                    .read(buffer)) {
                output.write(buffer, 0, bytesRead);
                md.update(buffer, 0, bytesRead);
            }
        } finally {
            input.close();
            output.close();
        }
        String ret = Base64.getUrlEncoder().encodeToString(md.digest());
        if (ret.length() > hashLength) {
            return ret.substring(0, hashLength);
        }
        return ret;
    }

    /**
     * Unlike the other flatteners, returns null rather than an empty map for a null element or an
     * object with no entries. A non-object element makes getAsJsonObject throw.
     */
    public static Map<String, String> getStringMap(JsonElement el) {
        if (el == null) {
            return null;
        }
        JsonObject obj = el.getAsJsonObject();
        if (obj == null) {
            return null;
        }
        Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();
        if (entries.isEmpty()) {
            return null;
        }
        Map<String, String> ret = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : entries) {
            ret.put(entry.getKey(), entry.getValue().getAsString());
        }
        return ret;
    }

    /**
     * Draws enough random bytes for length Base64 characters at 6 bits each, rounded up to whole
     * bytes, then trims the URL-safe encoding. Example: length 22 needs 132 bits, so 17 bytes,
     * which encode to 24 characters and are cut to 22. Length 0 gives an empty string.
     */
    public static String randomString(int length) {
        int required_bits = length * 6;
        int required_bytes = (required_bits + 7) / 8;
        byte[] buf = new byte[required_bytes];

        sRandom.nextBytes(buf);
        String ret = Base64.getUrlEncoder().encodeToString(buf);
        if (ret.length() == length) {
            return ret;
        }
        return ret.substring(0, length);
    }

    /**
     * Returns the full 44-character URL-safe Base64 SHA-256 of the UTF-8 bytes, padding included.
     * On any failure, including a null input, it logs the error and returns an empty string
     * instead of throwing.
     */
    public static String createUniqueHash(String in_str) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest_bytes = md.digest(in_str.getBytes("UTF8"));
            return Base64.getUrlEncoder().encodeToString(digest_bytes);
        } catch (Exception e) {
            sLogger.error("Failed to hash string", e);
            return "";
        }
    }

    /**
     * Hashes the strings back to back with no separator, so ["ab","c"] and ["a","bc"] give the
     * same result. An empty list returns an empty string without hashing.
     */
    public static String createUniqueHashFromArray(ArrayList<String> in_str) throws Exception {
        if (in_str.isEmpty()) {
            return "";
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (String str : in_str) {
            md.update(str.getBytes("UTF8"));
        }
        byte[] digest_bytes = md.digest();
        return Base64.getUrlEncoder().encodeToString(digest_bytes);
    }

    /**
     * The digest is read as a signed two's-complement number. The hex text therefore has no
     * leading zeros, and it starts with '-' when the first digest byte is 0x80 or higher.
     */
    public static String createUniqueHexHash(String in_str) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA");
        byte[] digest_bytes = md.digest(in_str.getBytes("UTF8"));
        BigInteger bigint = new BigInteger(digest_bytes);
        return bigint.toString(16);
    }

    /**
     * Deletes the directory recursively. Failures are logged as warnings and not thrown.
     */
    public static void deleteDir(File dir) {
        try {
            FileUtils.deleteDirectory(dir);
        } catch (Exception e) {
            sLogger.warn("Unable to delete dir", e);
        }
    }

    /**
     * path is appended as plain text to the internal data path, and null means the base directory
     * itself. Missing directories are created first; if that fails, createTempFile throws
     * IOException.
     */
    public static File createInternalTempFile(String prefix, String suffix, String path)
            throws IOException {
        File saveLoc = new File(Util.mapToInternalLocation((path != null ? path : "")));
        if (!saveLoc.exists()) {
            saveLoc.mkdirs();
        }
        return File.createTempFile(prefix, suffix, saveLoc);
    }

    /**
     * Works like createInternalTempFile but under the static data path.
     */
    public static File createStaticTempFile(String prefix, String suffix, String path)
            throws IOException {
        File saveLoc = new File(Util.mapToStaticLocation((path != null ? path : "")));
        if (!saveLoc.exists()) {
            saveLoc.mkdirs();
        }
        return File.createTempFile(prefix, suffix, saveLoc);
    }

    /**
     * Plain concatenation with no separator added, so in must supply its own leading separator if
     * needed.
     */
    public static String mapToStaticLocation(String in) {
        return ServerConfig.getStaticDataPath() + in;
    }

    public static String mapToInternalLocation(String in) {
        return ServerConfig.getInternalDataPath() + in;
    }

    /**
     * Walks the string by code point. Runs between special characters go through URLEncoder, which
     * percent-encodes their UTF-8 bytes. Each code point listed in exclude is copied literally,
     * and a space becomes "%20" instead of URLEncoder's '+'. Example with exclude "/": "a b/c"
     * gives "a%20b/c".
     */
    private static String encodeURIImpl(String url, String exclude) throws Exception {
        StringBuilder sb = new StringBuilder(url.length() + 32);
        int subIndexStart = 0;
        int codepoint = 0;
        int num_codepoints = url.codePointCount(0, url.length());
        for (int i = 0; i < num_codepoints; ++i) {
            int index = url.offsetByCodePoints(0, i);
            codepoint = url.codePointAt(index);
            if (exclude.indexOf(codepoint) >= 0 || codepoint == 32) {
                int subLength = index - subIndexStart;
                if (subLength > 0) {
                    sb.append(URLEncoder.encode(url.substring(subIndexStart, index), "UTF-8"));
                }
                if (codepoint == 32) {
                    sb.append("%20");
                } else {
                    sb.append((char) codepoint);
                }
                subIndexStart = index + 1;
            }
        }

        // Encodes whatever follows the last excluded character or space.
        if (url.length() - subIndexStart > 0) {
            sb.append(URLEncoder.encode(url.substring(subIndexStart), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Unlike getMergeItems, returns null for a null or non-array element instead of wrapping it in
     * a list.
     */
    public static ArrayList<String> jElementToArrayList(JsonElement el) {
        ArrayList<String> elements = new ArrayList<String>();
        if (el != null) {
            if (el.isJsonArray()) {
                JsonArray json_array = el.getAsJsonArray();
                for (JsonElement item : json_array) {
                    elements.add(item.getAsString());
                }

                return elements;
            }
        }
        return null;
    }

    /**
     * Keeps pairs in insertion order; only the first '=' splits a pair, and a later duplicate key
     * overwrites an earlier one. Both halves are URL-decoded, so '+' becomes a space. Example:
     * "a=1&flag&b=x%3Dy" gives {a:"1", flag:"", b:"x=y"}. Null, empty or "null" input yields an
     * empty map, and on a decoding error the pairs parsed so far are returned.
     */
    public static Map<String, String> splitQuery(String query) {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        try {
            if (query == null || query.isEmpty() || query.equals("null")) {
                return query_pairs;
            }
            final String[] pairs = query.split("&");
            for (String pair : pairs) {
                final String key_value = pair.contains("=") ? pair : pair + "="; // a bare flag has an empty value
                final int idx = key_value.indexOf("=");
                query_pairs.put(URLDecoder.decode(key_value.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(key_value.substring(idx + 1), "UTF-8"));
            }
        } catch (Exception e) {
            sLogger.error(e);
        }
        return query_pairs;
    }

    /**
     * Escape a passed url string, encoding the query part separately.
     */
    public static String encodeURI(String url) throws Exception {
        if (url.length() == 0) {
            return url;
        }
        // The query set is the path set minus the apostrophe, which gets percent-encoded after the
        // '?'. '%' is in both sets, so sequences that are already encoded pass through unchanged.
        final String exclude = "!#$&'()*+,-./:;=?@_~%";
        final String exclude_query = "!#$&()*+,-./:;=?@_~%";
        int qp = url.indexOf('?');
        // With no '?', or a '?' as the last character, the whole string uses the path set.
        // Example: "/a b?x='1'" becomes "/a%20b" plus "?x=%271%27".
        if (qp != -1 && qp != url.length() - 1) {
            return encodeURIImpl(url.substring(0, qp), exclude)
                    + encodeURIImpl(url.substring(qp), exclude_query);
        } else {
            return encodeURIImpl(url, exclude);
        }
    }

    /**
     * Escape a passed url component, leaving only the characters in exclude unchanged.
     */
    public static String encodeURIComponent(String url) throws Exception {
        // This set is small, so '/', '?', '&', '=' and '%' inside a component are percent-encoded.
        final String exclude = "!'()-._~";
        return encodeURIImpl(url, exclude);
    }

    /**
     * Turns both kinds of slash into '_' and caps the name at 200 characters, then drops
     * everything up to the first ':' that is not at position 0. Example: "C:\docs\a.pdf" becomes
     * "C:_docs_a.pdf", then "_docs_a.pdf", giving "marker__docs_a.pdf".
     */
    public static String createMarkerFilename(String destFile) {
        String destName = destFile.replace('/', '_').replace('\\', '_');
        if (destName.length() > 200) {
            destName = destName.substring(0, 200);
        }
        int found = destName.indexOf(':');
        if (found > 0) {
            destName = destName.substring(found + 1);
        }
        return String.format("marker_%s", destName);
    }

    /**
     * Process CPU load as a fraction from 0.0 to 1.0, or a negative value when the platform cannot
     * supply it.
     */
    public static double getCpuLoad() {
        final OperatingSystemMXBean os_bean = (OperatingSystemMXBean) ManagementFactory
                .getOperatingSystemMXBean();
        return os_bean.getProcessCpuLoad();
    }

    /**
     * Measures the file system that holds the static data path. "free" is the space usable by this
     * JVM, and both values are truncated decimal gigabytes, so 1,500,000,000 bytes reports as 1.
     */
    public static Map<String, Long> getDiskStatus() {
        File disk = new File(mapToStaticLocation(""));

        Map<String, Long> memoryData = new HashMap<>();
        memoryData.put("free", disk.getUsableSpace() / BYTES_TO_GB);
        memoryData.put("total", disk.getTotalSpace() / BYTES_TO_GB);

        return memoryData;
    }
    
    /**
     * source is a classpath resource name resolved through ServerConfig's class loader, not a file
     * path. Missing parent directories of target are created, and an existing target is
     * overwritten.
     */
    public static void copyFileFromStream(String source, String target) throws Exception {
        try (InputStream in = ServerConfig.class.getClassLoader().getResourceAsStream(source)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + source);
            }
            
            File destFile = new File(target);
            File parent = destFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            try (OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
        }
    }

    /**
     * On Windows the values come from the OS bean in decimal megabytes; elsewhere they are parsed
     * from free -m output. Both keys start at 0, so a caught IO or interrupt failure still returns
     * a complete map.
     */
    public static Map<String, Long> getMemoryStatus() {
        Map<String, Long> memoryData = new HashMap<>();

        memoryData.put("available", 0L);
        memoryData.put("total", 0L);

        try {
            if (isWindows()) {
                final OperatingSystemMXBean os_bean = (OperatingSystemMXBean) ManagementFactory
                        .getOperatingSystemMXBean();
                memoryData.put("total", os_bean.getTotalPhysicalMemorySize() / BYTES_TO_MB);
                memoryData.put("available", os_bean.getFreePhysicalMemorySize() / BYTES_TO_MB);
            } else {
                ProcessBuilder pb = new ProcessBuilder("/usr/bin/free", "-m");
                Process process = pb.start();

                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with no separator, so one line's last token merges with
                        // the next line's first word. The split on "S" below keeps only the part
                        // before an uppercase S.
                        sb.append(line);
                    }

                    // Waits only after stdout has been read to the end, so a child that fills its
                    // output pipe cannot block before it exits. A nonzero exit is only logged, and
                    // parsing is still attempted.
                    final int exitCode = process.waitFor();
                    if (exitCode != 0) {
                        sLogger.warn("Failed to get memory values.");
                    }

                    final String[] values = sb.toString().split("\\s+");
                    memoryData.put("available",
                            Long.parseLong((values[FREE_MEM_LOC].split("S")[0])));
                    memoryData.put("total", Long.parseLong(values[TOTAL_MEM_LOC]));
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }

        } catch (IOException e) {
            sLogger.error("IOException thrown on getMemoryStatus.");
            e.printStackTrace();
        } catch (InterruptedException e) {
            sLogger.error("InterruptedException thrown on getMemoryStatus.");
            e.printStackTrace();
        }

        return memoryData;
    }

    /**
     * Sums the lengths of all files at any depth below root; directories add nothing themselves.
     */
    public static long getDirectorySize(File root) {
        Iterator<File> fIterator = FileUtils.iterateFiles(root, null, true);
        long bytesFound = 0;
        while (fIterator.hasNext()) {
            bytesFound += fIterator.next().length();
        }
        return bytesFound;
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public class ParameterStringBuilder {
        /**
         * Encodes each key and value form-style, so spaces become '+', joins the pairs with '&'
         * and drops the trailing '&'. Order follows the map's iteration, and an empty map gives an
         * empty string. Example: {q:"a b", n:"1"} gives "q=a+b&n=1".
         */
        public static String getParamsString(Map<String, String> params)
                throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                result.append("&");
            }
            String resultString = result.toString();
            return resultString.length() > 0
                    ? resultString.substring(0, resultString.length() - 1)
                    : resultString;
        }
    }
}
