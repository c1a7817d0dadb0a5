package core.shared;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Monitor that periodically sends queue probe jobs through job subscription and tracks the queue times,
 * error rates and overall health of the server using timers from the ServerConfig.
 */


public class BlackBoxMonitor implements JobSubscriber {

    // Constants used by the EMA decay function.
    static int sProbeRate = 500; // how often to send out a new probe
    static int sStatusRate = 30000; // how often to write the status to the log
    // Cache key used for the health check sample file.

    static String CACHE_NAME_SAMPLEFILE = "pdftron_tester_239cnmia1odmwi9c9mcasocj902dnau2";

    /**
     * The first half-life equals sProbeRate, so sEmaAlpha[0] is exactly 0.5. printQueueStatus
     * reads five entries, so this array needs at least five.
     */
    static final double[] sHalfLives = {
            sProbeRate, 2000.0, 5000.0, 30000.0, 60000.0
    };
    static double[] sEmaAlpha; // The actual decay rate applied to the queue periodically
    /**
     * Averages below this threshold are reported as 0.0 by getPerfInfo.
     */
    static final double sBasicallyZero = 0.0000125;

    private static final Logger sLogger = LogManager.getLogger("Monitor");

    /**
     * This must run before the first queue update, because updateQueueTime reads sEmaAlpha, which
     * is only assigned here.
     */
    public synchronized static void initialize() {
        // Set the alpha values so the exponential decay halves within the given half life.
        sEmaAlpha = new double[sHalfLives.length];
        for (int i = 0; i < sHalfLives.length; i++) {
            // This is double division, since sHalfLives holds doubles. For a 2000 ms half-life,
            // alpha = 0.5^(500/2000) ≈ 0.841, so an old value keeps half its weight after four 500
            // ms probes.
            sEmaAlpha[i] = Math.pow(0.5, sProbeRate / sHalfLives[i]); // the 0.5 factor is the half life
        }
    }


    // Place to store the last measured durations of an op time
    static Map<String, String> taskDurations = new HashMap<String, String>();
    //Health hearbeat monitor
    public static Health sHealth = new Health();
    //latch to help clean up shutdown
    private static CountDownLatch healthTimeoutShutdown;

    static public class Health{
        AtomicBoolean status = new AtomicBoolean(true);
        /**
         * This is in seconds. Starting at 0 means the watchdog fails health after its first minute
         * unless a report arrives before then.
         */
        long lastTrigger = 0l;
        Thread healthTimeout;
        int lastStatus = 500;
        Boolean forcedStatus = true;
        Boolean ignoreChecks = false;

        public Health(){
            healthTimeout = new Thread(new Runnable() {
                @Override
                public void run() {
                    //If we are interrupted, meaning the daemon was cleared, countdown and return
                    healthTimeoutShutdown = new CountDownLatch(1);
                    while (true) {
                        try {
                            //Sleep for 1 minute
                            Thread.sleep(TimeUnit.MINUTES.toMillis(1));
                            //Check the last hearbeat time
                            long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                            // The check runs once a minute against a two-minute window, so a
                            // silent reporter is caught 2 to 3 minutes after its last report.
                            // setHealthStatus refreshes lastTrigger, so the next timeout can fire
                            // at the earliest two minutes later.
                            if (lastTrigger + TimeUnit.MINUTES.toSeconds(2) < currentTime) {
                                sLogger.error("Health timeout detected, failing!");
                                setHealthStatus(false,500);
                            }
                        }catch (Exception ex) {
                            // Any exception, not only an interrupt, ends the watchdog thread and
                            // releases the shutdown latch.
                            sLogger.info("Health timer interrupted:"+ex.getMessage());
                            healthTimeoutShutdown.countDown();
                            return;
                        }
                    }
                }
            });

            // sHealth is static, so this thread starts when the class is first initialised.
            healthTimeout.start();
        }

