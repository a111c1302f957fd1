package calrevik.rmiapi;

/**
 * Thrown when the RmiSession given to the server is unknown, logged out or expired.
 */
public class InvalidRmiSessionException extends RmiApiException
{
    static final long serialVersionUID = 123L;

    public InvalidRmiSessionException()
    {
        super();
    }

    public InvalidRmiSessionException(String message)
    {
        super(message);
    }
}
