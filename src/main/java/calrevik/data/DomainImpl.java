package calrevik.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;

/**
 * Implmentation class for the concrete representation of a Domain.
 *
 */
public class DomainImpl implements EditableDomain
{
    /**
     * Serialized state is written by writeObject as a version int plus writeDomain, not as these
     * fields.
     */
    static final long serialVersionUID = 123L;
    private String internalName;
    private long configId;
    protected boolean backend;
    private boolean modifiable;
    protected Vector subDomains; // Vector of Domains
    protected Vector backends; // Vector of backend Domains. Null if it has not been build yet.
    private DomainConfig config;

    private Hashtable domainInfoCache; // Hashtable of locale(key)-DomainInfo
    private BackendInfo backendInfo;

    private Domain deserializedDomain = null;
    // Set when the domain was restored into another configuration: its hierarchy must be flattened
    private boolean flattened;
    // For a transient temporary state while readDomain is not complete
    private boolean restoring = false;

    /**
    * Return the Internal Name of this Domain name
    */
    public String getInternalName()
    {
        return internalName;
    }

    /**
    * Sets the Internal Name of this Domain.
    */
    protected void setInternalName(String newName)
    {
        internalName = newName;
    }

    /**
    * Returns the name of the domain returned by getInternalName().
    */
    public String getName()
    {
        return getInternalName();
    }

    /**
    * Returns the Display name of this domain. The Domain code will query the DomainConfig
    * repository for the information related to the specified locale.
    * @return the Display name of the domain for the specified locale. If no information is
    * available the internal name is returned; if the display name is empty, the last part of
    * the internal name after a '/' is returned.
    */
    public String getDisplayName(Locale locale)
    {
        // If no DomainInfo is available the full internal name is returned, with no '/' stripping.
        DomainInfo di = getDomainInfo(locale);

        if (di != null)
        {
            String displayName = di.getDisplayName();

            if (displayName == null || displayName.trim().length() == 0) // empty the internal name instead
            {
                displayName = getInternalName();

                // An empty display name falls back to the last path segment, e.g. "a/b/c" gives
                // "c"; a name without '/' is returned whole.
                if (displayName.lastIndexOf("/") != -1)
                {
                    return displayName.substring(displayName.lastIndexOf("/") + 1);
                }
            }

            return displayName;
        }
        else
        {
            return getInternalName();
        }
    }

    /**
    * Dump the internal name of the Domain object
    */
    public String toString()
    {
        return getInternalName();
    }

    /**
    * Returns the DomainInfo associated with this Domain for the specified locale.
    * Returns null if the information cannot be read from the repository.
    */
    public DomainInfo getDomainInfo(Locale locale)
    {
        // Only successful reads are cached per locale; a DataException caches nothing, so the
        // repository is asked again on the next call.
        DomainInfo di = (DomainInfo) domainInfoCache.get(locale);

        if (domainInfoCache.size() == 0 || di == null)
        {
            try {
                di = getDomainConfig().getDomainInfo(internalName, locale);
            }
            // The exception is not raised upward to keep the Domain interface unchanged
            catch (calrevik.data.DataException ex)
            {
                if( configId == DomainConfig.TRANSIENT_CONFIG )
                {
                    return null;
                }
                return null;
            }
            domainInfoCache.put(locale, di);
        }

        return di;
    }

    /**
    * Returns in an array the various Locales for which information is available for this Domain.
    * @return the locales contains in the domain info, or null if the repository could not be read
    */
    public Locale[] listDomainInfoLocales()
    {
        Hashtable locales = null;

        try {
            locales = getDomainConfig().getLocaleInfos(internalName);
        }
        catch (calrevik.data.DataException ex)
        {
            // The exception is not raised upward to keep the Domain interface unchanged
            return null;
        }
        // The order of the locales follows the Hashtable enumeration, which is unspecified.
        Locale[] result = new Locale[locales.size()];
        Enumeration en = locales.keys();
        int i = 0;

        while (en.hasMoreElements())
        {
            result[i] = (Locale) en.nextElement();
            i++;
        }

        return result;
    }

