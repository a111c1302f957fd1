package calrevik.data;

import java.io.Serializable;

/**
 * A named value of a result. An attribute can refer to an object held by the
 * backend (e.g. the content of the document), to be fetched through the server.
 */
public interface Attribute extends Serializable
{
    public String getName();

    public String getValue();

    /** @return true for an internal attribute that is not displayed */
    public boolean isHidden();

    /** @return true if the attribute refers to an object held by the backend */
    public boolean isObjectReference();

    /**
     * @return the reference of the object packaged for the query string of a
     * URL, followed by '/' and the file name of the value if it has one
     * @throws DataException if the attribute is not an object reference
     */
    public String packageEmbeddedRefInUrl()
            throws DataException;
}
