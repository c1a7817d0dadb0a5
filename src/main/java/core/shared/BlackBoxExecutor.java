/*
 * Supervises an external worker process. The constructor writes its JSON config to pdftron.conf
 * under catalina.base. run, executed on the client's pool thread, launches the worker and waits
 * for its startup message, then starts the BlackBoxPoller and BlackBoxPublisher once and releases
 * the client latch. When the worker exits, run either completes a requested shutdown or restarts
 * it after 10 s. It gives up after ten consecutive runs shorter than 5 s. Jobs go out through the
 * publisher and results return through the poller, which is subscribed to the job id first. With
 * the worker disabled, only the poller and publisher are started.
 */
package core.shared;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

class BlackBoxExecutor implements Runnable
{
    private static final Logger sLogger = LogManager.getLogger("BlackBoxExecutor");

    /**
     * Null when catalina.base is unset; used for the config file, the log directory and resource
     * paths.
     */
    private static final String baseDir = System.getProperty("catalina.base");
    private static final Gson gson = new Gson();

    /**
     * Milliseconds; a worker run shorter than this counts as a fast failure.
     */
    private static final int FAST_FAILURE_TIME = 5000;
    private static final int MAX_FAST_FAILURES = 10;

    /**
     * Static yet assigned through this in the constructor, so the most recently constructed
     * executor sets it for all.
     */
    private static int numThreads = 4;

    /**
     * Volatile because shutdown sets it on the caller's thread while run reads it after the worker
     * exits.
     */
    private volatile boolean shutdownTriggered = false;
    private boolean workerDisabled = false;

    /**
     * Replaced in the constructor by the internal data path. Markers paths are joined to it by
     * plain concatenation, so it needs a trailing separator: /srv/int/ gives
     * /srv/int/Markers/Bad/.
     */
    private String internalDirectory = "internal";


    private ZContext context;

    /**
     * A count above zero means the poller has not been submitted yet; run submits it and blocks
     * until the count reaches zero.
     */
    private CountDownLatch pollerStarted;

    /**
     * Released after each successful worker start; countDown on an already released latch has no
     * effect, so restarts are harmless.
     */
    private CountDownLatch clientComplete;
    /**
     * Set only by shutdown, and released either there when no worker exists or by run after the
     * worker exits.
     */
    private CountDownLatch clientShutdown;

    private BlackBoxPoller bbPoller;
    private BlackBoxPublisher bbPublisher;

    private final ExecutorService blackBoxPollerExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService blackBoxPublisherExecutor = Executors.newSingleThreadExecutor();

    private WatchedSubProcess watchedProc;

    public BlackBoxExecutor(ZContext context, CountDownLatch clientComplete)
    {
        this.context = context;
        this.pollerStarted = new CountDownLatch(1);
        this.clientComplete = clientComplete;
        this.internalDirectory = ServerConfig.getInternalDataPath();

        bbPoller = new BlackBoxPoller(context, pollerStarted);
        bbPublisher = new BlackBoxPublisher(context);

        try
        {
            JsonObject config = new JsonObject();
            JsonArray additionalResources = new JsonArray();

            DateFormat df = new SimpleDateFormat("dd-MM-yy_HH-mm-ss");
            // Epoch millis plus a readable timestamp, as millis_dd-MM-yy_HH-mm-ss, give each log
            // file a distinct name.
            String dateString = String.format("%s_%s", new Date().getTime(),
                df.format(Calendar.getInstance().getTime()));

            File logFile = new File(String.format("%s/logs/bbw_%s.log", baseDir, dateString));
            logFile.getParentFile().mkdirs();

            config.addProperty("logLocation", logFile.getParent());
            config.addProperty("logName", logFile.getName());


            config.addProperty("pdfnetKey", ServerConfig.getPDFNetKey());
            config.addProperty("debug", ServerConfig.inDebugMode());
            config.addProperty("tempPath", ServerConfig.getTempDirectory());
            config.addProperty("resourcePath", this.internalDirectory);
            config.addProperty("maxCacheAgeMinutes",
                ServerConfig.getMaxMemoryCacheAge().toMinutes());
            config.addProperty("markerPath", this.internalDirectory + "Markers/");

            config.addProperty("briefCacheMod", false);

            additionalResources.add(String.format("%s/external_resources", baseDir));
            additionalResources.add(String.format("%s/fonts", baseDir));
            additionalResources.add(ServerConfig.getBinDir());
            additionalResources.add(Paths.get(ServerConfig.getBinDir(), "AdvancedImaging").toString());
            config.add("additionalResources", additionalResources);

            // Written before run launches the worker, which receives this file's path as its first
            // argument.
            try(Writer fw = new OutputStreamWriter(new FileOutputStream(
                String.format("%s/pdftron.conf", baseDir)), "UTF-8"))
            {
                gson.toJson(config, fw);
            }

            this.workerDisabled = ServerConfig.isWorkerDisabled();
            this.numThreads = ServerConfig.getNumWorkerThreads();
        }
        catch (IOException ex)
        {
            sLogger.error("Failed to read config file.");
            // An IOException here ends the JVM rather than leaving the executor without a config
            // file.
            System.exit(1);
        }
    }