    /**
    * Returns the backend info associated with this Object.
    * @return the Backend Info for this domain
    * @throws calrevik.data.DataException if something goes wrong querying the repository or
    * if the domain has no backend information
    */
    public BackendInfo getBackendInfo()
            throws DataException
    {
        // Only backends carry a BackendInfo; it is read once and kept for later calls.
        if (!isBackend())
        {
            throw new DataException("BackendInfo requested for a composite Domain object");
        }
        if (backendInfo == null)
        {
            backendInfo = getDomainConfig().getBackendInfo(internalName);
        }
        return backendInfo;
    }

    /**
    * Returns an <tt>Enumeration</tt> of all the sub-domains of the domain.
    * @return <tt>Enumeration</tt> of <tt>Domain</tt> objects, each representing a sub-domain of
    * the domain.
    */
    public Enumeration getSubDomains()
    {
        return subDomains.elements();
    }

    /**
    * List now the number of subdomains contained in this Domain
    */
    public int getSubDomainsCount()
    {
        return subDomains.size();
    }

    /**
    * Allow access to a subdomain of this domain knowing its internalName.
    */
    public Domain getSubDomainFromName(String name)
    {
        // The name must not be null. This domain itself matches before any subdomain is searched.
        if (name.equals(this.getInternalName()))
        {
            return this;
        }
        return findSubDomain(name, this);
    }

    /**
    * Returns <tt>true</tt> if the domain is an indexed datasource, <tt>false</tt> if it is composite.
    *
    * @return <tt>true</tt> if this object is a datasource rather than a composite domain. */
    public boolean isBackend()
    {
        return backend;
    }

    /**
    * Returns <tt>true</tt> if the domain is empty, <tt>false</tt> otherwise. An empty domain
    * has no subdomains and is not a backend.
    * @return <tt>true</tt> if the domain is empty, <tt>false</tt> otherwise
    */
    public boolean isEmpty()
    {
        return ((this.subDomains.size() == 0) && !isBackend());
    }

    /**
    * Returns an <tt>Enumeration</tt> over this <tt>Domain</tt>'s backends.
    * @return <tt>Enumeration</tt> of <tt>Domain</tt> objects, each representing a backend domain
    * with which they are associated.
    */
    public Enumeration getBackends()
    {
        return this.getBackendList().elements();
    }

    /**
    * Returns the number of backend domains managed by this domain
    * @return the number of backend domains managed by this domain
    */
    public int getNbrBackends()
    {
        // The backend list is built lazily on first use and reset to null when a subdomain is
        // removed.
        if (backends == null)
        {
            rebuildBackends();
        }
        return backends.size();
    }

    public boolean includesBackend(Domain d)
    {
        // A composite argument is never counted as a backend. Matching below is by reference, so
        // an equal but distinct instance is not found.
        if (d != null && !d.isBackend())
        {
            return false;
        }
        if (backends == null)
        {
            rebuildBackends();
        }
        for (int i = 0; i < backends.size(); i++)
        {
            if (backends.elementAt(i) == d)
            {
                return true;
            }
        }
        return false;
    }

    /**
    * Checks whether the backend with the given internal name is included in this domain.
    */
    public boolean includesBackend(String subdomain)
    {
        return this.includesBackend(getDomainConfig().getDomain(subdomain));
    }

    /**
    * Returns the identifier for the domain configuration used by this
    * domain.
    * @return the representation of the configuration id of this domain.
    */
    public long getDomainConfigId()
    {
        return configId;
    }

    /**
    * Returns the object responsible for the configuration used by this domain.
    * @return a <tt>DomainConfig</tt> that handles the domain configuration hierarchy to which
    * this object is linked.
    */
    public DomainConfig getDomainConfig()
    {
        if (config == null)
        {
            config = DomainConfig.getConfig(configId);
        }
        return config;
    }

