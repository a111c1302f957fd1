package calrevik.data;

/**
 * Thrown when a query id can not be built from an account id and a query index.
 */
public class QueryIdException extends DataException
{
    static final long serialVersionUID = 123L;

    public QueryIdException(String message)
    {
        super(message);
    }
}
