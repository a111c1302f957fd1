package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;

public class DomainConfig implements Serializable {

    /**
     * Changing this breaks reading of previously serialized configs; the stream format version is
     * written separately in writeTo.
     */
    static final long serialVersionUID = 123L;

    /**The current config id */
    private long configId;
    private Domain defaultDomain;
    private Domain rootDomain;
    private boolean readOnly;

    /** Domains (including backends) by name */
    private Hashtable domains;

    /** Locale to domain info tables, by domain name */
    private Hashtable domainInfos;

    private Hashtable backendInfos;

    private boolean loading = false;
    private boolean modifiable = true;

    /** Registered configs by id */
    private static HashMap configs = new HashMap(2);

    /** The id of the system config. */
    public static final long SYSTEM_CONFIG = 0L;
    /** The id of the transient config (negative number) */
    public static final long TRANSIENT_CONFIG = Long.MIN_VALUE / 2; 

    public static synchronized DomainConfig getConfig(long id) {
        DomainConfig conf = (DomainConfig) configs.get(new Long(id));
        if (conf == null) {
            DomainConfig newCfg = new DomainConfig(id);
            configs.put(new Long(id),newCfg);
            return newCfg;
        } else {
            return conf;
        }
    }

    /**
     * Return a new config that is not the system config SYSTEM_CONFIG neither the transient config TRANSIENT_CONFIG
     * and not already registered with other configs (no collision).
     */
    public synchronized static DomainConfig newConfig() {
      // Ids count down from -2, so SYSTEM_CONFIG (0) is never reached; with -2 and -3 taken, the
      // result is -4.
      long id = -2L;
      // loop to avoid collisions
      while (isConfigIdUsed(id) || id == TRANSIENT_CONFIG || id == SYSTEM_CONFIG) id--;
      return getConfig(id);
    }

    public synchronized static void unregisterConfig(long cfgId) {
        // getConfig creates and registers a config when the id is unknown, so cfg is never null
        // here; such a new config is removed again just below.
        DomainConfig cfg = getConfig(cfgId);
        if (cfg!=null)
          cfg.clearMaps();
        configs.remove(new Long(cfgId));
    }

    /** Unregister all configs except SYSTEM_CONFIG */
    public synchronized static void resetTransientDomainConfigs() {
      // getConfig creates the system config if absent, so the new registry always holds it; every
      // other config is dropped without clearMaps.
      DomainConfig current = getConfig(SYSTEM_CONFIG); //system config
      configs = new HashMap(2);
      configs.put(new Long(SYSTEM_CONFIG),current);
    }

    /** Unregister all configs except SYSTEM_CONFIG */
    protected synchronized static void resetRegistry() {
      DomainConfig current = getConfig(SYSTEM_CONFIG); //system config
      configs = new HashMap(2);
      configs.put(new Long(SYSTEM_CONFIG),current);
    }

    /** Return true iff the given id is already used */
    public synchronized static boolean isConfigIdUsed(long cfgId) {
        return ((DomainConfig) configs.get(new Long(cfgId)) != null);
    }

    /**
     * Force to bind the given config.
     * @return The older bound config.
     */
    public synchronized static DomainConfig rebindConfig(DomainConfig config) {
        long configId = config.configId;
        // old is null when no config was bound to this id.
        DomainConfig old = (DomainConfig) configs.get(new Long(configId));
        configs.put(new Long(configId),config);
        return old;
    }

    public static String extractDisplayName(String name) {
        // "a/b/c" gives "c", a name without '/' is returned unchanged, and "a/" gives an empty
        // string.
        int ix = name.lastIndexOf('/');
        if (ix == -1) {
          return name;
        } else {
          return name.substring(ix + 1);
        }
    }

    //////// Edition methods

    public void makeUnmodifiable() {
        readOnly = true;
        modifiable = false;
        makeUnmodifiableRecursively((EditableDomain) getRootDomain());
    }

    public boolean deleteDomain(String name) {
        Domain domain = getDomain(name);
        if (domain != null) {
            // only remove domains no longer referenced from the root tree
            if (getDomainOccurenceIn(getRootDomain(), domain) == 0) {
                domains.remove(name);
                return true;
            }
        }
        return false;
    }

    // return nb occurences of domain2 in domain
    public int getDomainOccurenceIn(Domain domain, Domain domain2) {
        // Subdomains are matched by identity; a domain under two parents counts twice, and
        // backends are counted but not descended into.
        Domain subDomain;
        int count = 0;
        Enumeration e = domain.getSubDomains();
        while (e != null && e.hasMoreElements()) {
            subDomain = (Domain) e.nextElement();
            if (subDomain == domain2) {
                count += 1;
            }
            if (!subDomain.isBackend()) {
                // recurse on subdomain (except if backend)
                count += getDomainOccurenceIn(subDomain, domain2);
            }
        }
        return count;
    }