    /**
    * Add the subdomain specified at the given position of the list, starting with 0.
    * Throws an exception if the sub-domain is already present.
    * If the domain contains backends, they are all added to the composite domain.
    * Does not check for cycles in the hierarchy.
    * @throws calrevik.data.DataException if the specified sub-domain is already present or is null
    */
    public void addSubDomainAt(Domain subd, int position)
            throws DataException
    {
        // The lock is checked first, so an unmodifiable domain is left unchanged whatever the
        // arguments.
        checkModifiable();
        if (subd == null)
        {
            throw new DataException("Null subdomain argument");
        }
        // contains() uses equals(), which is structural, so a distinct but equal subdomain is also
        // rejected.
        if (subDomains.contains(subd))
        {
            throw new DataException("Impossible to add requested subdomain: it's already added");
        }
        // Add it to the Vector of subdomains.
        subDomains.insertElementAt(subd, position);
        invalidateDomainInfos();
        // Update our list of backends if already present
        if (backends != null)
        {
            Enumeration en = subd.getBackends();
            while (en.hasMoreElements())
            {
                Domain back = (Domain) en.nextElement();
                if (!backends.contains(back))
                {
                    backends.addElement(back);
                }
            }
        }
    }

    /**
    * Remove the subdomain specified. Throws an exception if the sub-domain is not present.
    * The backend list is reset and rebuilt on demand.
    */
    public void removeSubDomain(Domain subd)
            throws DataException
    {
        checkModifiable();
        if (!subDomains.contains(subd))
        {
            throw new DataException("Impossible to remove requested subdomain: it's not present");
        }

        // Remove it.
        subDomains.removeElement(subd);
        invalidateDomainInfos();

        // Reset the list of backends; it is rebuilt when needed
        if (backends != null)
        {
            backends = null;
        }
    }

    /**
    * Verify if we can modify it.
    */
    private void checkModifiable()
            throws DataException
    {
        if (!modifiable)
        {
            throw new DataException("This object can not be modified. Check the API to get a modifiable clone");
        }
    }

    /**
    * Prevent futur changes. Once the tree has been constructed this method should be called.
    * It's possible to get a modifiable clone with getModifiableClone() once locked.
    */
    public void makeUnmodifiable()
    {
        this.modifiable = false;
    }

    /**
    * Returns a modifiable clone of this domain with a domain configuration of id configId.
    * A backend is returned itself.
    * @see calrevik.data.DomainConfig
    */
    public EditableDomain getModifiableClone(long configId)
    {
        // backend cannot be modified
        if (this.isBackend())
        {
            return this;
        }

        DomainImpl clone;
        clone = (DomainImpl) DomainConfig.getConfig(configId).createNewDomain(internalName);
        // Vector.clone is shallow: the clone gets its own lists, but the subdomain and backend
        // objects are shared with this domain.
        clone.subDomains = (Vector) this.subDomains.clone();
        if (this.backends != null)
        {
            clone.backends = (Vector) this.backends.clone();
        }

        return clone;
    }

    /**
    * Protected constructor. This object will not be instanciated directly.
    */
    protected DomainImpl(String name, long configId, boolean isBackend)
    {
        // Init the objects
        initialize();
        // Then set the vals
        this.internalName = name;
        this.backend = isBackend;
        this.configId = configId;
    }

    /**
    * Returns the vector of backend <tt>Domain</tt> objects, building it if needed.
    *
    * @return a vector containing the backends of this <tt>Domain</tt>
    */
    protected Vector getBackendList()
    {
        if (backends == null)
        { // first?
            rebuildBackends();
        }
        return backends;
    }

    /**
    * Indicate if this domain contains the Domain passed specified, directly or in a subdomain.
    */
    protected boolean hasSubDomain(Domain subD)
    {
        // Direct children are checked first with equals(); only then is each child searched
        // recursively. Every child must be a DomainImpl.
        Domain d;
        DomainImpl d2;
        Enumeration en = subDomains.elements();
        while (en.hasMoreElements())
        {
            d = (Domain) en.nextElement();
            if (d.equals(subD)) // enough for leaf domains.
            {
                return true;
            }
        }

        en = subDomains.elements();
        while (en.hasMoreElements())
        {
            d2 = (DomainImpl) en.nextElement();
            if (d2.hasSubDomain(subD))
            {
                return true;
            }
        }
        return false;
    }

    /**
    * Indicates whether some other object is "equal to" this one. Allow only a call between same class.
    */
    public boolean equals(Object o)
    {
        return equalsImpl(o, false);
    }

