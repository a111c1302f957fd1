package calrevik.data;

import calrevik.client.QueryControl;

/**
 * A read-only summary of a query, taken when it is built.
 */
public class QueryInfoImpl implements QueryInfo
{
    static final long serialVersionUID = 123L;

    private String name;

    public QueryInfoImpl(QueryControl control)
    {
        this.name = control.getQuery().getName();
    }

    public String getName()
    {
        return name;
    }
}
