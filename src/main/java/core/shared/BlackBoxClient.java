/*
 * Runs a BlackBoxExecutor on a static single-thread pool. initialize starts it and returns a latch
 * released once the worker has signalled startup. The operation, reset and terminate calls all
 * forward to that executor, so initialize must come first.
 */
package core.shared;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.ZContext;

public class BlackBoxClient {
    private static final Logger sLogger = LogManager.getLogger("WorkerClient");

    public static final ExecutorService blackBoxExecutor = Executors.newSingleThreadExecutor();

    public static final long HEARTBEAT_INTERVAL = 5000;
    public static final String WORKER_ADDR = "tcp://localhost:52344";
    public static final String WORKER_HEARTBEAT_ADDR = "tcp://localhost:52345";
    public static final String WORKER_RESULT_ADDR = "tcp://localhost:52346";
    public static final String STARTUP_ADDR = "tcp://localhost:52347";
    public static final String WORKER_HEARTBEAT_ID = "MAIN_WORKER_UP";

    private ZContext context;
    private BlackBoxExecutor bbExecutor;

    public BlackBoxClient() {
        this.context = new ZContext();
    }

    public CountDownLatch initialize() {
        CountDownLatch clientReady = new CountDownLatch(1);
        bbExecutor = new BlackBoxExecutor(this.context, clientReady);
        blackBoxExecutor.execute(bbExecutor);
        return clientReady;
    }
    public void reset() throws Exception {
        bbExecutor.reset();
    }

    public void terminate() throws Exception {
        CountDownLatch executorShutdown = new CountDownLatch(1);
        bbExecutor.shutdown(executorShutdown);
        // Waits at most 5 s for the executor's shutdown latch, then continues regardless,
        // interrupts the executor thread and waits up to 5 s more for it to end.
        executorShutdown.await(5, TimeUnit.SECONDS);
        blackBoxExecutor.shutdownNow();
        blackBoxExecutor.awaitTermination(5, TimeUnit.SECONDS);

    }

    public void doNonBlockingOperation(String op, String dest, String  id) throws Exception {
        bbExecutor.sendJob(id, op);
    }

    public String doOperation(String op, String dest, String id) throws Exception {
        if(dest != null && !dest.isEmpty()) {
            String markerFilename = Util.createMarkerFilename(dest);
            // A marker for dest under Markers/Bad makes the operation fail before any job is sent.
            File badFile = new File(Util.mapToInternalLocation("Markers/Bad/" + markerFilename));
            if (badFile.exists()) {
                throw new Exception("Known bad operation. Cannot be completed: " + badFile);
            }
        }
        // Blocks until the poller returns the result for id.
        return bbExecutor.sendJobAndWait(id, op);
    }
}
