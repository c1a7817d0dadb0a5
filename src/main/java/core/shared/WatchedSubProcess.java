/*
 * Starts an external command with optional extra environment variables and an optional working
 * directory, records its start time, and offers blocking, time-limited and forced ways to end it.
 * Through inheritIO the child shares this JVM's standard streams, so its output is not captured
 * here.
 */
package core.shared;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Wraps a subprocess and keeps some extra state.
public class WatchedSubProcess {
    private static final Logger sLogger = LogManager.getLogger("Subprocess");
    Process mSubProcess;
    long mStartTime;

    WatchedSubProcess(String[] command, Map<String, String> envp, File dir, boolean hideValues) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command);
        if (envp != null) {
            Map<String, String> env = pb.environment();
            env.putAll(envp);
        }

        if (dir != null) {
            pb.directory(dir);
        }

        if (!hideValues) {
            sLogger.info("Starting process: " + String.join(" ", command));
        }

        pb.inheritIO();
        mSubProcess = pb.start();
        mStartTime = new Date().getTime();
    }

    public int waitFor() throws Exception {
        return mSubProcess.waitFor();
    }

    /**
     * Waits up to timeout seconds, then asks the process to stop whether or not it has exited. It
     * waits up to timeout seconds more and forcibly kills the process if it is still alive. It
     * returns whether the process finished in the first wait, and the whole call can block for
     * about twice timeout.
     */
    public boolean waitForWithTimeout(int timeout) throws Exception {
        boolean res = mSubProcess.waitFor(timeout, TimeUnit.SECONDS);
        // try to destroy the process
        mSubProcess.destroy();
        // we still have to call waitFor; force the end if the polite request is not enough
        if (!mSubProcess.waitFor(timeout, TimeUnit.SECONDS)) {
            mSubProcess.destroyForcibly().waitFor();
        }
        return res;
    }

    public void terminate() throws Exception {
        mSubProcess.destroyForcibly();
    }
}