    /**
    * Implementation of the equality algorithm
    * @param listCaseInsensitive when true the internal names are not compared, only the
    * subdomain structure; when false the internal names are compared too.
    */
    protected boolean equalsImpl(Object o, boolean listCaseInsensitive)
    {
        // If big identity, nothing to do.
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof DomainImpl))
        {
            return false;
        }

        DomainImpl d = (DomainImpl) o;

        // Names are compared only when neither side is in the transient configuration, so a
        // transient domain can equal a named one with the same structure.
        if (!listCaseInsensitive)
        {
            // Two system-configuration domains are equal by name alone; their subdomains are not
            // compared.
            if ((configId == DomainConfig.SYSTEM_CONFIG) && (d.configId == DomainConfig.SYSTEM_CONFIG))
            {
                return d.getInternalName().equals(this.getInternalName());
            }
            if (configId != DomainConfig.TRANSIENT_CONFIG)
            {
                if (d.configId != DomainConfig.TRANSIENT_CONFIG)
                {
                    if (!this.internalName.equals(d.internalName))
                    {
                        return false;
                    }
                }
            }
        }

        // Equal sizes plus a match for every subdomain of this domain make the comparison
        // independent of order.
        if (subDomains.size() != d.subDomains.size())
        {
            return false;
        }

        // Maybe they are not instementiated in the same order.
        for (int i = 0; i < subDomains.size(); i++)
        {
            boolean good = false;
            Domain sd1 = (Domain) subDomains.elementAt(i);
            for (int j = 0; j < d.subDomains.size(); j++)
            {
                Domain sd2 = (Domain) d.subDomains.elementAt(j);
                if (listCaseInsensitive)
                {
                    if (((DomainImpl) sd1).equalsImpl(sd2, listCaseInsensitive))
                    {
                        good = true;
                        break;
                    }
                }
                else
                {
                    if (sd1.equals(sd2))
                    {
                        good = true;
                        break;
                    }
                }
            }
            if (!good)
            {
                return false;
            }
        }
        return true;
    }

    /**
    * Returns the hashcode of the internal name.
    */
    public int hashCode()
    {
        return this.internalName.hashCode();
    }

    /**
    * Check that the other Domain contains the same backends as this
    */
    public boolean hasSameBackends(Domain domain)
    {
        Domain d;
        Enumeration en = domain.getBackends();
        // Backend lists hold no duplicates, so an equal count plus inclusion of every backend
        // means the two sets are the same. Inclusion is by reference.
        if (domain.getNbrBackends() != this.getNbrBackends())
        {
            return false;
        }
        while (en.hasMoreElements())
        {
            d = (Domain) en.nextElement();
            if (!this.includesBackend(d))
            {
                return false;
            }
        }
        return true;
    }

    /**
    * Clones a domain. Returns a modifiable clone within the configuration -2^62.
    */
    protected Object clone()
    {
        return this.getModifiableClone(DomainConfig.TRANSIENT_CONFIG);
    }

    /**
    * Releases the references held by the Domain object.
    */
    protected void finalize()
    {
        /* Emptying Sub Domain vector */
        if (subDomains != null) {
            subDomains.removeAllElements();
            subDomains = null;
        }
        /* DomainConfig does not have to be destroyed because it's shared */
        config = null;
        /* Emptying the Domain Info cache */
        if (domainInfoCache != null) {
            domainInfoCache.clear();
            domainInfoCache = null;
        }
        /* Backend info */
        backendInfo = null;
        /* Emptying the backends vector */
        if (backends != null) {
            backends.removeAllElements();
            backends = null;
        }
    }

    /*---------- Serialization ----------------------------------------*/

    /**
    * Writes the domain manually on the stream: configuration id, name, then the size
    * and content of the serialized subdomains (0 for a backend).
    */
    public void writeDomain(DataOutput output)
            throws IOException
    {
        // Layout: config id, name, then an int byte count followed by that many bytes. A composite
        // always writes at least the 4-byte subdomain count, so a byte count of 0 marks a backend.
        output.writeLong(configId);

        // Only composite names are translated; the reader translates them back under the same
        // condition.
        if (ResourceBundle.needsTranslation() && !this.backend)
        {
            output.writeUTF(ResourceBundle.getDomainTranslation(false, this.internalName));
        }
        else
        {
            output.writeUTF(this.internalName);
        }

        if (backend)
        {
            output.writeInt(0);
            return;
        }
        // Write into temporary buffer the sub Domains
        ByteArrayOutputStream bab = new ByteArrayOutputStream(500);
        DataOutputStream dos = new DataOutputStream(bab);
        dos.writeInt(subDomains.size()); // how many do we write
        for (int i = 0; i < subDomains.size(); i++)
        {
            ((DomainImpl) subDomains.elementAt(i)).writeDomain(dos);
        }
        // write size and data.
        output.writeInt(bab.size());
        output.write(bab.toByteArray(), 0, bab.size());
    }

    /**
    * Creates a Domain object from serialized infos
    */
    public static Domain readDomain(DataInput input, int version)
            throws IOException, DataException
    {
        long configId;
        // Versions before 5 did not store the configuration id
        if (version < 5)
        {
            configId = DomainConfig.SYSTEM_CONFIG;
        }
        else
        {
            configId = input.readLong();
        }
        DomainConfig conf = DomainConfig.getConfig(configId);

        String domainName = input.readUTF();
        boolean backend = false;
        // The length is read before the name is translated, because whether a translation applies
        // depends on the backend flag taken from it.
        int remaining = input.readInt(); // Remaining bytes.
        if (remaining == 0)
        {
            backend = true;
        }

        // Composite domain names are translated when written, translate them back
        if (ResourceBundle.needsTranslation() && !backend)
        {
            domainName = ResourceBundle.getDomainTranslation(true, domainName);
        }

        // Find if it's already present.
        Domain d = conf.getDomain(domainName);
        if (d != null)
        {
            boolean reuse = false;

            // On the server only system-configuration domains are reused; on the client any
            // non-transient configuration is.
            if (!GlobalConfig.isRunningOnClientSide())
            {
                if (configId == DomainConfig.SYSTEM_CONFIG)
                {
                    reuse = true;
                }
            }
            else
            {
                if (configId != DomainConfig.TRANSIENT_CONFIG)
                {
                    reuse = true;
                }
            }

            // Should we reuse it ?
            if (reuse)
            {
                // The stored subtree is skipped so the stream stays aligned for the next sibling.
                skipRemaining(input, remaining);
                return d; // reuse this set of backends.
            }
        }

        // A backend carries no data in the stream and cannot be recreated, so it must already
        // exist in the configuration.
        if (remaining == 0)
        {
            throw new DataException("Impossible to restore the backend:" + domainName + " that has been removed from the domain hierarchy");
        }

        boolean flatten = false;

        // If the configuration is neither loading nor modifiable, restore into configuration -2^62
        // and flatten the hierarchy.
        if (!conf.isLoading() && !conf.isModifiable())
        {
            conf = DomainConfig.getConfig(DomainConfig.TRANSIENT_CONFIG);
            flatten = true;
        }

        // Legacy VDI: skip the stored internal name
        if (version < 5)
        {
            input.readUTF();
        }

        int nb = input.readInt(); // how many do we read.
        DomainImpl restored = (DomainImpl) conf.createNewDomain(domainName);
        restored.flattened = flatten;
        // restoring stays true until all subdomains are read; it is left set when an exception
        // ends the read.
        restored.restoring = true;
        for (int i = 0; i < nb; i++)
        {
            Domain subd;
            DomainImpl subd2 = null;
            try
            {
                // A DataException from a child leaves the stream aligned: a missing backend has no
                // further bytes, and an emptied composite has consumed its own. IOExceptions still
                // propagate.
                subd2 = (DomainImpl) readDomain(input, version);
            }
            catch (DataException de)
            {
                // Subdomains that can no longer be restored are skipped
                continue;
            }
            // A flattened subdomain contributes its backends directly, each once
            if (subd2.isFlattened())
            {
                Enumeration en = subd2.getBackends();
                while (en.hasMoreElements())
                {
                    subd = (Domain) en.nextElement();
                    if (!restored.subDomains.contains(subd))
                    {
                        restored.addSubDomainAt(subd, restored.getSubDomainsCount());
                    }
                }
            }
            else if (!restored.subDomains.contains(subd2))
            {
                subd = subd2;
                restored.addSubDomainAt(subd, restored.getSubDomainsCount());
            }
        }

        // The domain must keep some subDomains, otherwise it is removed.
        if (restored.getSubDomainsCount() == 0)
        {
            throw new DataException("Impossible to restore the domain:" + domainName + ". All its backends have been removed from the domain hierarchy");
        }

        restored.restoring = false;

        return restored;
    }

    private static void skipRemaining(DataInput dis, int remaining)
            throws IOException
    {
        int toSkip = 0;
        int times = 0;
        // skipBytes may skip fewer bytes than asked. At most 11 calls are made, so a stream that
        // ends early fails with an IOException instead of looping forever.
        while (toSkip < remaining)
        {
            toSkip += dis.skipBytes(remaining - toSkip);
            times++;
            if (times > 10)
            {
                throw new IOException("Impossible to skip expected remaining serialized domain");
            }
        }
    }

    /**
    * Writes the state of this <tt>DomainImpl</tt> object to the <tt>ObjectOutputStream</tt>
    * specified as a parameter.
    */
    private void writeObject(ObjectOutputStream out)
            throws IOException
    {
        // Used for tracking version that wrote/read the streamed object state
        out.writeInt(16);
        writeDomain(out);
    }

    /**
    * Reads the stream containing the saved <tt>DomainImpl</tt> object inthe <tt>ObjectInputStream</tt>
    * specified as a parameter.
    */
    private void readObject(ObjectInputStream in)
            throws IOException
    {
        try
        {
            int version = in.readInt();
            // The instance being deserialized only carries the result; readResolve replaces it
            // with the domain built or reused by readDomain.
            deserializedDomain = readDomain(in, version);
        }
        catch ( calrevik.data.DataException de)
        {
            throw new IOException(de.toString());
        }
    }

    /**
    * Returns the <tt>DomainImpl</tt> object that was read from the stream.
    *
    * @return <tt>DomainImpl</tt> object read from stream
    *
    * @exception   java.io.ObjectStreamException  if readObject did not assign the domain
    */
    private Object readResolve()
            throws ObjectStreamException
    {
        if (deserializedDomain == null)
        {
            throw new InvalidObjectException("Internal error in domainImpl class: readObject did not properly assign transientDeserializedDomain_ member field.");
        }

        return deserializedDomain;
    }

    /* -------------------- Private Methods -----------------------*/
    /**
    * Utility routine that is called to recreate the backend list
    */
    private synchronized void rebuildBackends()
    {
        // A backend's list holds only itself. A composite's list is the distinct backends of its
        // subdomains in first-seen order, deduplicated with equals().
        if (backends == null)
        {
            backends = new Vector();
        }
        else
        {
            backends.removeAllElements(); // flush all
        }

        if (isBackend())
        {
            // A backend is its own only backend.
            backends.addElement(this);
            return;
        }

        Domain d;
        Enumeration en;
        Enumeration en2 = subDomains.elements();
        while (en2.hasMoreElements())
        {
            d = (Domain) en2.nextElement();
            en = d.getBackends();
            while (en.hasMoreElements())
            {
                d = (Domain) en.nextElement();
                if (!backends.contains(d))
                {
                    backends.addElement(d);
                }
            }
        }
    }

    private boolean isFlattened()
    {
        return flattened;
    }

    private void initialize()
    {
        subDomains = new Vector(5);
        domainInfoCache = new Hashtable(5);
        backend = false;
        modifiable = true;
        flattened = false;
    }

    protected void invalidateDomainInfos()
    {
        // Entries stay in the cache; each cached DomainInfoImpl is marked invalid instead. Every
        // cached value must therefore be a DomainInfoImpl.
        if (domainInfoCache.size() > 0)
        {
            Locale l;
            for (Enumeration en = domainInfoCache.keys(); en.hasMoreElements(); )
            {
                l = (Locale) en.nextElement();
                ((DomainInfoImpl) domainInfoCache.get(l)).invalidate();
            }
        }
    }

    /**
     * Depth-first search: the first match in enumeration order is returned, and null if none is
     * found.
     */
    private Domain findSubDomain(String domainName, Domain domain)
    {
        Domain d2;

        Enumeration en = domain.getSubDomains();
        while (en.hasMoreElements())
        {
            Domain d = (Domain) en.nextElement();
            if (domainName.equals(d.getInternalName()))
            {
                return d;
            }
            else
            { // recurse on the other subdomains
                d2 = findSubDomain(domainName, d);
                if (d2 != null)
                {
                    return d2;
                }
            }
        }
        return null; // nothing found.
    }
}
