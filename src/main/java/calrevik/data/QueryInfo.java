package calrevik.data;

import java.io.Serializable;

/**
 * A read-only summary of a stored query.
 */
public interface QueryInfo extends Serializable
{
    public String getName();
}
