package calrevik.rmiapi;

/**
 * Thrown when the server refuses a change of password (e.g. wrong old password).
 */
public class ChangePwdException extends Exception
{
    static final long serialVersionUID = 123L;

    public ChangePwdException(String message)
    {
        super(message);
    }
}