    public boolean renameDomain(String name,String newName) {
        Domain domain = getDomain(name);
        Domain potentialTarget = getDomain(newName);
        // Fails when the source is missing or the target name is taken, including renaming a
        // domain to its own name.
        if (domain==null || potentialTarget!=null) {
          return false;
        } else {
          ((DomainImpl)domain).setInternalName(newName);
          domains.put(newName,(EditableDomain)domain);
          domains.remove(name);
          // the infos follow the domain to its new name
          if (domainInfos.get(name) != null)
            domainInfos.put(newName, domainInfos.remove(name));
          if (backendInfos.get(name) != null)
            backendInfos.put(newName, backendInfos.remove(name));
          return true;
        }
    
     }

    //////////// Domain edition

    /**
     * Creates a new domain with a name not yet used, derived from the given one.
     */
    public EditableDomain createNewDomain(String name) {
        // collision check: append an increasing suffix until the name is free
        String newName = name;
        // With "d" and "d1" taken, the result is "d2"; the suffix is appended to the original
        // name, not to the last candidate.
        int suffix = 0;
        while (getDomain(newName)!=null) {
          suffix+=1;
          newName = name + suffix;
        }
        DomainImpl domain = new DomainImpl(newName, configId, false);
        boolean register = false;
        if (!GlobalConfig.isRunningOnClientSide()) {
          // server-side: register only in the system config
          if (configId==SYSTEM_CONFIG) { 
            register=true;
          }
        } else {
          // client-side: register in every config except the transient one
          if (configId!=TRANSIENT_CONFIG) { 
            register=true;
          }
        }
        // An unregistered domain is still returned, but getDomain cannot find it, so a later call
        // with the same name yields the same name again.
        if (register) {
          domains.put(newName, domain);
        }
        return domain;
    }

    /**
     * Creates a backend and registers its info,
     * or returns the existing domain with the same name.
     */
    public Domain createNewBackend(String name, BackendInfo info) {
      // An existing domain of that name is returned as is, even a non-backend, and the given info
      // is not stored.
      Domain exDomain = getDomain(name);
      if (exDomain!=null) {
        return exDomain;
      }
      DomainImpl bck = new DomainImpl(name, configId, true);
      domains.put(name, bck);
      backendInfos.put(name, info);
      return bck;
    }

    /**
     * Builds a backend from scratch with actions and usecases
     */
    public Domain createNewBackend(String name, BackendInfo bckInfo, Vector ucs, Vector acs) {
      Domain bck = createNewBackend(name,bckInfo);
      ((DomainInfoImpl)bck.getDomainInfo(ResourceBundle.DEFAULT_LOCALE_OBJ)).setLists(ucs,acs); 
      return bck;
    }

    /**
     * Replaces the backend infos with the given ones (by backend name).
     */
    public void updateBackendInfo(Map m) {
        // update
        for (String name : (Set<String>) m.keySet()) {
          // Names absent from the map keep their previous info; entries are overwritten, never
          // removed.
          backendInfos.put(name,m.get(name));
        }
        // reset all the domain infos to force recompute
        ((DomainImpl) getRootDomain()).invalidateDomainInfos();
    }

    /**
     * Return the default domain.
     */
    public Domain getDefaultDomain() {
        return defaultDomain;
    }

    public Domain setDefaultDomain(Domain defaultDom) throws DataException {
        if (readOnly) {
          throw new DataException("Impossible to modify this read-only object");
        } else if (defaultDom == null) {
          throw new DataException("Null defaultDom argument");
        }
        Domain old = defaultDomain;
        defaultDomain = defaultDom;
        return old;
    }

    /**
     * Return the root domain.
     */
    public Domain getRootDomain() {
        return rootDomain;
    }

    public Domain setRootDomain(Domain rootDomain) throws DataException {
        if (readOnly) {
          throw new DataException("Impossible to modify this read-only object");
        } else if (rootDomain == null) {
          throw new DataException("Null root argument");
        }
        Domain old = this.rootDomain;
        this.rootDomain = rootDomain;
        return old;
    }

    /**
     * Return the domain which full name is "fullName".
     * @param fullName the full type (i.e. with compound internal name) name
     * @return the domain which full name is "fullName" and null if none.
     * May return backend also.
     */
    public Domain getDomain(String fullName) {
        return (Domain) domains.get(fullName);
    }

    public int getDomainCount() {
        return domains.size();
    }

    protected boolean isModifiable() {
        return modifiable;
    }

    ////////////// Domain info access

