/*
 * Drives the shared server through its HTTP status endpoints, the monitor's queue-time averages, a
 * page request and the jobs that run on server threads, and also exercises the worker executor,
 * the subprocess wrapper and the log-level setter directly. setUp makes sure TestServer.start has
 * run. BB_DEBUG and BB_MAX_CACHE_MB are removed after each test, so a later test sees them unset
 * again. Work that happens on server threads is checked by polling with a sleep and a deadline.
 */
package core.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeromq.ZContext;

// Health statuses and queue times, a document URL without an extension, and the jobs that run by themselves:
// cache clean-up, idle connections, worker supervision, log levels.
class HealthCacheAndWorkerTest
{
    /**
     * TestServer.start returns at once when the servers already exist, so calling it from several
     * test classes still starts them only once.
     */
    @BeforeAll
    static void setUp() throws Exception
    {
        TestServer.start();
    }

    /**
     * Runs even when a test fails midway, so debug mode or a cache limit set by one test never
     * leaks into the next.
     */
    @AfterEach
    void clear()
    {
        ServerConfig.sSettings.remove("BB_DEBUG");
        ServerConfig.sSettings.remove("BB_MAX_CACHE_MB");
    }

    /**
     * Sends a GET to the server's own port and keeps only the HTTP status, dropping the body.
     */
    static int status(String path) throws Exception
    {
        return TestServer.get(TestServer.serverUrl(path)).statusCode();
    }

    @Test
    void forcedLifeAndHealthStatusesHoldUntilCleared() throws Exception
    {
        ServerConfig.sSettings.put("BB_DEBUG", "true");
        assertEquals(503, status("/blackbox/LifeCheck?forceLife=false"));
        assertEquals(200, status("/blackbox/LifeCheck?forceLife=true"));

        // The forced failure is set first and its reply is not checked; a passing self-check is
        // recorded afterwards, yet the endpoint still answers 516, so the forced state outranks
        // the self-check.
        status("/blackbox/HealthCheck?forceHealth=false");
        BlackBoxMonitor.sHealth.setHealthStatus(true, 200); // a passing self-check
        assertEquals(516, status("/blackbox/HealthCheck"));
        // clear=1 drops the forced state; a passing status is recorded again, and only then is 200
        // expected.
        status("/blackbox/HealthCheck?clear=1");
        BlackBoxMonitor.sHealth.setHealthStatus(true, 200);
        assertEquals(200, status("/blackbox/HealthCheck"));
    }

    @Test
    void queueTimeAveragesKeepTheirShare()
    {
        BlackBoxMonitor monitor = new BlackBoxMonitor();
        ServerJob.Result probe = new ServerJob.Result();
        probe.queueTime = 1000;
        monitor.onResult("probe", probe);
        // getQueueTimes is static, so the averages come from shared state rather than from this
        // monitor instance. With one sample of 1000, the first entry takes half of it (500), and
        // later entries take smaller shares: about 159.1 at index 1 and 5.7 at index 4, each
        // checked to within 1.0.
        double[] times = BlackBoxMonitor.getQueueTimes();
        assertEquals(500.0, times[0], 1.0);
        assertEquals(159.1, times[1], 1.0);
        assertEquals(5.7, times[4], 1.0);
    }

    @Test
    void pdfWithoutExtensionIsNotConverted() throws Exception
    {
        TestServer.DOCS.put("/document", TestServer.makePdf("No extension"));
        try (TestServer.Client client = new TestServer.Client()) {
            // Asks for page info by URL; the test passes when the reply has no err field, and
            // shows the whole message when it fails.
            JsonObject msg = client.request("{\"t\":\"pages\",\"uri\":\"" + TestServer.docUrl("/document") + "\"}", "pages");
            assertFalse(msg.has("err"), msg.toString());
        }
    }

