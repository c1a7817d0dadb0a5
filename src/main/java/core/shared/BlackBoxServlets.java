/*
 * Holds the request handlers of the root context. WebSocket and long-poll clients each get a
 * connection from ConnectionService, tagged with a new auth key when sessions are on, and a
 * BlackBoxMessenger bound to it; the WebSocket side also forwards the handshake cookies that
 * CookieConfigurator stored. GetPDF fetches a document blocking and streams its PDF file from the
 * static data folder, HealthCheck and LifeCheck report what BlackBoxServerJobs holds, and
 * AuxUpload writes the request body to a uniquely named file. Long-poll spans two requests: a GET
 * that stays open streaming the connection's output, and POSTs that deliver messages to it by id.
 */
package core.shared;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.Session;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The entry points of the server besides /data: the WebSocket endpoint, GetPDF, the health checks,
 * the long-poll connection and AuxUpload.
 */
public class BlackBoxServlets
{
    private static final Logger sLogger = LogManager.getLogger("Servlets");

    // an auth session for a new connection, when session auth or session caching is on
    static String newAuthId(String secret)
    {
        // Either setting alone is enough to create a session; with both off the connection gets a
        // null auth id.
        if (ServerConfig.isSessionAuthEnabled() || ServerConfig.isSessionCachingEnabled()) {
            return BlackBoxAuthenticator.createSession(secret).getAuthKey();
        }
        return null;
    }

