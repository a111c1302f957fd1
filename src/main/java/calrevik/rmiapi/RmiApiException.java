package calrevik.rmiapi;

/**
 * Error reported by the search server through the RMI API, besides the
 * communication errors (RemoteException).
 */
public class RmiApiException extends Exception
{
    static final long serialVersionUID = 123L;

    public RmiApiException()
    {
        super();
    }

    public RmiApiException(String message)
    {
        super(message);
    }
}
