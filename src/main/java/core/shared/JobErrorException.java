package core.shared;

// An operation the worker answered with an error; the message is the worker's reply.
class JobErrorException extends Exception
{
    public JobErrorException(String id, String result)
    {
        super(result);
    }
}