        /**
         * The health check report, will internally reset the health timer.
         * @param healthVal
         * @param healthStatus
         */
        public void setHealthStatus(boolean healthVal, int healthStatus) {
            //on bad health, print the status
            if(!healthVal){
                printQueueStatus();
                printSystemInfo();
            }

            // Every report counts as a heartbeat, failures included.
            lastTrigger = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            // While forced, the passed values are ignored. Health is then 200 or 516, depending
            // only on forcedStatus.
            if (ignoreChecks){
                if (forcedStatus){
                    lastStatus = 200;
                }else{
                    lastStatus = 516;
                }
                status.getAndSet(forcedStatus);
            }else{
                lastStatus = healthStatus;
                status.getAndSet(healthVal);
            }
        }

        /**
         * The forced status stays in effect until clearStatuses resets ignoreChecks.
         */
        public void setForcedStatus(boolean forced){
            forcedStatus = forced;
            ignoreChecks = true;
        }

        public boolean getHealthStatus(){
            return status.get();
        }

        public int getLastStatus(){ return  lastStatus;}

        public void interrupt(){
            healthTimeout.interrupt();
        }
    }

    // This class contains snapshot of the performance info
    static class PerfInfo {
        /**
         * Both arrays are indexed in parallel with sHalfLives.
         */
        double[] queueTime;
        double[] errorRate;
        SysInfo systemInfo;

        PerfInfo() {
            queueTime = new double[sHalfLives.length];
            errorRate = new double[sHalfLives.length];
            systemInfo = new SysInfo();
        }
    }
    /**
     * Exception used to pass the HTTP code and status message when a self-check fails.
     */
    static class HealthException extends Exception {
        String message = "";
        Integer responseCode;

        public HealthException(int responseCode, String message) {
            this.message = message;
            this.responseCode = responseCode;
        }
        public Integer lastResponse() {
            return responseCode;
        }
        public String messageToString() { return message;}
        public String responseCodeToString() {
            return "Health check failure detected: status " + responseCode.toString();
        }
        @Override
        public String toString() {
            return responseCodeToString() + "\n" + messageToString();
        }

    }

    /**
     * Task that runs on the schedule and queries the webserver periodically
     */
    static class GetPDFHealthTask implements Runnable {
        /**
         * The paths are resolved once, when the class initialises, from the static data path at
         * that time.
         */
        static final List<Path> cachePaths = List.of(
                Paths.get(ServerConfig.getStaticDataPath() + "/Fetched/" + CACHE_NAME_SAMPLEFILE + ".pdf"),
                Paths.get(ServerConfig.getStaticDataPath() + "/Download/Fetched/" + CACHE_NAME_SAMPLEFILE + ".pdf" + "/" + CACHE_NAME_SAMPLEFILE + ".pdf"),
                Paths.get(ServerConfig.getStaticDataPath() + "/Image/Fetched/" + CACHE_NAME_SAMPLEFILE + ".pdf_dir" + "/pageimg0_320.jpg"));

        @Override
        public void run() {
            try {
                // Ensure we artifically fail if we get queue overflows.
                if (sQueueTime[0] > 10000.0 && sQueueTime[1] > 10000.0) {
                    // This needs both the shortest and the 2 s average above 10000 ms, so one slow
                    // probe is not enough. A single 40000 ms sample lifts [0] to 20000 but [1]
                    // only to about 6360.
                    throw new HealthException(503, "Queue overload detected:[ " + sQueueTime[0] + " " + sQueueTime[1]);
                }

                sLogger.info("Running health check...");

                //Ensure that the RUN HEALTH does not use the cache! Clear out any existing cache files
                for (Path p : cachePaths) {
                    if (Files.exists(p)) {
                        try {
                            // A failed delete is only logged, and the check still goes ahead.
                            Files.delete(p);
                        } catch (Exception e) {
                            sLogger.warn("Failed to delete file during health check: " + p);
                        }
                    }
                }

                int runningPort = ServerConfig.getHttpPort();
                String localUrl = ServerConfig.getLocalHost();
                StringBuilder str = new StringBuilder();
                // The server requests its own test sample through itself, so fetch and conversion
                // are both exercised.
                str.append("http://"+localUrl+":" + runningPort + "/blackbox/GetPDF");
                str.append("?uri=http://"+localUrl+":" + runningPort + "/test/sample.pdf");
                str.append("&cacheKey=" + CACHE_NAME_SAMPLEFILE);
                URL url = new URL(str.toString());
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setDoOutput(true);
                // This call performs the request. Connection failures throw and are reported as
                // 500 below.
                int response = con.getResponseCode();

                // Any status other than 200 is a failure, and that status becomes the recorded
                // health code.
                if (response != 200) {
                    // Error responses carry their body in the error stream
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : con.getInputStream()));
                    String inputLine;
                    StringBuffer content = new StringBuffer();
                    while ((inputLine = in.readLine()) != null) {
                        content.append(inputLine);
                    }
                    in.close();
                    con.disconnect();
                    throw new HealthException(response, content.toString());
                }
                con.disconnect();

