package calrevik.data;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * A query: its constraints on attributes, the domain it is run on, and the
 * results it collected.
 */
public interface Query extends Serializable
{
    /** @return the unique id of the query (see QueryImpl.generateId) */
    public long getUid();

    public String getName();

    /** @return true if the constraints are joined with AND, false with OR */
    public boolean getConnector();

    /** @return the Constraint objects of the query */
    public Enumeration getConstraints();

    /** @return the domain the query is run on */
    public Domain getDomainSelection();

    public String getOptionalProperty(String name);

    public int getNbrResults();

    /** @return the Result objects of the query, in their current order */
    public Enumeration getResults();

    /**
     * @param position the position of the result in the current order, from 0
     * @throws DataException if there is no result at this position
     */
    public Result getResultAt(int position)
            throws DataException;

    /**
     * @return the position in the current order of the result with the given
     * sequence number, -1 if there is none
     */
    public int getResultPosition(int sequenceNumber);
}
