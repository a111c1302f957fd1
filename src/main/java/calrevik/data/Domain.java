/*
 * Read view of a domain tree: a backend is a leaf data source, a composite domain holds
 * sub-domains, and each domain gives localized information per locale and the backends reachable
 * below it.
 */
package calrevik.data;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;

/**
 * A domain: either a backend (a data source) or a composite domain grouping
 * sub-domains.
 */
public interface Domain extends Serializable
{
    public String getInternalName();

    public String getDisplayName(Locale locale);

    public DomainInfo getDomainInfo(Locale locale);

    public Locale[] listDomainInfoLocales();

    public BackendInfo getBackendInfo()
            throws DataException;

    public Enumeration getSubDomains();

    public int getSubDomainsCount();

    public Domain getSubDomainFromName(String name);

    public boolean isBackend();

    /**
     * DomainInfoImpl walks this enumeration to merge the attribute names of a composite domain.
     */
    public Enumeration getBackends();

    public int getNbrBackends();

    public boolean hasSameBackends(Domain domain);
}