    @Test
    void cacheCleanupDeletesOldestFirstAndKeepsYoungFiles() throws Exception
    {
        // The 1000 MB limit lies below the 2,000,000,000-byte file made below (about 1907 MiB), so
        // the clean-up has to delete something.
        ServerConfig.sSettings.put("BB_MAX_CACHE_MB", "1000");
        File old = new File(ServerConfig.getStaticDataPath(), "Fetched/old-big.pdf");
        File young = new File(ServerConfig.getStaticDataPath(), "Fetched/young.pdf");
        File thumb = new File(ServerConfig.getStaticDataPath(), "Thumbs/oldest.jpg"); // a protected folder
        old.getParentFile().mkdirs();
        thumb.getParentFile().mkdirs();
        thumb.createNewFile();
        // The thumbnail is set three hours back, older than anything else here, so an oldest-first
        // clean-up would reach it first if its folder were not spared.
        thumb.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3));
        try (RandomAccessFile sparse = new RandomAccessFile(old, "rw")) {
            // setLength makes the file report two billion bytes without writing them; on file
            // systems with sparse files this takes little real disk.
            sparse.setLength(2_000_000_000L);
        }
        // Two hours back: younger than the thumbnail but older than the young file, which keeps
        // its creation time.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
        young.createNewFile();

        // Waits up to two minutes, checking once a second, for the background clean-up to remove
        // the big file; the loop ends as soon as it is gone.
        long end = System.currentTimeMillis() + 120000;
        while (old.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
        }
        assertFalse(old.exists());
        // Once the big file is gone, the young file and the thumbnail must both still exist.
        assertTrue(young.exists());
        assertTrue(thumb.exists());
    }

    @Test
    void idleConnectionGetsAHeartbeat() throws Exception
    {
        try (TestServer.Client client = new TestServer.Client()) {
            // The config message sent on connect carries the connection id that the heartbeat must
            // repeat.
            String id = client.next("config", 10).getAsJsonObject("data").get("id").getAsString();
            // The heartbeat must be the next queued message and arrive within 40 seconds, flagged
            // hb and tagged with the same id.
            JsonObject hb = client.mMessages.poll(40, TimeUnit.SECONDS);
            assertTrue(hb.get("hb").getAsBoolean());
            assertEquals(id, hb.get("id").getAsString());
        }
    }

    @Test
    void crashedWorkerIsRestartedAndTheCrashIsNotRepeated() throws Exception
    {
        ServerConfig.sSettings.put("BB_DEBUG", "true");
        TestServer.DOCS.put("/crash_trigger_doc8pd9JLzNYX_IZ7EqbYtx8y.pdf", TestServer.makePdf("Crash"));
        TestServer.DOCS.put("/after.pdf", TestServer.makePdf("After the crash"));
        String crash = "{\"t\":\"docmod\",\"reqID\":\"c1\",\"uri\":\"" + TestServer.docUrl("/crash_trigger_doc8pd9JLzNYX_IZ7EqbYtx8y.pdf") + "\"}";
        try (TestServer.Client client = new TestServer.Client()) {
            // The first docmod of this document must come back as an error.
            assertTrue(client.request(crash, "docmod").has("err"));

            JsonObject after = null;
            long end = System.currentTimeMillis() + 60000;
            // The worker has to come back after the crash, so page requests for a second document
            // are retried for up to a minute until one returns without err.
            while (System.currentTimeMillis() < end && (after == null || after.has("err"))) {
                after = client.request("{\"t\":\"pages\",\"uri\":\"" + TestServer.docUrl("/after.pdf") + "\"}", "pages");
            }
            assertFalse(after.has("err"), after.toString());
            // A second docmod of the same document must fail with a message naming a known bad
            // operation, so the server remembers the crash.
            assertTrue(client.request(crash, "docmod").get("err").getAsString().contains("Known bad operation"));
        }
    }

    @Test
    void workerThatEndsBeforeItIsReadyIsStartedAgain(@TempDir Path bin) throws Exception
    {
        Path worker = bin.resolve("BlackBoxWorker");
        // On each run the script appends one line to a starts file next to itself and exits with
        // status 1, so the line count is the number of worker starts.
        Files.writeString(worker, "#!/bin/sh\necho started >> \"$(dirname \"$0\")/starts\"\nexit 1\n");
        worker.toFile().setExecutable(true);
        BlackBoxExecutor executor = new BlackBoxExecutor(new ZContext(), new CountDownLatch(1));
        // no worker process yet: a reset does nothing and a shutdown has nothing to wait for
        executor.reset();
        CountDownLatch down = new CountDownLatch(1);
        executor.shutdown(down);
        // A count of 0 means shutdown released the latch it was given.
        assertEquals(0, down.getCount());

        String binDir = ServerConfig.sSettings.get("BB_BIN_DIR");
        // The bin directory points at the temp folder holding the script, and the finally block
        // restores it, so later tests get their usual worker.
        ServerConfig.sSettings.put("BB_BIN_DIR", bin.toString());
        Thread runner = new Thread(executor);
        try {
            runner.start();
            long end = System.currentTimeMillis() + 30000;
            // Polls every half second, for up to 30 seconds, until the starts file exists and
            // holds at least two lines.
            while (System.currentTimeMillis() < end && (!Files.exists(bin.resolve("starts")) || Files.readAllLines(bin.resolve("starts")).size() < 2)) {
                Thread.sleep(500);
            }
        } finally {
            ServerConfig.sSettings.put("BB_BIN_DIR", binDir);
            runner.interrupt();
        }
        // Exactly two starts are expected: the early exit led to one restart within the wait.
        assertEquals(2, Files.readAllLines(bin.resolve("starts")).size());
    }

    @Test
    void childIgnoringTheTerminationRequestIsEndedAfterTheTimeout() throws Exception
    {
        // The shell ignores SIGTERM through trap '' TERM and then sleeps 60 seconds, so only a
        // harder stop ends it early.
        WatchedSubProcess child = new WatchedSubProcess(new String[] {"sh", "-c", "trap '' TERM; sleep 60"}, null, null, true);
        long start = System.currentTimeMillis();
        // false means the child did not finish within the timeout; the elapsed time must stay
        // under 10 seconds, far short of the 60-second sleep, so the child has to be ended after
        // the timeout.
        assertFalse(child.waitForWithTimeout(1));
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    void globalLevelDecidesWhatIsLogged() throws Exception
    {
        Logger logger = LogManager.getLogger("LevelTest");
        try {
            CustomLogLevels.configureGlobalLogLevel("basic");
            // With the level set to "basic" (lower case is accepted), BASIC is enabled but INFO is
            // not; with WARN, BASIC is off. So BASIC lies between INFO and WARN in severity.
            assertTrue(logger.isEnabled(CustomLogLevels.BASIC));
            assertFalse(logger.isInfoEnabled());
            CustomLogLevels.configureGlobalLogLevel("WARN");
            assertFalse(logger.isEnabled(CustomLogLevels.BASIC));
        } finally {
            // Restores the configured level even when an assertion fails, so the other tests keep
            // their normal logging.
            CustomLogLevels.configureGlobalLogLevel(ServerConfig.getLogLevel());
        }
    }
}
