package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import calrevik.util.ResourceBundle;

/**
 * Implementation of a query: its constraints, its domain selection and the
 * results collected by its searches.
 * <p>The id of a query holds the id of the account that owns it (high 32 bits)
 * and the index of the query in the account (low 32 bits), see generateId.
 * <p>The results kept are filtered according to the filtering level: 0 keeps
 * them all, 1 removes the duplicates of a same URL, 2 also the duplicates of a
 * same title. A result that a backend returns again is not added twice: it is
 * marked as found again (status 3). The results known before a search have the
 * status 1, the new ones the status 2.
 */
public class QueryImpl implements EditableQuery
{
    static final long serialVersionUID = 123L;

    private long uid;
    private String name = "";
    private Vector constraints = new Vector(5); // Vector of Constraint
    private Domain domainSelection;
    private Hashtable optionalProperties = new Hashtable(5);
    private Vector results = new Vector(); // Vector of ResultImpl
    private int nextSequenceNumber = 1;
    private int filteringLevel = 0;
    private boolean scheduled = false;
    private int scheduledMaxResults = 200;

    /* ----- Query ids ----- */

    /**
     * Builds the id of a query.
     * @param clientUid the id of the account, from 0 to 2^31-1
     * @param queryIndex the index of the query in the account, from 0 to 2^32-1
     * @throws QueryIdException if one of the numbers is out of its range
     */
    public static long generateId(long clientUid, long queryIndex)
            throws QueryIdException
    {
        if (clientUid < 0 || clientUid > 0x7FFFFFFFL)
        {
            throw new QueryIdException("Invalid account id:" + clientUid);
        }
        if (queryIndex < 0 || queryIndex > 0xFFFFFFFFL)
        {
            throw new QueryIdException("Invalid query index:" + queryIndex);
        }
        return (clientUid << 32) | queryIndex;
    }

    /**
     * @return the id of the account that owns the query of the given id
     */
    public static long extractClientUid(long queryId)
    {
        return queryId >>> 32;
    }

    /* ----- Constructors ----- */

