/*
 * Completes per-job futures from a ZeroMQ result feed and fails jobs whose heartbeats go quiet. A
 * caller registers an id with subscribeToJob, then blocks in waitForResult, which removes both map
 * entries once the future settles. call() runs on its own thread and reads two SUB sockets. It
 * completes futures normally, or with JobErrorException when the result text starts with "error".
 * It also fails subscribed jobs whose last heartbeat is older than HEARTBEAT_INTERVAL, and resets
 * the worker when its own heartbeat stops.
 */
package core.shared;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

class BlackBoxPoller implements Callable<Boolean>
{
    private static final Logger sLogger = LogManager.getLogger("Poller");
    private final Map<String, CompletableFuture<String>> resultFutures = new ConcurrentHashMap<>();
    private final Map<String, Long> heartbeats = new ConcurrentHashMap<>();
    private static final long MAX_FAILURE_EVENTS = 200;

    private volatile boolean terminated = false;

    private ZContext context;
    private CountDownLatch pollerStarted;

    public BlackBoxPoller(ZContext context, CountDownLatch pollerStarted)
    {
        this.context = context;
        this.pollerStarted = pollerStarted;
    }

    public void subscribeToJob(String id) throws Exception
    {
        CompletableFuture<String> future = new CompletableFuture<>();
        resultFutures.put(id, future);
        heartbeats.put(id, System.currentTimeMillis());
    }

    /**
     * subscribeToJob must have run for this id first, because get(id) on the map is otherwise
     * null.
     */
    public String waitForResult(String id) throws Exception
    {
        String result;
        try {
            // This blocks until call() settles the future; an exceptional completion arrives as an
            // ExecutionException wrapping JobErrorException or HeartbeatException.
            result = resultFutures.get(id).get(); // The actual wait
        } finally {
            // a job that ended with an error leaves nothing behind either
            resultFutures.remove(id);
            heartbeats.remove(id);
        }
        sLogger.debug("endop - " + id + " - " + result);

        return result;
    }

    @Override
    public Boolean call() throws Exception
    {
        // Record when the previous heartbeat occurred, we will assume false positives at first
        long failureCount = 0;
        // Starting the worker clock at now gives the worker one full interval before the first
        // reset can fire.
        long workerHeartbeat = System.currentTimeMillis();
        ZMQ.Socket heartbeatSocket = context.createSocket(SocketType.SUB);
        ZMQ.Socket resultSocket = context.createSocket(SocketType.SUB);
        resultSocket.connect(BlackBoxClient.WORKER_RESULT_ADDR);
        heartbeatSocket.connect(BlackBoxClient.WORKER_HEARTBEAT_ADDR);
        resultSocket.subscribe("");
        heartbeatSocket.subscribe("");

        // Registration order fixes the poll indices: results are index 0 and heartbeats index 1,
        // matching pollin(0) and pollin(1) below.
        ZMQ.Poller poller = context.createPoller(3);
        poller.register(resultSocket, ZMQ.Poller.POLLIN);
        poller.register(heartbeatSocket, ZMQ.Poller.POLLIN);

        sLogger.log(CustomLogLevels.BASIC, "Client poller running...");
        // This releases whoever waits on pollerStarted, and only after both sockets are connected
        // and subscribed.
        pollerStarted.countDown();

        while(true)
        {
            String id;
            // The wait is at most 5000 ms, so the timeout checks below still run with no traffic
            // and terminate() is seen within about five seconds.
            poller.poll(5000);

            if( terminated )
            {
                break;
            }

            if( poller.pollin(0))
            {
                /*
                  Check for the results socket
                 */
                id = resultSocket.recvStr();

                // A result is a two-frame message of id then text; a lone id frame is read and
                // dropped.
                if( resultSocket.hasReceiveMore() )
                {
                    String result = resultSocket.recvStr();

                    // Results for ids never subscribed, or already removed by waitForResult, are
                    // ignored.
                    if (resultFutures.containsKey(id) )
                    {
                        if( result.startsWith( "error" ) )
                        {
                            resultFutures.get(id).completeExceptionally(new JobErrorException(id, result ));
                        }
                        else
                        {
                            resultFutures.get(id).complete(result);
                        }
                    }
                }
            }

            long timeNow = System.currentTimeMillis();
            if( poller.pollin(1))
            {
                /*
                    Manage Heartbeats
                 */

                // Receive the heartbeat
                id = heartbeatSocket.recvStr();

                // Only subscribed ids are refreshed, so stray heartbeat ids never add entries to
                // the map.
                if(heartbeats.containsKey(id))
                {
                    // Update last reception time
                    heartbeats.put(id, System.currentTimeMillis());
                }
                if( id.equals( BlackBoxClient.WORKER_HEARTBEAT_ID ))
                {
                    workerHeartbeat = timeNow;
                }
            }

            if( timeNow - workerHeartbeat > BlackBoxClient.HEARTBEAT_INTERVAL )
            {
                // Clear failure count and just wait, worker will catch up to us
                failureCount = 0;
                sLogger.warn( "Worker heartbeat has stopped responding, resetting the worker." );
                ServerConfig.bbClient.reset();
                // Without this, the reset would repeat on every pass until the restarted worker
                // sent its first heartbeat.
                workerHeartbeat = timeNow; // give the restarted worker its time before the next reset
            }

            // failureCount persists across passes and only grows over consecutive expired entries;
            // any live entry clears it. For example, 201 expired jobs in a row with none live
            // between them trigger a reset.
            for(Map.Entry<String, Long> clientHeartbeat : heartbeats.entrySet() )
            {
                // Iterate through all clients and look for possible client failures
                id = clientHeartbeat.getKey();
                Long timestamp = clientHeartbeat.getValue();

                if (timeNow - timestamp > BlackBoxClient.HEARTBEAT_INTERVAL && resultFutures.containsKey(id))
                {
                    // Dropping the heartbeat first stops the same job from being failed again on
                    // the next pass; its future stays until waitForResult removes it.
                    heartbeats.remove(id);
                    ++failureCount;
                    resultFutures.get(id).completeExceptionally(new HeartbeatException(id));
                } else if (failureCount > 0) {
                    sLogger.warn("Detected failure count at " + failureCount);
                    failureCount = 0;
                }
                else
                {
                    failureCount = 0;
                }

                if (failureCount > MAX_FAILURE_EVENTS)
                {
                    // Lets kill the main worker and recycle
                    failureCount = 0;
                    ServerConfig.bbClient.reset();
                }
            }
        }
        poller.unregister(resultSocket);
        poller.unregister(heartbeatSocket);
        resultSocket.close();
        heartbeatSocket.close();
        // This closes the ZContext given to the constructor, not just this poller's two sockets.
        context.close();
        sLogger.log(CustomLogLevels.BASIC, "Exiting poller...");
        return false;
    }

    /**
     * Only the volatile flag is set here, and the loop reads it after the current poll returns.
     */
    public void terminate()
    {
        terminated = true;
    }
}
