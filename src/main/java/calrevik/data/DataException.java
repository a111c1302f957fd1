package calrevik.data;

/**
 * Thrown when an object of the data model can not be built, read or changed.
 */
public class DataException extends Exception
{
    static final long serialVersionUID = 123L;

    public DataException(String message)
    {
        super(message);
    }
}
