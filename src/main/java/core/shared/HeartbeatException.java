/*
 * Checked exception whose message names the job whose heartbeat failed.
 */
package core.shared;

class HeartbeatException extends Exception
{
    public HeartbeatException(String id)
    {
        super("heartbeat: failed for job - " + id);
    }
}
