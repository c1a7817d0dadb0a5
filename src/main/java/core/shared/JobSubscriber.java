package core.shared;

// Receives the outcome of a job (or of a document fetch) it subscribed to.
public interface JobSubscriber
{
    void onResult(String type, Object result);
    void onResultWithAuth(String type, String auth, Object result);
    void onError(String type, Object error, Object result);
}
