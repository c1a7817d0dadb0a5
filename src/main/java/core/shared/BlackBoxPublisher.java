/*
 * Forwards job requests to the worker over a ZeroMQ PUSH socket. sendJob queues an id/op pair;
 * call() runs on its own thread, takes pairs in FIFO order and sends each as a two-frame message.
 * The loop ends when the thread is interrupted.
 */
package core.shared;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

class BlackBoxPublisher implements Callable<Boolean>
{
    private static final Logger sLogger = LogManager.getLogger("Publisher");
    private final BlockingQueue<Map.Entry<String,String>> jobQueue = new LinkedBlockingQueue<>();

    private ZContext context;

    public BlackBoxPublisher( ZContext ctx )
    {
        context = ctx;
    }

    public void sendJob(String id, String op) throws Exception
    {
        // The queue is unbounded, so put returns at once instead of waiting for space.
        jobQueue.put(new AbstractMap.SimpleEntry<>(id, op));
    }

    @Override
    public Boolean call()
    {
        try
        {
            ZMQ.Socket sendSocket = context.createSocket(SocketType.PUSH);
            sendSocket.connect(BlackBoxClient.WORKER_ADDR);
            sLogger.log(CustomLogLevels.BASIC, "Client publisher running...");

            while (!Thread.currentThread().isInterrupted())
            {

                // This blocks until a job arrives; an interrupt during the wait throws
                // InterruptedException, ending the loop through the catch below.
                Map.Entry<String, String> job = jobQueue.take();
                String id  = job.getKey();
                String op = job.getValue();
                sLogger.info("startop - " + id +  ": " + op);

                // sendMore makes the id the first frame, so id and op reach the worker together as
                // one multipart message.
                sendSocket.sendMore(id);
                sendSocket.send(op.getBytes(ZMQ.CHARSET), 0);

            }
            sLogger.log(CustomLogLevels.BASIC, "Exiting publisher...");
            return false;
        }
        catch( InterruptedException e )
        {
            sLogger.log(CustomLogLevels.BASIC, "Publisher interrupted");
        }
        catch( Exception e )
        {
            sLogger.warn("Failure in publisher : " + e.getMessage());
        }

        return false;
    }
}
