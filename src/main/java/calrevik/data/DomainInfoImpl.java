/*
 * Holds a domain's localized display name, description, attribute names, use cases and actions for
 * one locale, and reads or writes them in one fixed binary order. For a backend the attribute
 * lists are set from outside through setQueryAndResultAttributes; for a composite domain the
 * attribute getters first call compute, which merges the lists of its backends and caches the
 * result until invalidate is called.
 */
package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * The information of a domain for one locale. The attributes of a backend are
 * set by the configuration; those of a composite domain are the union of the
 * attributes of its sub-domains, computed on demand until invalidated.
 */
public class DomainInfoImpl implements DomainInfo
{
    private Domain domain;
    private Locale locale;
    private String displayName;
    private String description;
    private Vector queryAttributes = new Vector(); // Vector of String
    private Vector resultAttributes = new Vector(); // Vector of String
    private Vector useCases = new Vector();
    private Vector actions = new Vector();
    /**
     * True once compute has merged the backends' attribute lists; it is only consulted for a
     * composite domain, and invalidate clears it so that a change of sub-domains is picked up.
     */
    private boolean computed = false;

    public DomainInfoImpl(Domain domain, Locale locale)
    {
        this.domain = domain;
        this.locale = locale;
    }

    /**
     * Reads the information written by writeTo.
     */
    public DomainInfoImpl(DataInput input, int version, Domain domain, Locale locale)
            throws IOException, DataException
    {
        // Reads the six fields in the order writeTo writes them; computed stays false, so a
        // composite domain merges its backends' attributes again on first use.
        this(domain, locale);
        displayName = input.readUTF();
        description = input.readUTF();
        queryAttributes = readVector(input);
        resultAttributes = readVector(input);
        useCases = readVector(input);
        actions = readVector(input);
    }

    public void writeTo(DataOutput output)
            throws IOException
    {
        // A null name or description is written as an empty string because writeUTF needs a
        // non-null string, so it reads back as "" rather than null.
        output.writeUTF(displayName == null ? "" : displayName);
        output.writeUTF(description == null ? "" : description);
        // A composite domain's attribute lists are derived, so they are written empty and rebuilt
        // by compute after reading.
        writeVector(output, isComposite() ? new Vector() : queryAttributes);
        writeVector(output, isComposite() ? new Vector() : resultAttributes);
        writeVector(output, useCases);
        writeVector(output, actions);
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Enumeration getQueryableAttributes()
    {
        // Calling compute first means a composite domain returns the merged list, not the empty or
        // stale one it holds.
        compute();
        return queryAttributes.elements();
    }

    public Enumeration getResultAttributes()
    {
        compute();
        return resultAttributes.elements();
    }

    /**
     * Sets the names of the attributes a backend can query and return.
     */
    public void setQueryAndResultAttributes(Vector queryAttributes, Vector resultAttributes)
    {
        // The vectors are kept by reference, so later changes the caller makes to them show
        // through the getters.
        this.queryAttributes = queryAttributes;
        this.resultAttributes = resultAttributes;
    }

    /**
     * Sets the use cases and actions of a backend.
     */
    public void setLists(Vector useCases, Vector actions)
    {
        this.useCases = (useCases == null) ? new Vector() : useCases;
        this.actions = (actions == null) ? new Vector() : actions;
    }

    /**
     * The attributes of a composite domain are computed again on next use.
     */
    public void invalidate()
    {
        computed = false;
    }

    private boolean isComposite()
    {
        // A null domain counts as not composite, so its attribute lists are never recomputed.
        return domain != null && !domain.isBackend();
    }

    private void compute()
    {
        if (!isComposite() || computed)
        {
            return;
        }
        Vector queryNames = new Vector();
        Vector resultNames = new Vector();
        // Backends with no information for this locale are skipped; names keep the order of first
        // appearance, e.g. backend A querying Text and title, then B querying title and date,
        // gives Text, title, date.
        for (Enumeration e = domain.getBackends(); e.hasMoreElements();)
        {
            DomainInfo info = ((Domain) e.nextElement()).getDomainInfo(locale);
            if (info != null)
            {
                addAll(queryNames, info.getQueryableAttributes());
                addAll(resultNames, info.getResultAttributes());
            }
        }
        queryAttributes = queryNames;
        resultAttributes = resultNames;
        computed = true;
    }

    /**
     * Duplicates are found with contains, which compares by equals and scans the whole vector each
     * time.
     */
    private static void addAll(Vector names, Enumeration e)
    {
        while (e.hasMoreElements())
        {
            Object name = e.nextElement();
            if (!names.contains(name))
            {
                names.addElement(name);
            }
        }
    }

    private static void writeVector(DataOutput output, Vector v)
            throws IOException
    {
        output.writeInt(v.size());
        for (int i = 0; i < v.size(); i++)
        {
            // String.valueOf writes the text of each element, so readVector always gives back
            // Strings.
            output.writeUTF(String.valueOf(v.elementAt(i)));
        }
    }

    private static Vector readVector(DataInput input)
            throws IOException
    {
        // The count comes from the stream and sizes the vector up front; a negative count makes
        // the Vector constructor throw IllegalArgumentException.
        int nb = input.readInt();
        Vector v = new Vector(nb);
        for (int i = 0; i < nb; i++)
        {
            v.addElement(input.readUTF());
        }
        return v;
    }
}