                // A success also resets the watchdog timer.
                sHealth.setHealthStatus(true,200);
            } catch (HealthException ex) {
                sHealth.setHealthStatus(false,ex.lastResponse());
                sLogger.warn(ex.toString());
            } catch (Exception ex) {
                sHealth.setHealthStatus(false,500);
                sLogger.warn(ex.toString());
            }
        }
    }

    /**
     * The async task that runs on an interval.
     */
    static class TimedProbeTask implements Runnable {
        final BlackBoxMonitor mParent;

        TimedProbeTask(BlackBoxMonitor parent) {
            mParent = parent;
        }

        @Override
        public void run() {
            // The result is null while a prior probe is outstanding, so at most one probe is in
            // flight.
            BlackBoxServerJobs.QueueProbeJob qpj = mParent.CreateQueueProbeJob();
            if (qpj != null) {
                // The monitor subscribes itself, so completion arrives through onResult or
                // onError.
                ServerJob.s_active_jobs.addJobAndSubscribe(qpj.getID(), qpj, mParent);
            }
        }
    }
    /*
     * System info for monitoring and simple metrics
     */
    public  static class SysInfo {
        // Get the server memory status
        public Map<String,Long> memoryData;

        // Get the space left on the disk
        public Map<String,Long> diskData;

        //jvm heap size in MB
        public long heapSize;

        //jvm heap max in MB
        public long heapMaxSize;

        //The server id
        public String server_id;

        //Retrieve OS Information
        public String os_info;

        // Size of the main job queue
        public long main_queue_length;

        // Size of the convert queue
        public long convert_queue_length;

        // Size of the fetch queue
        public long fetch_queue_length;

        //cpu load as a %
        public double cpu_load;

        public SysInfo() {
            memoryData = Util.getMemoryStatus();
            diskData = Util.getDiskStatus();
            heapSize = Runtime.getRuntime().totalMemory() / 1024 / 1024;
            heapMaxSize = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            server_id = ServerConfig.getServerID();
            os_info = System.getProperty("os.name");
            main_queue_length = ServerConfig.getQueueSize(ServerConfig.getJobQueue());
            convert_queue_length = ServerConfig.getQueueSize(ServerConfig.getConvQueue());
            fetch_queue_length = ServerConfig.getQueueSize(ServerConfig.getFetchQueue());
            cpu_load = Util.getCpuLoad()*100;
        }
    }


    private static void printSystemInfo(){
        SysInfo info = new SysInfo();
        sLogger.info(String.format("STATUS - Free [%dMB] Total [%dMB] CPU [%f%%]",
                info.memoryData.get("available"), info.memoryData.get("total"), info.cpu_load));
        sLogger.info(String.format("DISK - Free [%dGB] Total [%dGB]",
                info.diskData.get("free"), info.diskData.get("total")));
        sLogger.info(String.format("JAVA MEMORY - Used [%dMB] Max [%dMB]",
                info.heapSize, info.heapMaxSize));
        sLogger.info(String.format("QUEUE SIZES - Convert [%d] Fetch [%d] Main [%d]",
                info.convert_queue_length, info.fetch_queue_length, info.main_queue_length));
    }

    /**
     * The async task that runs on an interval.
     */
    static class TimedStatusTask implements Runnable {
        @Override
        public void run() {
            printSystemInfo();
        }
    }

    // Access this object's perf monitored properties
    long mProbeCount = 0; // identifier for the queue probe looks like probe5 for example
    /**
     * A non-null value means a probe is in flight, and the value is its send time.
     */
    Date lastProbeStart = null;
    Boolean mForcedStatus = null;

    static double[] sQueueTime;
    static double[] sErrorRate;

    Boolean mForcedLifeStatus = null;
    Integer mForcedQueueValue = null;
    /**
     * Create a new monitor object.
     */
    BlackBoxMonitor() {
        // Create the exponential moving average of the queue times
        sQueueTime = new double[sHalfLives.length];
        sErrorRate = new double[sHalfLives.length];
        for (int i = 0; i < sQueueTime.length; i++) {
            sQueueTime[i] = 0.0;
            sErrorRate[i] = 0.0;
        }


        // Each monitor constructed adds another set of repeated tasks. Construction also zeroes
        // the shared static averages.
        createTimedProbe();
    }

    /**
     * Copy out these values. Make sure to synchronize accessing the queue times and other performance metrics.
     */
    public synchronized PerfInfo getPerfInfo() {
        PerfInfo pi = new PerfInfo();
        for (int i = 0; i < sQueueTime.length; i++) {
            pi.queueTime[i] = (sQueueTime[i] < sBasicallyZero) ? 0.0 : sQueueTime[i];
            pi.errorRate[i] = (sErrorRate[i] < sBasicallyZero) ? 0.0 : sErrorRate[i];
        }

        return pi;
    }

    /**
     * Get a new queue probe that has the correct JobID for fetching
     *
     * @return the new probe job, or null if a prior probe is still outstanding
     */
    synchronized BlackBoxServerJobs.QueueProbeJob CreateQueueProbeJob() {
        // If we are scheduled and we have not been given a return result from the prev try to update queue time,
        // add the elapsed time.
        if (lastProbeStart != null) {
            // Save time was not set to null in case we get a late notice.
            Date saved_date = lastProbeStart;
            // Each tick while a probe is pending feeds the growing elapsed time as a sample. A
            // probe stuck for 3 s pushes in 500, 1000, ... 3000 ms, so the averages rise before it
            // returns.
            long elapsed = new Date().getTime() - lastProbeStart.getTime();
            if (ServerConfig.inDebugMode()){
                sLogger.info("Prior probe still outstanding, updating with elapsed time: " + elapsed);
            }
            // A pending probe is not counted as an error. updateQueueTime clears lastProbeStart,
            // which is why it is restored below.
            updateQueueTime(elapsed, 0.0);
            lastProbeStart = saved_date; // reset the last date in case we have a different status update before time out
            return null;
        }

        lastProbeStart = new Date();
        if (ServerConfig.inDebugMode()){
            sLogger.info("Sending out new queue probe: " + lastProbeStart);
        }
        return new BlackBoxServerJobs.QueueProbeJob(nextJobID());
    }


    /**
     * IDs run probe1, probe2, ... and are never reused within one monitor.
     */
    synchronized String nextJobID() {
        ++mProbeCount;
        return "probe" + mProbeCount;
    }

    /**
     * The caller can await the returned latch, which drops to zero when the watchdog thread exits.
     */
    synchronized CountDownLatch terminate(){
        sHealth.interrupt();
        return healthTimeoutShutdown;
    }

    private void createTimedProbe() {
        // The code that actually wakes up periodically to queue a probe task.
        TimedProbeTask tpt = new TimedProbeTask(this);
        // New probes are sent every 500 ms, and the same rate is built into sEmaAlpha.
        ServerConfig.addRepeatedTask(tpt, sProbeRate);

        GetPDFHealthTask gpt = new GetPDFHealthTask();
        // The 15 s self-check keeps the two-minute watchdog refreshed while checks complete.
        ServerConfig.addRepeatedTask(gpt, 15000l);

        TimedStatusTask spt = new TimedStatusTask();
        if (ServerConfig.inDebugMode()){
            ServerConfig.addRepeatedTask(spt, 5000l);
        }else{
            ServerConfig.addRepeatedTask(spt, sStatusRate);
        }
    }

    /**
     * Clearing lastProbeStart lets the next tick send a fresh probe. With alpha 0.5, old 100 and
     * sample 300, the result is 200.
     */
    private synchronized void updateQueueTime(double newTime, double error) {
        // Reset the last start queue time
        lastProbeStart = null;

        //DEBUG QUEUE VALUES
        for (int i = 0; i < sQueueTime.length; i++) {
            // A forced value overwrites every queue average, and the error rates are left
            // unchanged.
            if(mForcedQueueValue != null){
                sQueueTime[i] = mForcedQueueValue;
            }else{
                sQueueTime[i] = sQueueTime[i] * sEmaAlpha[i] + (1.0 - sEmaAlpha[i]) * newTime;
                sErrorRate[i] = sErrorRate[i] * sEmaAlpha[i] + (1.0 - sEmaAlpha[i]) * error;
            }
        }

        // print the current queue status times
         if (ServerConfig.inDebugMode()) {
            printQueueStatus();
         }
    }

    /**
     * Print queue status to log.
     */
    public static void printQueueStatus() {
        sLogger.info(String.format("queue-status - %f %f %f %f %f",
                sQueueTime[0], sQueueTime[1],
                sQueueTime[2], sQueueTime[3],
                sQueueTime[4]));
    }

    /**
     * This returns the shared array itself, so callers see later updates and any writes they make.
     */
    public static double [] getQueueTimes(){
        return sQueueTime;
    }

    // Determine the current status:
    public boolean isHealthy() {
        return sHealth.getHealthStatus();
    }

    // Determine the last known status:
    public int lastHealthStatus(){
        return sHealth.getLastStatus();
    }

    public boolean isAlive() {
        // Provide an interface to allow a monitor to forcefully chance the life status
        if (mForcedLifeStatus != null) return mForcedLifeStatus;
        return sHealth.getHealthStatus();
    }

    public void setForcedHealthStatus(Boolean forcedStatus){
        sHealth.setForcedStatus(forcedStatus);
    }

    public void setForcedQueueValues(int val){
        mForcedQueueValue = val;
    }

    public void setForcedLifeStatus(Boolean forced_status) {
        mForcedLifeStatus = forced_status;
    }

    /**
     * Queue averages already overwritten by a forced value are not restored. They decay back from
     * that value through later samples.
     */
    public void clearStatuses() {
        mForcedLifeStatus = null;
        mForcedStatus = null;
        mForcedQueueValue = null;
        sHealth.ignoreChecks = false;
    }

    @Override
    public void onResultWithAuth(String type, String auth, Object probeResult) {
        // For now ignore the auth and just process the result as normal
        onResult(type, probeResult);
    }

    @Override
    public void onResult(String type, Object probeResult) {
        // probeResult must be a ServerJob.Result, or this cast throws.
        ServerJob.Result result = (ServerJob.Result) probeResult;

        // One sample is the queue wait plus the run time.
        updateQueueTime(result.queueTime + result.runTime, 0.0);
    }

    @Override
    public void onError(String type, Object error, Object probeResult) {
        System.err.println("Error running queue probe job: " + error.toString());
        ServerJob.Result result = (ServerJob.Result) probeResult;
        // An error counts as 1.0, so each sErrorRate tracks the share of failed probes over its
        // half-life.
        updateQueueTime(result.queueTime + result.runTime, 1.0);
    }
}
