/*
 * Collects job callbacks into a list that only grows, and lets a consumer thread block until the
 * next unread one arrives. Success and error callbacks all go through the synchronized SetValues,
 * which appends and wakes waiters. waitForSomething hands results out in arrival order using a
 * read index and never removes them, and onResultWithAuth drops its auth argument.
 */
package core.shared;

import java.util.ArrayList;

public class WaitingJobSubscriber implements JobSubscriber {
  public static class WaitingResult {
    public final String mType;
    public final Object mResult;
    public final Object mError;

    WaitingResult(String type, Object error, Object result) {
      mType = type;
      mResult = result;
      mError = error;
    }
  }

  ArrayList<WaitingResult> mResults = new ArrayList<>();
  int mResultIndex = 0;

  @Override
  public void onResult(String type, Object result) {
    SetValues(type, null, result);
  }

  @Override
  public void onResultWithAuth(String type, String auth, Object result) {
    SetValues(type, null, result);
  }

  @Override
  public void onError(String type, Object error, Object result) {
    SetValues(type, error, result);
  }

  public synchronized WaitingResult waitForSomething() throws InterruptedException {
    // A loop rather than a single wait guards against spurious wakeups and against another
    // consumer taking the entry first.
    while (mResultIndex >= mResults.size()) {
      wait();
    }
    WaitingResult ret = mResults.get(mResultIndex);
    mResultIndex++;
    return ret;
  }

  private synchronized void SetValues(String type, Object error, Object result) {
    WaitingResult resultObj = new WaitingResult(type, error, result);
    mResults.add(resultObj);
    notifyAll();
  }
}
