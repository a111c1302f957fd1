package calrevik.rmiapi;

/**
 * Thrown when a login is refused by the server. The reason id tells why:
 * 1 invalid login, 2 login in use, 3 licence refusal, 4 internal error,
 * 5 login in use by another client.
 */
public class LoginException extends Exception
{
    static final long serialVersionUID = 123L;

    private int reasonId;

    public LoginException(int reasonId, String message)
    {
        super(message);
        this.reasonId = reasonId;
    }

    /**
     * @return the reason of the refusal
     */
    public int getReasonId()
    {
        return reasonId;
    }
}
