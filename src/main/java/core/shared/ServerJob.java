package core.shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A job run on the job queue for its subscribers. A job whose document is still being fetched pauses,
 * and goes back on its queue when the fetch reports "complete".
 */
public abstract class ServerJob implements JobSubscriber, Runnable
{
    private static final Logger sLogger = LogManager.getLogger("ServerJob");

    public static final Registry s_active_jobs = new Registry();

    // the active jobs, keyed on their type and id
    public static class Registry
    {
        private final HashMap<String, ServerJob> m_jobs = new HashMap<>();

        // joins the active job of the same type and id, or queues the given one
        public void addJobAndSubscribe(String id, ServerJob job, JobSubscriber subscriber)
        {
            String key = job.getType() + ":" + id;
            // Adding to the map and the removal in finish both hold this same lock. A new
            // subscriber therefore either joins before the job copies its subscribers, or finds no
            // entry and starts a new job.
            synchronized (this) {
                ServerJob active = m_jobs.get(key);
                if (active != null) {
                    if (subscriber != null) {
                        active.m_subscribers.add(subscriber);
                    }
                    return;
                }
                job.m_key = key;
                m_jobs.put(key, job);
                if (subscriber != null) {
                    job.m_subscribers.add(subscriber);
                }
            }
            // The result object must exist before submit, because finish may run at once when the
            // queue rejects the job.
            job.m_result_obj = job.createResultObj();
            job.submit(ServerConfig.getJobQueue());
        }

        public void addJob(ServerJob job)
        {
            addJobAndSubscribe(job.getID(), job, null);
        }
    }

    // what a job hands its subscribers
    public static class Result
    {
        transient String authKey = null;
        transient long queueTime = 0;
        transient long runTime = 0;

        public String getURL() { return null; }
    }

    private final String m_id;
    private String m_key;
    private final Set<JobSubscriber> m_subscribers = ConcurrentHashMap.newKeySet();
    protected Result m_result_obj = null;

    private ThreadPoolExecutor m_queue = null;
    private long m_enqueue_time = 0;
    private long m_queue_time = 0;
    private long m_run_time = 0;
    private boolean m_running = false;
    private boolean m_paused = false;
    private boolean m_fetch_done = false;
    private String m_fetch_error = null;

    protected ServerJob(String id)
    {
        m_id = id;
    }

    public String getID() { return m_id; }

    public abstract String getType();
    public abstract Result createResultObj();
    public abstract void doWork() throws Exception;

    Set<JobSubscriber> getSubscribers() { return m_subscribers; }

    // called from doWork while the document is fetched: nothing is sent when doWork returns
    void pauseJob(ThreadPoolExecutor queue)
    {
        synchronized (this) {
            m_paused = true;
            m_queue = queue;
        }
    }

    private void submit(ThreadPoolExecutor queue)
    {
        m_queue = queue;
        m_enqueue_time = System.currentTimeMillis();
        try {
            queue.execute(this);
        } catch (RejectedExecutionException e) {
            finish("job queue closed");
        }
    }

    @Override
    public void run()
    {
        long start = System.currentTimeMillis();
        // Queue and run times add up over every pass, including passes after a resume.
        m_queue_time += start - m_enqueue_time;
        synchronized (this) {
            m_running = true;
            m_paused = false;
        }

        String error = null;
        try {
            doWork();
        } catch (Throwable e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            sLogger.warn("Job " + getType() + " failed: " + error);
        }
        m_run_time += System.currentTimeMillis() - start;

        boolean paused, fetch_done;
        synchronized (this) {
            m_running = false;
            // A pause counts only when doWork returns without error.
            paused = m_paused && error == null;
            m_paused = paused; // a job that failed after pausing has ended: the fetch's end is ignored
            fetch_done = m_fetch_done;
        }
        if (!paused) {
            finish(error);
        } else if (fetch_done) {
            resume();
        }
    }

    // the fetch this job waits for has ended
    private void fetchDone(String error)
    {
        synchronized (this) {
            // A fetch ending after the job has finished is ignored, so finish never runs twice for
            // one pause.
            if (!m_paused) {
                return; // the job has already ended
            }
            m_fetch_done = true;
            m_fetch_error = error;
            if (m_running) {
                return; // run() resumes once doWork has returned
            }
        }
        resume();
    }

    private void resume()
    {
        String error;
        synchronized (this) {
            m_paused = false;
            m_fetch_done = false;
            error = m_fetch_error;
            m_fetch_error = null;
        }
        if (error != null) {
            finish(error);
        } else {
            // The job goes back on the queue recorded by pauseJob.
            submit(m_queue);
        }
    }

    // sends the one final answer to every subscriber and leaves the registry
    private void finish(String error)
    {
        List<JobSubscriber> subscribers;
        synchronized (s_active_jobs) {
            // Only this job's own entry is removed. A newer job under the same key stays.
            s_active_jobs.m_jobs.remove(m_key, this);
            subscribers = new ArrayList<>(m_subscribers);
        }

        Result result = m_result_obj;
        result.queueTime = m_queue_time;
        result.runTime = m_run_time;
        String type = getType();
        for (JobSubscriber sub : subscribers) {
            // A subscriber that throws does not stop the others from getting the result.
            try {
                if (error != null) {
                    sub.onError(type, error, result);
                } else if (result.authKey != null) {
                    sub.onResultWithAuth(type, result.authKey, result);
                } else {
                    sub.onResult(type, result);
                }
            } catch (Exception e) {
                sLogger.error("Failed to send the result of " + type, e);
            }
        }
    }

    // DocManagement reports the end of the fetch the job paused for
    @Override
    public void onResult(String type, Object result)
    {
        fetchDone(null);
    }

    @Override
    public void onResultWithAuth(String type, String auth, Object result)
    {
        fetchDone(null);
    }

    @Override
    public void onError(String type, Object error, Object result)
    {
        fetchDone(error.toString());
    }
}
