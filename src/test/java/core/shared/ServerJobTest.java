/*
 * Runs ServerJob subclasses through the static registry s_active_jobs and watches what the
 * subscribers receive. TestJob's doWork waits on a latch the test releases, can pause itself on
 * its first run through pauseJob, and can throw after that pause. The tests then call onResult or
 * onError as a finished fetch would, and count how often doWork ran and how many answers each
 * subscriber got. Each test uses its own ids, because the registry is shared.
 */
package core.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

// The job registry and the life of a job: joining, pausing for a fetch, and its one final answer.
class ServerJobTest
{
    static class TestJob extends ServerJob
    {
        final String mType;
        /**
         * Released by the test; doWork waits on it for at most 10 seconds and then carries on
         * whether or not it was released.
         */
        final CountDownLatch mRelease = new CountDownLatch(1);
        /**
         * Counts doWork calls, which tells a test whether a job ran, was joined instead, or was
         * resumed.
         */
        final AtomicInteger mRuns = new AtomicInteger();
        boolean mPauseFirst = false;
        boolean mFailAfterPause = false;
        String mAuthKey = null;

        TestJob(String type, String id) { super(id); mType = type; }

        public String getType() { return mType; }
        public Result createResultObj() { return new Result(); }

        public void doWork() throws Exception
        {
            // incrementAndGet makes this true only on the first call, so a resumed job takes the
            // normal path below.
            if (mRuns.incrementAndGet() == 1 && mPauseFirst) {
                // After the pause the job returns without an answer, which stays open until the
                // fetch ends through onResult or onError.
                pauseJob(ServerConfig.getJobQueue());
                if (mFailAfterPause) {
                    throw new Exception("failed after the pause");
                }
                return;
            }
            mRelease.await(10, TimeUnit.SECONDS);
            // The auth key goes onto the job's result object; the auth test reads that object
            // back.
            m_result_obj.authKey = mAuthKey;
        }
    }

    static WaitingJobSubscriber.WaitingResult next(WaitingJobSubscriber sub) throws Exception
    {
        return sub.waitForSomething();
    }

    @Test
    void secondSubscriberJoinsTheRunningJobOfTheSameTypeAndId() throws Exception
    {
        TestJob first = new TestJob("annots", "doc/annots.xfdf");
        TestJob second = new TestJob("annots", "doc/annots.xfdf");
        TestJob otherType = new TestJob("cAnnots", "doc/annots.xfdf");
        WaitingJobSubscriber a = new WaitingJobSubscriber(), b = new WaitingJobSubscriber(), c = new WaitingJobSubscriber();
        // first and second share type and id, so second subscribes to the running first job;
        // otherType keeps the id but not the type.
        ServerJob.s_active_jobs.addJobAndSubscribe(first.getID(), first, a);
        ServerJob.s_active_jobs.addJobAndSubscribe(second.getID(), second, b);
        ServerJob.s_active_jobs.addJobAndSubscribe(otherType.getID(), otherType, c);
        // second is never released, so its run count of 0 shows that it never ran, and its
        // subscriber was answered by first.
        first.mRelease.countDown();
        otherType.mRelease.countDown();

        WaitingJobSubscriber.WaitingResult ra = next(a), rb = next(b), rc = next(c);
        assertSame(ra.mResult, rb.mResult);
        assertEquals("annots", rb.mType);
        assertEquals("cAnnots", rc.mType);
        assertEquals(0, second.mRuns.get());
        assertNull(ra.mError);
        // The pause gives any late second answer time to arrive before the count; each subscriber
        // must hold exactly one.
        Thread.sleep(200);
        assertEquals(1, a.mResults.size());
        assertEquals(1, b.mResults.size());
    }

    @Test
    void pausedJobResumesOnCompleteAndFailsOnFetchError() throws Exception
    {
        TestJob job = new TestJob("pages", "doc/pageinfo.json");
        job.mPauseFirst = true;
        job.mRelease.countDown();
        WaitingJobSubscriber sub = new WaitingJobSubscriber();
        ServerJob.s_active_jobs.addJobAndSubscribe(job.getID(), job, sub);
        // The first run pauses, so after 300 ms no answer has been given.
        Thread.sleep(300);
        assertTrue(sub.mResults.isEmpty());
        // A complete result resumes the job: doWork runs a second time (mRuns is 2) and the
        // subscriber gets an answer without an error.
        job.onResult("complete", null);
        WaitingJobSubscriber.WaitingResult result = next(sub);
        assertNull(result.mError);
        assertEquals(2, job.mRuns.get());

        TestJob failing = new TestJob("pages", "doc2/pageinfo.json");
        failing.mPauseFirst = true;
        WaitingJobSubscriber sub2 = new WaitingJobSubscriber();
        ServerJob.s_active_jobs.addJobAndSubscribe(failing.getID(), failing, sub2);
        Thread.sleep(300);
        // A failed fetch answers with its message as the error, still paired with a Result object,
        // and doWork is not run again (mRuns stays 1).
        failing.onError("complete", "unable to complete fetch of x", new Object());
        WaitingJobSubscriber.WaitingResult error = next(sub2);
        assertEquals("unable to complete fetch of x", error.mError);
        assertTrue(error.mResult instanceof ServerJob.Result);
        assertEquals(1, failing.mRuns.get());

        // a job that fails after pausing has ended: the fetch's end neither resumes nor answers it again
        TestJob broken = new TestJob("pages", "doc3/pageinfo.json");
        broken.mPauseFirst = true;
        broken.mFailAfterPause = true;
        broken.mRelease.countDown();
        WaitingJobSubscriber sub3 = new WaitingJobSubscriber();
        ServerJob.s_active_jobs.addJobAndSubscribe(broken.getID(), broken, sub3);
        assertEquals("failed after the pause", next(sub3).mError);
        // This complete arrives after the job has already answered; the run count and the answer
        // count both stay at 1.
        broken.onResult("complete", null);
        Thread.sleep(300);
        assertEquals(1, broken.mRuns.get());
        assertEquals(1, sub3.mResults.size());
    }

    @Test
    void resultWithAuthKeyGoesThroughOnResultWithAuth() throws Exception
    {
        AtomicInteger withAuth = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        JobSubscriber sub = new JobSubscriber() {
            public void onResult(String type, Object result) { done.countDown(); }
            // Only this callback counts; any of the three releases the latch, so the test fails on
            // the count rather than by hanging.
            public void onResultWithAuth(String type, String auth, Object result) { withAuth.incrementAndGet(); done.countDown(); }
            public void onError(String type, Object error, Object result) { done.countDown(); }
        };
        TestJob job = new TestJob("pdf", "doc/x.pdf");
        job.mAuthKey = "key1";
        job.mRelease.countDown();
        ServerJob.s_active_jobs.addJobAndSubscribe(job.getID(), job, sub);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, withAuth.get());
        // The subscriber receives the key, but the JSON form of the result must not contain it.
        assertFalse(Util.objectToJson(job.m_result_obj).contains("key1"));
    }
}