    // keeps the cookies of the handshake for the messenger
    public static class CookieConfigurator extends ServerEndpointConfig.Configurator
    {
        @Override
        public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response)
        {
            // Every Cookie header line is joined with "; " into one value, the form of a single
            // Cookie header; with no Cookie header nothing is stored and onOpen forwards no
            // cookies.
            List<String> cookies = request.getHeaders().get("Cookie");
            if (cookies != null && !cookies.isEmpty()) {
                sec.getUserProperties().put("cookies", String.join("; ", cookies));
            }
        }
    }

    public static class SocketEndpoint extends Endpoint
    {
        /**
         * Set in onOpen and used by onClose to release the connection.
         */
        private ConnectionService.WebsocketConnection mConnection;

        @Override
        public void onOpen(Session session, EndpointConfig config)
        {
            // The WebSocket session id is the secret the auth session is created from.
            mConnection = new ConnectionService.WebsocketConnection(session, newAuthId(session.getId()));
            BlackBoxMessenger messenger = new BlackBoxMessenger(mConnection);
            Object cookies = config.getUserProperties().get("cookies");
            if (cookies != null) {
                messenger.setForwardCookies(cookies.toString());
            }
            // Called after the cookies are set, so they are already in place when the messenger is
            // initialized.
            messenger.initialize();
        }

        @Override
        public void onClose(Session session, CloseReason reason)
        {
            mConnection.cleanupConnection();
        }
    }

    // GET ?uri=..: fetches (and converts) the document and answers with its PDF
    public static class GetPDFServlet extends HttpServlet
    {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            File pdf;
            try {
                DocReference doc_ref = Util.generateAPIDocRef(req);
                doc_ref.fetchLocalBlocking(req, false);
                // The first five characters, the "data/" prefix of the public URL, are dropped and
                // the rest mapped into the static folder, e.g. "data/x/doc.pdf" becomes the static
                // location of "x/doc.pdf".
                pdf = new File(Util.mapToStaticLocation(doc_ref.publicPDFURL().substring("data/".length())));
            } catch (Exception e) {
                sLogger.warn("GetPDF failed: " + e.getMessage());
                // A failure in building the reference, fetching or locating the file gives a 500
                // with the exception message, before any body is written.
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                return;
            }
            resp.setContentType("application/pdf");
            // The length is taken from the file so the client gets an exact Content-Length.
            resp.setContentLengthLong(pdf.length());
            Files.copy(pdf.toPath(), resp.getOutputStream());
        }
    }

    // HealthCheck answers the last health status, LifeCheck 200 or 503; debug mode takes forced values
    public static class HealthServlet extends HttpServlet
    {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // The force and clear parameters only act in debug mode. Boolean.valueOf is true only
            // for "true" in any letter case, so forceHealth=yes forces false.
            if (ServerConfig.inDebugMode()) {
                if (req.getParameter("forceHealth") != null) {
                    BlackBoxServerJobs.forceHealthCheck(Boolean.valueOf(req.getParameter("forceHealth")));
                }
                if (req.getParameter("forceLife") != null) {
                    BlackBoxServerJobs.forceLifeCheck(Boolean.valueOf(req.getParameter("forceLife")));
                }
                if (req.getParameter("forceQueue") != null) {
                    BlackBoxServerJobs.forcePerfValues(Integer.parseInt(req.getParameter("forceQueue")));
                }
                if (req.getParameter("clear") != null) {
                    BlackBoxServerJobs.clearStatuses();
                }
            }
            int status;
            // e.g. /blackbox/LifeCheck with a true life check answers 200 and with a false one
            // 503; /blackbox/HealthCheck answers whatever code the jobs last stored.
            if (req.getServletPath().endsWith("LifeCheck")) {
                status = BlackBoxServerJobs.getLifeCheck() ? 200 : 503;
            } else {
                status = BlackBoxServerJobs.getLastStatus();
            }
            resp.setStatus(status);
            resp.setContentType("text/plain");
            // The body repeats the status code as text, e.g. "503".
            resp.getWriter().write(String.valueOf(status));
        }
    }

    // GET opens a connection and streams its messages; POST ?id=.. sends it a message
    public static class LongPollServlet extends HttpServlet
    {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // The client's remote address is the secret the auth session is created from; the
            // messenger is initialized before the stream starts.
            ConnectionService.HttpConnection connection = new ConnectionService.HttpConnection(newAuthId(req.getRemoteAddr()));
            new BlackBoxMessenger(connection).initialize();

            resp.setContentType("application/json");
            OutputStream out = resp.getOutputStream();
            try {
                // Each chunk from waitForData is written and flushed at once; the loop ends only
                // when the connection is closed and its buffered string data is empty, checked
                // while holding the connection's lock.
                while (true) {
                    byte[] data = connection.waitForData();
                    out.write(data);
                    out.flush();
                    synchronized (connection) {
                        if (connection.isClosed && connection.stringData.length() == 0) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a write to a client that went away, closes the connection
                // with GOING_AWAY.
                sLogger.info("Long-poll stream ended: " + e);
                connection.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "stream ended"));
            }
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // the id from the query alone: the body is the message, whatever its content type
            String id = Util.splitQuery(req.getQueryString()).get("id");
            // A missing id and an unknown id both answer 404.
            ConnectionService.HttpConnection connection = id == null ? null : ConnectionService.getHttpConnection(id);
            if (connection == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such connection");
                return;
            }
            // The whole body is read as UTF-8 and handed to the connection as one message; success
            // answers 204 with no body.
            connection.onMessageImpl(IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8));
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    // POST ?name=..: stores the body under Uploaded/ and answers the cid:// name to open it by
    public static class AuxUploadServlet extends HttpServlet
    {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // the name from the query alone: the body is the file, whatever its content type
            String name = FilenameUtils.getName(Util.splitQuery(req.getQueryString()).get("name"));
            // getName keeps only what follows the last slash or backslash, so "a/../b.pdf" becomes
            // "b.pdf"; a missing name, or one ending in a separator, is null or empty and gets
            // 400.
            if (Util.isEmptyOrNull(name)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No name argument found.");
                return;
            }
            // A unique prefix keeps uploads of the same name apart, e.g. "doc.pdf" is stored as
            // the new id, an underscore, then "doc.pdf".
            name = Util.generateUniqueId() + "_" + name;
            File dest = new File(Util.mapToStaticLocation("Uploaded/" + name));
            // Creates the Uploaded folder on first use.
            dest.getParentFile().mkdirs();
            Files.copy(req.getInputStream(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            resp.setContentType("text/plain");
            resp.getWriter().write("cid://" + name);
        }
    }
}
