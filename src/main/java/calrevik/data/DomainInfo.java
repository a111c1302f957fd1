package calrevik.data;

import java.util.Enumeration;

/**
 * The localized information of a domain: display name, description and the
 * names of the attributes its backends can query and return.
 */
public interface DomainInfo
{
    public String getDisplayName();

    public void setDisplayName(String displayName);

    public String getDescription();

    public void setDescription(String description);

    /** @return the names (String) of the attributes that can be queried */
    public Enumeration getQueryableAttributes();

    /** @return the names (String) of the attributes returned in the results */
    public Enumeration getResultAttributes();
}