    /**
     * Return the domain info of the domain identified by its fullName.
     * @param fullName
     * @param locale
     * @return The domain info of the domain identified by its fullName.
     * @throws DataException if there exists no domain which full name is fullName
     */
    public DomainInfo getDomainInfo(String fullName, Locale locale) throws DataException {
      DomainInfo result = null;
      Hashtable infos = getLocaleInfos(fullName);
      result = (DomainInfo) infos.get(locale);
      // Infos are computed lazily and cached per locale; getLocaleInfos above has already thrown
      // for an unknown name.
      if (result == null) {
          // check exists before compute
          Domain domain = getDomain(fullName);
        if (domain == null) {
          throw new DataException("Unknown domain name:" + fullName);
        } else {
          result = new DomainInfoImpl(domain, locale);
          //init parameters 
          if (!(locale.equals(ResourceBundle.DEFAULT_LOCALE_OBJ))){
            // A non-default locale copies the default locale's name and description only when that
            // info is already cached; otherwise it falls back to the full name.
            DomainInfo defaultResult = (DomainInfo) infos.get(ResourceBundle.DEFAULT_LOCALE_OBJ);
            if (defaultResult !=null){
              result.setDisplayName(defaultResult.getDisplayName());
              result.setDescription(defaultResult.getDescription());
              }
            else{
              result.setDisplayName(fullName);
              result.setDescription(DataConstants.DOMAIN_DEFAULT_DESCR);
              }
          }else{
              result.setDisplayName(fullName);
              result.setDescription(DataConstants.DOMAIN_DEFAULT_DESCR);
          }
          infos.put(locale,result);
          }
       }
       return result;
     }

    /**
     * Return the info table (locale to domain info) for domain fullName.
     * @param fullName
     * @return The locale info table, created empty if missing.
     * @throws DataException if there exists no domain which full name is fullName
     */
    protected Hashtable getLocaleInfos(String fullName) throws DataException {
        // The per-locale table is created on first access, and only for a name present in domains.
        Hashtable result = (Hashtable) domainInfos.get(fullName);
        if (result == null) {
          if (getDomain(fullName) == null) {
            //domain name doesn't exist
              throw new DataException("Unknown domain name:" + fullName);
          }
          result = new Hashtable(3);
          domainInfos.put(fullName, result);
        }
        return result;
    }

    ///////////////////// backend access

    public BackendInfo getBackendInfo(String fullName) throws DataException {
        BackendInfo result = (BackendInfo) backendInfos.get(fullName);
        // A registered non-backend domain yields null here; only a name absent from both tables
        // throws.
        if (result == null && getDomain(fullName) == null) {
          throw new DataException("Unknown backend:" + fullName);
        }
        return result;
    }

    ////////////////////// Other stuff

    protected boolean isLoading() {
        return loading;
    }

    private void makeUnmodifiableRecursively(EditableDomain domain) {
        domain.makeUnmodifiable();
        Enumeration subs = domain.getSubDomains();
        // Unlike getDomainOccurenceIn, this descends into backends and does not tolerate a null
        // enumeration.
        while (subs.hasMoreElements()) {
            makeUnmodifiableRecursively((EditableDomain) subs.nextElement());
        }
    }

    ///////////////////////////// initialisation and creation

    /**
     * Building a config.
     */

    private DomainConfig(long configId) {
        // The maps must exist before createNewDomain below puts into domains.
        initMaps();
        // set the current configId
        this.configId = configId;
        // configId must be set first, because createNewDomain reads it to decide whether the new
        // domain goes into the domains table.
        rootDomain = createNewDomain("defaultEmpty");
        defaultDomain = rootDomain;
    }

    //////////////////////////////////////////////////////////////////////////////////

    // internal configId maintenance

    /** access configId */
    public long getConfigId() {
        return configId;
    }

    //////////////////// transient maps

    private void initMaps() {
        // Reached during deserialization too, when the static registry may not yet be set.
        if (configs == null)
          synchronized (this.getClass()){
            configs = new HashMap(2);
        }
        domainInfos = new Hashtable(20);
        backendInfos = new Hashtable(20);
        domains = new Hashtable(20);
        readOnly = false;
    }

    /////////////////////// output binary stream

