package calrevik.rmiapi;

/**
 * Thrown when the RMI communication (socket factories, SSL) cannot be configured.
 */
public class RmiConfigurationException extends Exception
{
    static final long serialVersionUID = 123L;

    public RmiConfigurationException(String message)
    {
        super(message);
    }

    public RmiConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
