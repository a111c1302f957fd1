package calrevik.data;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;

/**
 * A result (document found) returned by a backend: its attributes and its
 * state in the query.
 */
public interface Result extends Serializable
{
    /** @return the internal name of the backend that returned the result */
    public String getBackendName();

    /** @return the attribute with the given name, null if there is none */
    public Attribute getAttribute(String name);

    /** @return the Attribute objects of the result */
    public Enumeration getAttributes();

    /** @return the number of the result in its query, from 1 */
    public int getSequenceNumber();

    /**
     * @return 1 for a result already known before the last search, 2 for a new
     * result, 3 for a known result found again by the last search
     */
    public int getStatus();

    public boolean isMarked();

    public void mark();

    public void unmark();

    public void writeObject(DataOutput output)
            throws IOException;
}
