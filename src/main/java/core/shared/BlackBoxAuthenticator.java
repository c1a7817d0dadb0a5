/*
 * Servlet filter that admits requests whose path starts with one or more slashes followed by
 * "data/" only when an auth key maps to a live AuthSession holding the document key parsed from
 * the path. Sessions live in one static concurrent map shared by every filter instance and by the
 * static helpers. createSession adds an entry under a fresh id, registerDocForSession attaches a
 * connection and a document key, and deleteSession drops the entry once its last connection is
 * removed.
 */
package core.shared;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// this class currently implements all session functionality. this can be split into multiple classes
public class BlackBoxAuthenticator implements Filter {
    /**
     * Stays at the current directory until the first request runs initDirectories.
     */
    private static File mSessionDir = new File("./");

    /**
     * Null doubles as the not-yet-initialized flag for initDirectories; it stays null while the
     * configured path is missing, so every request retries and fails.
     */
    private static String rootPath = null;

    /**
     * Keyed by auth key; createSession never replaces an existing value because computeIfAbsent
     * keeps it.
     */
    private static final ConcurrentHashMap<String, AuthSession> sAuthSessionMap = new ConcurrentHashMap<>();

    private static final Logger sLogger = LogManager.getLogger("Authenticator");

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        System.err.println("Initializing BlackBoxAuthenticator");
    }

    public static File getSessionDir() {
        return mSessionDir;
    }

    /**
     * Takes the text after the first marker found, checked in the order Fetched, Uploaded,
     * Download, up to the next '.'. The offsets skip "Fetched" plus one character, "Uploaded" plus
     * one, and exactly "Download". Returns null and logs an error when no marker appears; a marker
     * with no later dot makes substring throw, which checkIfKeyIsValid turns into a denial.
     */
    public static String getSpecialKeyFromPath(String path) {
        if(!ServerConfig.shouldSecureLogs()) {
            // provides more info for debugging logs
            sLogger.debug("SPECIAL PATH: " + path);
        }
        int fetch_index = path.indexOf("Fetched");
        int upload_index = path.indexOf("Uploaded");
        int download_index = path.indexOf("Download");
        String specialKey = null;
        if (fetch_index >= 0) {
            // Example: /data/Fetched/abc.xod gives fetch_index 6, start 14, next dot at 17, key
            // abc.
            int last_index = path.substring(fetch_index + 8).indexOf('.') + fetch_index + 8;
            specialKey = path.substring(fetch_index + 8, last_index);
        } else if(upload_index >=0) {
            int last_index = path.substring(upload_index + 9).indexOf('.') + upload_index + 9;
            specialKey = path.substring(upload_index + 9, last_index);
        } else if(download_index >=0) {
            int last_index = path.substring(download_index + 8).indexOf('.') + download_index + 8;
            specialKey = path.substring(download_index + 8, last_index);
        }
        if(specialKey == null) {
            sLogger.error("Failed to generate authentication key.");
        }
        return specialKey;
    }

    /**
     * Runs on every request but does its work once, adding a slash only when the path lacks one,
     * so /srv/int/ and /srv/int both give /srv/int/sessions.
     */
    private void initDirectories() throws ServletException {
        if (rootPath == null) {
            rootPath = ServerConfig.getInternalDataPath();
            if (rootPath == null) {
                throw new ServletException("could not find internal data directory");
            }

            if (rootPath.length() != 0 && (rootPath.endsWith("/") || rootPath.endsWith("\\"))) {
                mSessionDir = new File(rootPath + "sessions");
            } else {
                mSessionDir = new File(rootPath + "/sessions");
            }
            mSessionDir.mkdirs();
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        initDirectories();
        HttpServletRequest req = (HttpServletRequest) servletRequest;

        // With session auth disabled every request reaches the chain; on failure the chain is
        // never called.
        if (ServerConfig.isSessionAuthEnabled() && req != null && !isAuthOK(req)) {
            setFailureResponse(servletResponse);
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }

    }

    // returns true if url is valid
    boolean isAuthOK(HttpServletRequest servletRequest) {
        String uri = servletRequest.getRequestURI();
        // Anchored at the start: /data/x and //data/x are guarded, /app/data/x is not.
        Pattern pattern = Pattern.compile("^(\\/{1,}data\\/)");
        
        // allow options requests - CORS enabled
        if (!servletRequest.getMethod().equals("OPTIONS") && pattern.matcher(uri).find()) {
            
            // special whitelist requests that can skip running sections
            String authHeader = servletRequest.getHeader("auth");
            // A matching header on a whitelisted URL short-circuits; any other header value falls
            // through to the query and cookie checks instead of failing.
            if (authHeader != null) {
                String actualKey = ServerConfig.getSpecialWLKey();
                if (authHeader.equals(actualKey) && ServerConfig.isWhiteListed(servletRequest.getRequestURL().toString())) {
                    return true;
                } 
            }
            Map<String, String> queryString = Util.splitQuery(servletRequest.getQueryString());
            Cookie[] cookies = servletRequest.getCookies();

            // A query auth value takes precedence and cookies are then ignored; otherwise the
            // first trnsockserv cookie decides, and cookies without one yield false with no log
            // entry.
            if (queryString.containsKey("auth")) {
                return checkIfKeyIsValid(servletRequest, queryString.get("auth"), uri);
            } else if (cookies != null) {
                for (int i = 0; i < cookies.length; ++i) {
                    if (cookies[i].getName().equals("trnsockserv")) {
                        return checkIfKeyIsValid(servletRequest, cookies[i].getValue(), uri);
                    }
                }
            } else {
                sLogger.error("Authentication failed.");
            }

            return false;
        }

        return true;
    }

    /**
     * Passes only when the key names a live session that has been given the document key parsed
     * from this URI. Any exception on the way, such as a null key reaching the concurrent map, is
     * logged and counts as a denial.
     */
    boolean checkIfKeyIsValid(HttpServletRequest req, String authKey, String uri) {
        try {
            if (!containsSession(authKey)) {
                return false;
            }
            AuthSession session = getSession(authKey);
            String docSpecialKey = getSpecialKeyFromPath(uri);
            if (!session.containsDocumentKey(docSpecialKey)) {
                return false;
            }
        } catch (Exception e) {
            sLogger.error(e);
            return false;
        }
        return true;
    }

    void setFailureResponse(ServletResponse servletResponse) {
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        try {
            // default status is 500 when failing which is not what we would like
            // we explicitly set the status for failed authentication here
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "No permission to access requested resource");
        } catch (IOException ignored) {
        }
    }

    /**
     * The connection set decides when deleteSession discards the session, while document keys only
     * accumulate. Both sets are concurrent, so filter reads and registration writes need no lock.
     */
    public static class AuthSession {
        private Set<String> connectionIdSet;
        private Set<String> docKeySet;
        private String sessionSecret;
        private String authKey;

        AuthSession(String authKey, String sessionSecret) {
            connectionIdSet = ConcurrentHashMap.newKeySet();
            docKeySet = ConcurrentHashMap.newKeySet();
            this.authKey = authKey;
            this.sessionSecret = sessionSecret;
        }

        public String getAuthKey() {
            return authKey;
        }

        public void addDocumentSession(String connId, String documentKey) {
            connectionIdSet.add(connId);
            docKeySet.add(documentKey);
        }

        /**
         * Grants document access without adding a connection, so it does not keep the session
         * alive.
         */
        public void addDocumentSessionWithoutConnection(String documentKey) {
            docKeySet.add(documentKey);
        }

        public boolean containsDocumentKey(String docKey) {
            return docKeySet.contains(docKey);
        }

        public void removeConnection(String connId) {
            if(connId != null) {
                connectionIdSet.remove(connId);
            }
        }

        public int getActiveConnectionCount() {return connectionIdSet.size();}
    }

    /**
     * If the generated id is already present, computeIfAbsent returns that session unchanged.
     * Returns null if generation or creation throws.
     */
    public static AuthSession createSession(String sessionSecret) {
        try {
            return sAuthSessionMap.computeIfAbsent(Util.generateUniqueId(), k -> new AuthSession(k, sessionSecret));
        } catch (Exception e) {
            sLogger.error("Failed to generate authentication session: " + e);
            return null;
        }
    }
    public static AuthSession getSession(String authId) {
        return sAuthSessionMap.get(authId);
    }
    public static boolean containsSession(String authId) {
        return sAuthSessionMap.containsKey(authId);
    }

    /**
     * Synchronized on the class together with deleteSession, so a registration can't interleave
     * with a removal. An unknown authKey is ignored; sessionId is recorded as the connection id.
     */
    public static synchronized void registerDocForSession(String sessionId, String authKey, String docSpecialKey) {
        BlackBoxAuthenticator.AuthSession session = BlackBoxAuthenticator.getSession(authKey);
        if (session != null) {
            session.addDocumentSession(sessionId, docSpecialKey);
        }
    }

    /**
     * Once no connection ids remain the session leaves the map and the filter rejects its key. A
     * null auth id and a key with no session both reach the warning branch.
     */
    public static synchronized void deleteSession(ConnectionService.Connection conn)
    {
        String authKey = conn.getAuthId();
        AuthSession auth = authKey == null ? null : sAuthSessionMap.get(authKey);
        if (auth != null)
        {
            auth.removeConnection(conn.getId());
            if (auth.getActiveConnectionCount() == 0)
            {
                sAuthSessionMap.remove(authKey);
                sLogger.info("Authentication session " +
                        (ServerConfig.shouldSecureLogs() ? "[REDACTED]" : authKey) + "deleted.");
            }
        }
        else
        {
            sLogger.warn("Authentication key is null, failed to remove it.");
        }
    }
}