    public void shutdown(CountDownLatch clientShutdown) throws Exception
    {
        sLogger.log(CustomLogLevels.BASIC, "Terminating the worker.. shutdown initiated");
        this.clientShutdown = clientShutdown;
        // clientShutdown is stored first because run counts it down. The flag is set before the
        // process is terminated, so when run sees the exit it shuts down instead of restarting.
        shutdownTriggered = true;
        if (watchedProc != null) {
            watchedProc.terminate();
        } else {
            clientShutdown.countDown(); // no worker process to wait for
        }
    }
    /**
     * Kills the worker without setting the flag, so run treats the exit as a failure and restarts
     * it after the usual 10 s pause.
     */
    public void reset() throws Exception
    {
        sLogger.log(CustomLogLevels.BASIC, "Reseting the worker.. failure detected");
        if (watchedProc != null) {
            watchedProc.terminate();
        }
    }

    public void sendJob(String id, String op) throws Exception
    {
        // Subscribing before publishing means the poller is already listening for id when the
        // worker replies.
        bbPoller.subscribeToJob(id);
        bbPublisher.sendJob(id, op);
    }

    public String sendJobAndWait(String id, String op) throws Exception
    {
        bbPoller.subscribeToJob(id);
        bbPublisher.sendJob(id, op);

        return bbPoller.waitForResult(id);
    }