    /**
     * A new query on the default domain.
     */
    public QueryImpl(long uid)
            throws DataException
    {
        this.uid = uid;
        this.domainSelection = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG).getDefaultDomain();
        if (domainSelection == null)
        {
            throw new DataException("No default domain to build a query");
        }
    }

    /**
     * A copy of the given query with another id.
     * @param withResults true to copy the results too
     */
    public QueryImpl(long uid, Query copy, boolean withResults)
            throws DataException
    {
        if (!(copy instanceof QueryImpl))
        {
            throw new DataException("Impossible to copy the query " + copy);
        }
        QueryImpl query = (QueryImpl) copy;
        this.uid = uid;
        this.name = query.name;
        this.constraints = (Vector) query.constraints.clone();
        this.domainSelection = query.domainSelection;
        this.optionalProperties = (Hashtable) query.optionalProperties.clone();
        this.filteringLevel = query.filteringLevel;
        if (withResults)
        {
            for (int i = 0; i < query.results.size(); i++)
            {
                results.addElement(new ResultImpl((ResultImpl) query.results.elementAt(i)));
            }
            this.nextSequenceNumber = query.nextSequenceNumber;
        }
    }

    /**
     * Reads a query written by writeObject(DataOutput) (versions 3 to 16).
     * A domain selection that can no longer be restored is replaced by the default domain.
     */
    public QueryImpl(DataInput input, int version)
            throws IOException, DataException
    {
        uid = input.readLong();
        name = input.readUTF();
        filteringLevel = input.readInt();
        int nb = input.readInt();
        for (int i = 0; i < nb; i++)
        {
            constraints.addElement(new ConstraintImpl(input, version));
        }
        nb = input.readInt();
        for (int i = 0; i < nb; i++)
        {
            String key = input.readUTF();
            optionalProperties.put(key, input.readUTF());
        }
        try
        {
            domainSelection = DomainImpl.readDomain(input, version);
        }
        catch (DataException e)
        {
            domainSelection = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG).getDefaultDomain();
        }
        nextSequenceNumber = input.readInt();
    }

    /**
     * Writes the query, without its results.
     */
    public void writeObject(DataOutput output)
            throws IOException
    {
        output.writeLong(uid);
        output.writeUTF(name);
        output.writeInt(filteringLevel);
        output.writeInt(constraints.size());
        for (int i = 0; i < constraints.size(); i++)
        {
            ((ConstraintImpl) constraints.elementAt(i)).writeObject(output);
        }
        output.writeInt(optionalProperties.size());
        for (Enumeration e = optionalProperties.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            output.writeUTF(key);
            output.writeUTF((String) optionalProperties.get(key));
        }
        ((DomainImpl) domainSelection).writeDomain(output);
        output.writeInt(nextSequenceNumber);
    }

    /* ----- Identification ----- */

    public long getUid()
    {
        return uid;
    }

    public void setUid(long uid)
    {
        this.uid = uid;
    }

    /**
     * @return the index of the query in its account
     */
    public long getQueryIndex()
    {
        return uid & 0xFFFFFFFFL;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = (name == null) ? "" : name;
    }

    public String getOptionalProperty(String key)
    {
        return (String) optionalProperties.get(key);
    }

    /**
     * Sets a property; a null value removes it.
     */
    public void setOptionalProperty(String key, String value)
    {
        if (value == null)
        {
            optionalProperties.remove(key);
        }
        else
        {
            optionalProperties.put(key, value);
        }
    }

    /**
     * @return true if the query can be run: it has constraints and its domain has backends
     */
    public boolean isValid()
    {
        return constraints.size() > 0 && domainSelection.getNbrBackends() > 0;
    }

    /* ----- Constraints ----- */

    /**
     * The constraints are always joined with AND.
     */
    public boolean getConnector()
    {
        return true;
    }

    public Enumeration getConstraints()
    {
        return constraints.elements();
    }

    /**
     * @return the constraint on the given attribute, null if there is none
     */
    public Constraint getConstraint(String attributeName)
    {
        for (int i = 0; i < constraints.size(); i++)
        {
            Constraint c = (Constraint) constraints.elementAt(i);
            if (c.getName().equals(attributeName))
            {
                return c;
            }
        }
        return null;
    }

    public void addConstraint(Constraint constraint)
            throws DataException
    {
        if (!(constraint instanceof ConstraintImpl))
        {
            throw new DataException("Constraint not built by DataFactory: " + constraint);
        }
        Constraint old = getConstraint(constraint.getName());
        if (old != null)
        {
            constraints.setElementAt(constraint, constraints.indexOf(old));
        }
        else
        {
            constraints.addElement(constraint);
        }
    }

    public void delConstraint(String attributeName)
    {
        Constraint old = getConstraint(attributeName);
        if (old != null)
        {
            constraints.removeElement(old);
        }
    }

    public void clearConstraints()
    {
        constraints.removeAllElements();
    }

    /* ----- Domain ----- */

    public Domain getDomainSelection()
    {
        return domainSelection;
    }

    public void setDomain(Domain domain)
    {
        if (domain != null)
        {
            domainSelection = domain;
            filterResultsAgainstDomain();
        }
    }

    /**
     * @return the domain selection if it is a domain of the system configuration,
     * else (a selection built from pieces) the domains it is made of
     */
    public Enumeration getDomain()
    {
        if (((DomainImpl) domainSelection).getDomainConfigId() == DomainConfig.SYSTEM_CONFIG)
        {
            Vector v = new Vector(1);
            v.addElement(domainSelection);
            return v.elements();
        }
        return domainSelection.getSubDomains();
    }

    public String getDomainName(Locale locale)
    {
        return domainSelection.getDisplayName(locale);
    }

    /* ----- Results ----- */

    public int getNbrResults()
    {
        return results.size();
    }

    public Enumeration getResults()
    {
        return results.elements();
    }

    public Result getResultAt(int position)
            throws DataException
    {
        if (position < 0 || position >= results.size())
        {
            throw new DataException("No result at position " + position + " in query #" + uid);
        }
        return (Result) results.elementAt(position);
    }

    public int getResultPosition(int sequenceNumber)
    {
        for (int i = 0; i < results.size(); i++)
        {
            if (((Result) results.elementAt(i)).getSequenceNumber() == sequenceNumber)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the results received from a backend: a result already held is
     * marked as found again (status 3), a duplicate for the filtering level is
     * dropped, the others are numbered and added as new (status 2). A scheduled
     * query keeps at most its maximum number of results.
     * @param newResults a Vector of ResultImpl
     * @return the number of results added
     */
    public int addResults(Vector newResults)
            throws DataException
    {
        int added = 0;
        for (int i = 0; i < newResults.size(); i++)
        {
            ResultImpl result = toResultImpl(newResults.elementAt(i));
            ResultImpl known = findSame(result);
            if (known != null)
            {
                if (known.getStatus() == 1)
                {
                    known.setStatus(3);
                }
                continue;
            }
            if (isDuplicate(result, results.size()))
            {
                continue;
            }
            if (scheduled && results.size() >= scheduledMaxResults)
            {
                break;
            }
            result.setSequenceNumber(nextSequenceNumber++);
            result.setStatus(2);
            results.addElement(result);
            added++;
        }
        return added;
    }

    /**
     * Adds results as they are (numbers and statuses kept), e.g. when restoring a query.
     * @param restoring true when the results were saved with the query: none is checked
     */
    public void addResults(Vector newResults, boolean restoring)
            throws DataException
    {
        if (!restoring)
        {
            addResults(newResults);
            return;
        }
        for (int i = 0; i < newResults.size(); i++)
        {
            ResultImpl result = toResultImpl(newResults.elementAt(i));
            results.addElement(result);
            if (result.getSequenceNumber() >= nextSequenceNumber)
            {
                nextSequenceNumber = result.getSequenceNumber() + 1;
            }
        }
    }

    public void clearResults()
    {
        results.removeAllElements();
        nextSequenceNumber = 1;
    }

    /**
     * Makes all the results known results (status 1), before a new search.
     */
    public void resetAllResultsStatus()
    {
        for (int i = 0; i < results.size(); i++)
        {
            ((ResultImpl) results.elementAt(i)).setStatus(1);
        }
    }

    /**
     * Applies the filtering level to the results held: the duplicates are removed.
     * @param keepMarked true to keep the marked results even if they are duplicates
     */
    public void filter(boolean keepMarked)
            throws DataException
    {
        for (int i = results.size() - 1; i > 0; i--)
        {
            ResultImpl result = (ResultImpl) results.elementAt(i);
            if ((!keepMarked || !result.isMarked()) && isDuplicate(result, i))
            {
                results.removeElementAt(i);
            }
        }
    }

    /**
     * Removes the results of the backends that are no longer in the domain selection.
     */
    public void filterResultsAgainstDomain()
    {
        for (int i = results.size() - 1; i >= 0; i--)
        {
            String backend = ((Result) results.elementAt(i)).getBackendName();
            Domain d = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG).getDomain(backend);
            if (d == null || !((DomainImpl) domainSelection).includesBackend(d))
            {
                results.removeElementAt(i);
            }
        }
    }

    /**
     * Sorts the results.
     * @param sorter a comparator of Result objects (a calrevik.client.ResultSorter)
     */
    public void sort(Comparator sorter)
    {
        Collections.sort(results, sorter);
    }

    public int getFilteringLevel()
    {
        return filteringLevel;
    }

    /**
     * @param level 0 no filtering, 1 the duplicates of a same URL, 2 also of a same title
     * @throws DataException if the level is unknown
     */
    public void setFilteringLevel(int level)
            throws DataException
    {
        if (level < 0 || level > 2)
        {
            throw new DataException("Unknown filtering level:" + level);
        }
        filteringLevel = level;
    }

    /**
     * @param scheduled true if the query is scheduled: it keeps at most its
     * maximum number of results
     * @param filterCondition which results of a scheduled query are new ones,
     * applied when they are counted (by the QueryControl)
     */
    public void setFilterProperties(boolean scheduled, int filterCondition)
    {
        this.scheduled = scheduled;
    }

    public void setScheduledQueryMaximumResultNumber(int max)
    {
        scheduledMaxResults = max;
    }

    /**
     * @return true if the query is scheduled and holds its maximum number of results
     */
    public boolean isFull()
    {
        return scheduled && results.size() >= scheduledMaxResults;
    }

    /* ----- Helpers ----- */

    private static ResultImpl toResultImpl(Object o)
            throws DataException
    {
        if (!(o instanceof ResultImpl))
        {
            throw new DataException("Unknown result implementation: " + o);
        }
        return (ResultImpl) o;
    }

    /**
     * @return the result held from the same backend with the same URL (or the
     * same attributes when there is no URL), null if there is none
     */
    private ResultImpl findSame(ResultImpl result)
    {
        String url = result.getValue(DataConstants.URL_ATTRIBUTE_LABEL);
        for (int i = 0; i < results.size(); i++)
        {
            ResultImpl r = (ResultImpl) results.elementAt(i);
            if (!r.getBackendName().equals(result.getBackendName()))
            {
                continue;
            }
            if (url != null ? url.equals(r.getValue(DataConstants.URL_ATTRIBUTE_LABEL))
                            : result.toString().equals(r.toString()))
            {
                return r;
            }
        }
        return null;
    }

    /**
     * @return true if one of the first results is a duplicate of the given one
     * for the filtering level
     */
    private boolean isDuplicate(ResultImpl result, int first)
    {
        if (filteringLevel == 0)
        {
            return false;
        }
        String url = result.getValue(DataConstants.URL_ATTRIBUTE_LABEL);
        String title = result.getValue("title");
        for (int i = 0; i < first; i++)
        {
            ResultImpl r = (ResultImpl) results.elementAt(i);
            if (url != null && url.equals(r.getValue(DataConstants.URL_ATTRIBUTE_LABEL)))
            {
                return true;
            }
            if (filteringLevel == 2 && title != null && title.equalsIgnoreCase(r.getValue("title")))
            {
                return true;
            }
        }
        return false;
    }

    /* ----- Object ----- */

    /**
     * @return the query as shown to the user: its constraints
     */
    public String toUser()
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < constraints.size(); i++)
        {
            Constraint c = (Constraint) constraints.elementAt(i);
            if (i > 0)
            {
                text.append(" AND ");
            }
            text.append(ResourceBundle.getAttributeTranslation(true, c.getName()));
            text.append(' ').append(c.getOpName()).append(' ').append(c.getValue());
        }
        return text.toString();
    }

    public String toString()
    {
        return "Query #" + uid + " (" + name + ") on " + domainSelection + ": " + toUser();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof QueryImpl))
        {
            return false;
        }
        QueryImpl q = (QueryImpl) o;
        return uid == q.uid && name.equals(q.name) && constraints.equals(q.constraints)
            && domainSelection.equals(q.domainSelection) && results.size() == q.results.size();
    }

    public int hashCode()
    {
        return (int) (uid ^ (uid >>> 32));
    }
}
