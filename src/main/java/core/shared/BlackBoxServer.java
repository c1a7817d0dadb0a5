/*
 * Boots the whole server in one synchronized start(). It sets catalina.base and the log levels,
 * creates the data folders and copies the self-check sample, then initializes the monitor, the
 * cache, the connection service, the worker client (waiting on it) and the jobs, and only then
 * builds and starts embedded Tomcat. Two contexts are served: /data, a static folder with two
 * filters on every path, and the root, a static folder that also carries the WebSocket endpoint
 * and the named servlets. main blocks on Tomcat after registering a shutdown hook; stop() tears
 * things down and clears the shared Tomcat reference.
 */
package core.shared;

import jakarta.servlet.http.HttpServlet;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.websocket.server.WsSci;

/**
 * Starts the server: embedded Tomcat with the /data context, the WebSocket endpoint and the servlets,
 * the monitor, the cache manager and the worker.
 */
public class BlackBoxServer
{
    private static final Logger sLogger = LogManager.getLogger("BlackBoxServer");

    public static final String WEBSOCKET_PATH = "/blackbox/websocket";

    /**
     * Set by start and cleared by stop; null means not running, which stop uses to return early,
     * so a second stop call does nothing.
     */
    private static Tomcat sTomcat = null;

    public static void main(String[] args) throws Exception
    {
        start();
        // Registered only after start returns, so the hook's stop sees a built Tomcat; if stop
        // already ran, the hook returns at once.
        Runtime.getRuntime().addShutdownHook(new Thread(BlackBoxServer::stop));
        // Blocks the main thread until the Tomcat server's await returns, keeping the JVM alive
        // while Tomcat threads serve requests.
        sTomcat.getServer().await();
    }

    public static synchronized void start() throws Exception
    {
        String baseDir = ServerConfig.getBaseDir();
        // Set first so anything reading the catalina.base property during the setup below sees the
        // configured base folder.
        System.setProperty("catalina.base", baseDir);
        CustomLogLevels.initialize();
        CustomLogLevels.configureGlobalLogLevel(ServerConfig.getLogLevel());

        // These folders must exist before the services and contexts use them; the sample PDF
        // copied under root/test is what the root context serves as /test/sample.pdf.
        new File(ServerConfig.getStaticDataPath()).mkdirs();
        new File(Util.mapToInternalLocation("Markers/BadUnknown")).mkdirs();
        Util.copyFileFromStream("sample.pdf", baseDir + "/root/test/sample.pdf");

        BlackBoxMonitor.initialize();
        CacheManager.initialize();
        ConnectionService.initialize();
        ServerConfig.bbClient = new BlackBoxClient();
        // Waits on what initialize returns, so the jobs and the servlets are set up only after the
        // client's initialization has finished.
        ServerConfig.bbClient.initialize().await();
        BlackBoxServerJobs.initialize();

        sTomcat = new Tomcat();
        sTomcat.setBaseDir(baseDir);
        sTomcat.setPort(ServerConfig.getHttpPort());
        // getConnector creates the default HTTP connector on the port just set; embedded Tomcat
        // starts with no connector otherwise.
        sTomcat.getConnector();

        // the documents and the files made from them, behind the session check and the Mod forwarding
        Context data = addStaticContext("/data", ServerConfig.getStaticDataPath());
        // Filter maps apply in the order they are added, so auth runs before docmod for every
        // /data request.
        addFilter(data, "auth", new BlackBoxAuthenticator());
        addFilter(data, "docmod", new DocModModifier());

        // the root serves the sample document of the self-check, /test/sample.pdf
        Context root = addStaticContext("", baseDir + "/root");
        // WsSci sets up the WebSocket container for this context; it is added before the lambda so
        // the ServerContainer attribute exists when the lambda reads it.
        root.addServletContainerInitializer(new WsSci(), null);
        root.addServletContainerInitializer((classes, ctx) -> {
            ServerContainer container = (ServerContainer) ctx.getAttribute(ServerContainer.class.getName());
            try {
                // The configurator copies the handshake cookies into the endpoint's user
                // properties, where SocketEndpoint.onOpen reads them.
                container.addEndpoint(ServerEndpointConfig.Builder
                        .create(BlackBoxServlets.SocketEndpoint.class, WEBSOCKET_PATH)
                        .configurator(new BlackBoxServlets.CookieConfigurator()).build());
            } catch (Exception e) {
                throw new jakarta.servlet.ServletException(e);
            }
        }, null);
        // HealthCheck and LifeCheck get separate instances of one servlet class, which tells them
        // apart by the request's servlet path.
        addServlet(root, "/blackbox/GetPDF", new BlackBoxServlets.GetPDFServlet());
        addServlet(root, "/blackbox/HealthCheck", new BlackBoxServlets.HealthServlet());
        addServlet(root, "/blackbox/LifeCheck", new BlackBoxServlets.HealthServlet());
        addServlet(root, "/blackbox/LongPoll", new BlackBoxServlets.LongPollServlet());
        addServlet(root, "/blackbox/AuxUpload", new BlackBoxServlets.AuxUploadServlet());

        sTomcat.start();
        sLogger.log(CustomLogLevels.BASIC, "Server started on port " + ServerConfig.getHttpPort());
    }

    /**
     * Creates the folder if needed, adds a context rooted at it and maps Tomcat's DefaultServlet
     * to "/" with listings off, so any path not taken by a servlet is served as a file from
     * docBase.
     */
    private static Context addStaticContext(String path, String docBase)
    {
        new File(docBase).mkdirs();
        Context ctx = sTomcat.addContext(path, docBase);
        Tomcat.addDefaultMimeTypeMappings(ctx);
        Wrapper wrapper = Tomcat.addServlet(ctx, "default", new DefaultServlet());
        wrapper.addInitParameter("listings", "false");
        ctx.addServletMappingDecoded("/", "default");
        return ctx;
    }

    /**
     * Each filter is mapped to every path of the context; the name must be unique within it.
     */
    private static void addFilter(Context ctx, String name, jakarta.servlet.Filter filter)
    {
        FilterDef def = new FilterDef();
        def.setFilterName(name);
        def.setFilter(filter);
        ctx.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(name);
        map.addURLPatternDecoded("/*");
        ctx.addFilterMap(map);
    }

    /**
     * The path serves as both the servlet's name and its exact mapping, and every servlet added
     * here is marked async-capable.
     */
    private static void addServlet(Context ctx, String path, HttpServlet servlet)
    {
        Tomcat.addServlet(ctx, path, servlet).setAsyncSupported(true);
        ctx.addServletMappingDecoded(path, path);
    }

    /**
     * Jobs, cache and client are terminated before Tomcat is stopped; an exception skips the
     * remaining steps of the try block, but ServerConfig.shutdown still runs and sTomcat is still
     * cleared.
     */
    public static synchronized void stop()
    {
        if (sTomcat == null) {
            return;
        }
        sLogger.log(CustomLogLevels.BASIC, "Stopping server");
        try {
            BlackBoxServerJobs.terminate();
            CacheManager.terminate();
            ServerConfig.bbClient.terminate();
            sTomcat.stop();
            sTomcat.destroy();
        } catch (Exception e) {
            sLogger.error("Failed to stop cleanly", e);
        }
        ServerConfig.shutdown();
        sTomcat = null;
    }
}