    @Override
    public void run()
    {
        // Receives the worker's startup announcement; the empty prefix subscribes to every
        // message.
        ZMQ.Socket startSocket = this.context.createSocket(SocketType.SUB);
        startSocket.connect(BlackBoxClient.STARTUP_ADDR);
        startSocket.subscribe("");

        ZMQ.Poller poller = this.context.createPoller(1);
        poller.register(startSocket, ZMQ.Poller.POLLIN);

        boolean publisherStarted = false;

        File runningDirectory = new File(internalDirectory + "Markers/Running/");
        File badUnknownDirectory = new File(internalDirectory + "Markers/BadUnknown/");

        // Markers still in Running belong to operations cut off by a previous exit. Only top-level
        // files are moved because a null directory filter disables recursion, and a failed move is
        // only logged.
        if(runningDirectory.exists() && badUnknownDirectory.exists()) {
            // move markers of operations still running at the last exit into the bad-unknown directory
            Collection<File> newBadFiles = FileUtils.listFiles(
                    runningDirectory,
                    TrueFileFilter.INSTANCE,
                    null
            );
            for(File badFile : newBadFiles) {
                try {
                    FileUtils.moveFileToDirectory(badFile, badUnknownDirectory, false);
                } catch(Exception e) {
                    sLogger.error(e);
                }
            }
        }

        shutdownTriggered = false;
        // counts consecutive quick worker failures across restarts
        int fastFailure = 0;
        while(!Thread.currentThread().isInterrupted())
        {
            // If a shutdown is triggered, dont bother restarting.
            // this should throw if interrupted triggered
            try {
                if(!workerDisabled) {
                    File badDirectory = new File(internalDirectory + "Markers/Bad/");

                    // Report crash markers left on disk
                    if(badDirectory.exists()) {
                        Collection<File> newBadFiles = FileUtils.listFiles(
                                badDirectory,
                                TrueFileFilter.INSTANCE,
                                null
                        );
                        for(File badFile : newBadFiles) {
                            sLogger.info("Found crash file " + (ServerConfig.shouldSecureLogs() ?
                                    "[REDACTED]" : badFile.toString()));
                        }
                    }

                    String[] command;

                    // an argument list, so that paths with spaces stay whole
                    if (Util.isWindows())
                        command = new String[] { ServerConfig.getBinDir() + "/BlackBoxWorker.exe",
                                baseDir + "/pdftron.conf", String.valueOf(numThreads) };
                    else
                        command = new String[] { ServerConfig.getBinDir() + "/BlackBoxWorker",
                                baseDir + "/pdftron.conf", String.valueOf(numThreads) };

                    sLogger.info("Running worker ... " + String.join(" ", command));

                    long start = System.currentTimeMillis();
                    watchedProc = new WatchedSubProcess(command, null, null, false);
                    do{
                        // Each round waits at most HEARTBEAT_INTERVAL / 10 = 500 ms, so a worker
                        // that dies before announcing itself is noticed within about half a
                        // second.
                        poller.poll(BlackBoxClient.HEARTBEAT_INTERVAL / 10);
                    }while(!poller.pollin(0) && watchedProc.mSubProcess.isAlive());

                    // a worker that ended before it was ready counts as a failure below
                    if(poller.pollin(0)) {
                        //clear the data
                        startSocket.recvStr();
                        sLogger.info("BlackBoxExecutor started...");

                        // Poller and publisher start only on the first successful launch and keep
                        // running across restarts.
                        if(pollerStarted.getCount() > 0) {
                            blackBoxPollerExecutor.submit(bbPoller);
                            pollerStarted.await();
                        }
                        if(!publisherStarted) {
                            blackBoxPublisherExecutor.submit(bbPublisher);
                            publisherStarted = true;
                        }

                        // Releases initialize's latch; GlobalConfig then runs after every start,
                        // including restarts.
                        clientComplete.countDown();

                        new TypeOperation.GlobalConfig().doOperation();
                    }

                    // Blocks until the worker exits, whether it crashed, was reset or was shut
                    // down.
                    watchedProc.waitFor();
                    if (shutdownTriggered) {
                        sLogger.log(CustomLogLevels.BASIC, "Shutdown triggered.. shutting down publisher and poller");
                        // The publisher stops first, then the poller is terminated and its thread
                        // interrupted. Only then is terminate's latch released.
                        blackBoxPublisherExecutor.shutdownNow();
                        blackBoxPublisherExecutor.awaitTermination(5, TimeUnit.SECONDS);

                        bbPoller.terminate();
                        blackBoxPollerExecutor.shutdownNow();
                        blackBoxPollerExecutor.awaitTermination(5, TimeUnit.SECONDS);
                        clientShutdown.countDown();
                        sLogger.log(CustomLogLevels.BASIC, "Shutdown publisher and poller");
                        break;
                    }

                    long end = System.currentTimeMillis();
                    long duration = end - start;
                    // Example: a run of 8000 ms resets the counter to 0; a run of 3000 ms
                    // increments it, and the tenth such run in a row stops the loop. A run of
                    // exactly 5000 ms does neither.
                    if(duration > FAST_FAILURE_TIME) {
                        fastFailure = 0;
                        sLogger.fatal(String.format("Worker failure detected after %d seconds",
                            duration / 1000));
                    }

                    if (duration < FAST_FAILURE_TIME && ++fastFailure >= MAX_FAST_FAILURES) {
                        sLogger.fatal("Rapid worker failure detected, will not restart..");
                        break;
                    }

                    // An interrupt during this pause, such as from the client's shutdownNow,
                    // throws and ends the loop through the Exception handler.
                    Thread.sleep(10000);

                    sLogger.warn("PDFTron Worker restarting...");
                }
                else {
                    // With no process to supervise, it starts the poller and publisher once,
                    // releases the client and idles until the thread is interrupted.
                    if(pollerStarted.getCount() > 0) {
                        blackBoxPollerExecutor.submit(bbPoller);
                        pollerStarted.await();
                    }
                    if(!publisherStarted) {
                        blackBoxPublisherExecutor.submit(bbPublisher);
                        publisherStarted = true;
                    }

                    clientComplete.countDown();

                    new TypeOperation.GlobalConfig().doOperation();

                    while(!Thread.currentThread().isInterrupted()) {
                        Thread.sleep(1);
                    }
                    return;
                }
            } catch (Exception e) {
                // Exceptions, including InterruptedException, end the loop, while Errors caught
                // below are only logged and the loop tries again.
                sLogger.error(e.toString());
                break;
            } catch (Throwable e) {
                sLogger.error(e.toString());
            }
        }

        // Reached when the loop ends through break; both sockets are closed here.
        poller.close();
        startSocket.close();
        sLogger.warn("Exiting executor...:" + Thread.currentThread().getName());
    }
}