    private void writeTo(DataOutput out) throws IOException {
        // lock modifiablity for writing: potential RW data corruption while serializing
        boolean wasModifiable = modifiable;
        // Edits are blocked while writing; the flag is restored only after the whole write
        // completes.
        modifiable = false;

        // stored format version
        out.writeInt(16);
        out.writeLong(configId);

        // writing non default info
        out.writeBoolean(readOnly);

        //backendInfos
        Hashtable savedBDs = (Hashtable) backendInfos.clone();
        // The clones keep the live maps intact; only entries whose domain is reachable from the
        // root or the default domain are written.
        removeUnreferenced(savedBDs);
        out.writeInt(savedBDs.size());
        for (Enumeration keys = savedBDs.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            ((BackendInfoImpl) savedBDs.get(key)).writeTo(out);
        }
        // writing the root
        ((DomainImpl) rootDomain).writeDomain(out);
        // writing the default
        ((DomainImpl) defaultDomain).writeDomain(out);

        // copied and cutted domain infos 
        Hashtable savedInfos = (Hashtable) domainInfos.clone();

        removeUnreferenced(savedInfos);

        out.writeInt(savedInfos.size());
        for (Enumeration keys = savedInfos.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            Hashtable dinfos = (Hashtable) savedInfos.get(key);
            out.writeInt(dinfos.size());
            Enumeration locales = dinfos.keys();
            while (locales.hasMoreElements()) {
                Locale locale=(Locale) locales.nextElement();
                out.writeUTF(locale.getLanguage());
                out.writeUTF(locale.getCountry());
                out.writeUTF(locale.getVariant());
                ((DomainInfoImpl) dinfos.get(locale)).writeTo(out);
            }
        }
        modifiable = wasModifiable;
    }

    private void readFrom(DataInput in) throws IOException,DataException {
        loading = true;
        // modifiable stays false after a read, since nothing below sets it back.
        modifiable = false;
        int version = in.readInt();
        configId = in.readLong();
        // as soon as read id, do register
        registerConfig(configId, this);
        readOnly = in.readBoolean();

        // backends
        int backendCount = in.readInt();
        for (int i = 0; i < backendCount; i++) {
            String key = in.readUTF();
            createNewBackend(key, new BackendInfoImpl(in, version));
        }
        // reading the roots
        rootDomain = DomainImpl.readDomain(in, version);
        // The root and default domains are listed under fixed names only when translation is
        // needed.
        if (ResourceBundle.needsTranslation()) {
          domains.put(DataConstants.ROOT_DOMAIN_NAME, rootDomain);
        }
        defaultDomain = DomainImpl.readDomain(in, version);
        if (ResourceBundle.needsTranslation()) {
          domains.put(DataConstants.DEFAULT_DOMAIN_NAME, defaultDomain);
        }
        int infoCount = in.readInt();
        for (int i = 0; i < infoCount; i++) {
            // domain infos
            String key = in.readUTF();
            // Backends are read before the infos, so backendInfos already holds every backend name
            // and those keys are left untranslated.
            if (ResourceBundle.needsTranslation()) {
              // backend names are not translated
              if (backendInfos.get(key) == null) {
                key = ResourceBundle.getDomainTranslation(true,key);
              }
            }
            Hashtable samples = (Hashtable) domainInfos.get(key);
            if (samples == null) {
                samples = new Hashtable(5);
                domainInfos.put(key, samples);
            }
            int localeCount = in.readInt();
            for (int j = 0; j < localeCount; j++) {
              String lang = in.readUTF();
              String country = in.readUTF();
              String variant = in.readUTF();
              Locale locale = new Locale(lang,country,variant);
              // dom is null when the key names no registered domain.
              Domain dom = getDomain(key);
              samples.put(locale,new DomainInfoImpl(in, version, dom,locale));
            }
        }
        // terminate loading mode
        loading = false;
    }

    private static synchronized void registerConfig(long configId,DomainConfig dm){
      configs.put(new Long(configId),dm);
    }


    /////////////////////////// seriable facade

    private void writeObject(ObjectOutputStream o) throws IOException {
        writeTo(o);

    }

    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
        try {
            // Deserialization runs neither the constructor nor the field initialisers, and
            // writeObject writes no default fields, so the maps must be built here before readFrom
            // fills them.
            initMaps();
            readFrom(o);
        } catch (DataException e) {
            // transforming the nested DataException into an IOException
            throw new IOException("Impossible to restore DomainConfig object. Caught:" + e.toString());
        }
    }

    /**
     * Removes the entries whose domain is reachable neither from the root nor from the default domain.
     */
    private void removeUnreferenced(Hashtable saves) {
        Vector removing = new Vector(5);
        for (Enumeration keys = saves.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            Domain dom = getDomain(key);
            if (!((DomainImpl) rootDomain).hasSubDomain(dom) && !((DomainImpl) defaultDomain).hasSubDomain(dom)){
              removing.addElement(key);
            }
        }

        // Keys are gathered first and removed afterwards, so the table is not changed while its
        // keys are being enumerated.
        for (Enumeration keys = removing.elements(); keys.hasMoreElements();) {
            saves.remove((String)keys.nextElement());
        }
    }

    /**
     * Releases the domains and all maps.
     */
    private void clearMaps() {
        // After this, any lookup on this instance throws NullPointerException, since the maps are
        // gone.
        defaultDomain = null;
        rootDomain = null;
        domains = null;
        domainInfos = null;
        backendInfos = null;
    }

}
