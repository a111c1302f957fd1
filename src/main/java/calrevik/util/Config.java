/*
 * Builds the server's in-memory configuration at construction: it starts the adapter factory and
 * allocator, builds the domain tree from the domains properties file, and then fills in per-locale
 * display names, descriptions and translation tables. The constructor fixes the order: the
 * allocator must exist before any backend domain is created, and the domain tree must exist before
 * backend translations and domain info are filled in. The static tables (property sets per locale,
 * resource managers, config properties) are shared by every caller and stay null until a
 * constructor that loads wrappers finishes. When the allocator reports a reload, backend info is
 * rebuilt and the registered reload listeners are notified.
 */
package calrevik.util;

import java.awt.Point;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import calrevik.adapter.definition.AdapterBundleConfig;
import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.serverapi.Allocator;
import calrevik.adapter.serverapi.AllocatorListener;
import calrevik.adapter.serverapi.WDKException;
import calrevik.adapter.serverapi.WDKFactory;
import calrevik.data.BackendInfo;
import calrevik.data.BackendInfoFactory;
import calrevik.data.BackendInfoImpl;
import calrevik.data.DataConstants;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.DomainInfo;
import calrevik.data.DomainInfoImpl;
import calrevik.data.EditableDomain;
import calrevik.server.TrimmerLog;
import calrevik.server.security.PermissionException;

/**
 * Server configuration: loads the domain tree, the backends and the
 * localized descriptions and translations.
 */
public class Config extends ConfigRoot implements AllocatorListener {
    /**
     * Obtained from the adapter factory in the constructor; createDomain, WDKReloaded and
     * populateDomainInfoForLocale read backend configs through it, so it must be set before
     * loadDomainConfig runs.
     */
    private Allocator allocator;
    protected static boolean quietMode = false;
    /**
     * Set from the "calrevik.click" system property, which defaults to "Yes"; any case of "yes"
     * turns it on.
     */
    protected static boolean clickEnabled = false;

    /**
     * Maps a language code string to a translated copy of the config properties; built only by
     * initLocaleProperties, so it is null until then.
     */
    protected static java.util.Hashtable propertiesByLocale = null;
    protected static Properties configProperties = null;
    /**
     * Maps a language code (Locale.getLanguage()) to its ResourceManager; it is recreated on each
     * full construction and filled by loadResourceManagers.
     */
    private static Hashtable resourceManagers = null;

    public static final String DOMAIN_DESCRIPTION_PATH_PREFIX =
        "/conf/domainDescription_";

    public static final String RMI_REGISTRY_HOST_KEY =
        "calrevik.server.rmi.registryHost";
    public static final String RMI_REGISTRY_PORT_KEY =
        "calrevik.server.rmi.registryPort";
    public static final String RMI_BINDING_NAME_KEY =
        "calrevik.server.rmi.bindingName";

    public static final String RMI_API_NAME = "calrevik.RmiApi";

    public static final String ATTRIBUTES_DESCRIPTION_PATH_PREFIX =
        "/conf/attributesDescription_";

    private Point origin = new Point(-180, 85);
    private boolean keepModifiable = false;

    public Config(String root) throws ConfigException, AdapterException, PermissionException {
        this(root, true, false);
    }

    public Config(String root, boolean boolLoadWrappers) throws ConfigException, AdapterException, PermissionException {
        this(root, boolLoadWrappers, false);
    }

    public Config(
        String root,
        boolean boolLoadWrappers,
        boolean boolQuietMode)
        throws ConfigException, AdapterException, PermissionException {
        this(root, boolLoadWrappers, boolQuietMode, false, true);
    }

    public Config(
        String root,
        boolean boolLoadWrappers,
        boolean boolQuietMode,
        boolean keepModifiable,
        boolean useAllocator)
        throws ConfigException, AdapterException, PermissionException {
        super(root);

        // initialized is inherited; when it is false after super(root), the constructor returns
        // before any loading is done.
        if (initialized == false) {
            return;
        }

        // Stays false for the whole load and is set back to true only on the last line, so any
        // exception thrown in between leaves it false.
        initialized = false;
        // The table is sized to the number of supported locales because loadResourceManagers puts
        // one manager per locale.
        resourceManagers =
            new Hashtable(
                ResourceBundle.getSupportedLocaleObject().length);

        this.keepModifiable = keepModifiable;
        this.quietMode = boolQuietMode;

		String strEnabled =
			System.getProperty(
				"calrevik.click",
				"Yes");
        this.clickEnabled = strEnabled.equalsIgnoreCase("Yes");

		if (clickEnabled) {
			if (! quietMode) {
				System.out.println(ResourceBundle.getMessage("Config.ProgressReportMode"));
			}
        }

        // The domains file path defaults to "/conf/domains.conf" and is resolved against
        // getRoot(); trimming guards against stray whitespace in the property value.
        String strDomainsConfig =
            System.getProperty(
                "calrevik.domainPath",
                "/conf/domains.conf");

        strDomainsConfig = strDomainsConfig.trim();

        Properties domainProperties =
            PropsUtil.loadProperties(null, getRoot() + strDomainsConfig);

        if (boolLoadWrappers && ! quietMode) {
            System.out.println(ResourceBundle.getMessage("Config.LoadingWrappers"));
        }

        // The adapter factory has to be set up and the allocator obtained before loadDomainConfig,
        // because createDomain asks the allocator for each backend's config.
        try {
            WDKFactory.init(
                new TrimmerConfigAdapter(this),
                boolQuietMode);
            this.allocator = WDKFactory.getAllocator(useAllocator);
            this.allocator.registerListener(this);
        } catch (WDKException ex) {
            ex.printStackTrace();

            // A WDKException becomes a ConfigException; the exception's custom message is kept
            // only when it has one, and its property is passed on in both cases.
            if (ex.getCustomMsg() == null) {
                throw new ConfigException(ex.getProperty());
            } else {
                throw new ConfigException(
                    ex.getCustomMsg(),
                    ex.getProperty());
            }
        }
        loadDomainConfig(domainProperties, boolLoadWrappers);

        // With wrappers off, the resource managers, config properties and per-locale properties
        // are never built, so the static getters for them keep returning null.
        if (boolLoadWrappers) {
            // Load config properties and descriptions properties

            initConfigProperties();
            // Must run after loadDomainConfig because loadBackendTranslations reads the root
            // domain of the system config; it also needs the resourceManagers table created above.
            loadResourceManagers();
            // Must follow initConfigProperties, which creates the configProperties object that
            // this step writes into and clones for each locale.
            initLocaleProperties();

            if (! quietMode) {
                System.out.println(ResourceBundle.getMessage("Config.WrappersLoaded"));
            }
        }
        initialized = true;
    }

    public Allocator getAllocator() {
        return this.allocator;
    }

    /**
     * Keys are the strings from ResourceBundle.getSupportedLocale(); the lookup fails if called
     * before a constructor with wrappers enabled has run.
     */
    public static Hashtable getPropertiesForLocale(String strLanguage) {
        return (Hashtable) propertiesByLocale.get(strLanguage);
    }

    public static boolean isClickEnabled() {
        return clickEnabled;
    }

    public static int[] getScheduledDays() {

        String strResult = null;

        // Each recognised token fills the next slot, and position ends as the count of days
        // actually found.
        int daysOfweekIndex[] = new int[7];
        int position = 0;

        if ((strResult == null) || (strResult.length() == 0)) {
            return new int[0];
        }

        StringTokenizer st = new StringTokenizer(strResult, ",");
        String day;

        // Tokens are matched case-insensitively against three-letter English day names and
        // converted to Calendar constants; any other token is skipped without using a slot.
        while(st.hasMoreTokens()){
            day = st.nextToken();

            if(day.equalsIgnoreCase("mon")){
                daysOfweekIndex[position++] = Calendar.MONDAY;
                continue;
            }

            if(day.equalsIgnoreCase("tue")){
                daysOfweekIndex[position++] = Calendar.TUESDAY;
                continue;
            }

            if(day.equalsIgnoreCase("wed")){
                daysOfweekIndex[position++] = Calendar.WEDNESDAY;
                continue;
            }

            if(day.equalsIgnoreCase("thu")){
                daysOfweekIndex[position++] = Calendar.THURSDAY;
                continue;
            }

            if(day.equalsIgnoreCase("fri")){
                daysOfweekIndex[position++] = Calendar.FRIDAY;
                continue;
            }

            if(day.equalsIgnoreCase("sat")){
                daysOfweekIndex[position++] = Calendar.SATURDAY;
                continue;
            }

            if(day.equalsIgnoreCase("sun")){
                daysOfweekIndex[position++] = Calendar.SUNDAY;
            }
        }

        // The result is trimmed to exactly the number of days found, e.g. "mon,xyz,fri" gives
        // {Calendar.MONDAY, Calendar.FRIDAY}.
        int[] daysOfWeek = new int[position];

        System.arraycopy(daysOfweekIndex, 0, daysOfWeek, 0, daysOfWeek.length);

        return daysOfWeek;
    }

    /**
     * Returns {fromHour, fromMinute, untilHour, untilMinute}; the values are parsed from the four
     * strings below.
     */
    public static int[] getScheduledQueryTimeRange() {
        String strFrom = "0";
        String strUntil ="0";
        String strFromMin = "0";
        String strUntilMin = "0";

        int fromTimeHours = 0;
        int fromTimeMinutes = 0;
        int untilTimeHours = 0;
        int untilTimeMinutes = 0;

        boolean errorOccured = false;
        int[] timearray = new int[4];

        try{
            fromTimeHours = Integer.parseInt(strFrom);
            fromTimeMinutes = Integer.parseInt(strFromMin);
            untilTimeHours = Integer.parseInt(strUntil);
            untilTimeMinutes = Integer.parseInt(strUntilMin);

            // All four values must be in clock range (hours 0 to 23, minutes 0 to 59); otherwise
            // the whole range is replaced by the fallback below.
            if(!(fromTimeHours>=0 &&
                fromTimeHours<24&&
                fromTimeMinutes>=0 &&
                 fromTimeMinutes<60&&
                untilTimeHours>=0&&
                 untilTimeHours<24&&
                 untilTimeMinutes>=0 &&
                 untilTimeMinutes<60)){
                errorOccured = true;
            }
        }catch (NumberFormatException nfe){
            errorOccured = true;
        }

        // On a parse or range error, Assert.check is called with false and the message, then the
        // fallback range 0:01 to 6:00 is used.
        if(errorOccured){
            Assert.check(
                false,
                "Config: Invalid number format for the time range of scheduled queries");
            fromTimeHours = 0;
            fromTimeMinutes = 1;
            untilTimeHours = 6;
            untilTimeMinutes = 0;
        }

        // A start of exactly midnight is moved one minute later; with the strings above
        // ("0","0","0","0") the method returns {0, 1, 0, 0}.
        if (fromTimeHours == 0 && fromTimeMinutes == 0) {
            fromTimeMinutes = 1;
        }

        timearray[0] = fromTimeHours;
        timearray[1] = fromTimeMinutes;
        timearray[2] = untilTimeHours;
        timearray[3] = untilTimeMinutes;

        return timearray;
    }

    /**
     * @return name of file containing reports path + filename.
     */
    public static File getScheduledReportFile() {
        String strResult = System.getProperty("calrevik.scheduledQueryReport");
        if (strResult != null){
            strResult = strResult.trim();
        }
        // The language suffix comes from the current ResourceBundle locale, e.g. "_de" for German.
        String strLocale = "_" + ResourceBundle.getLocaleObject().getLanguage();

        // Without the "calrevik.scheduledQueryReport" property, "/conf/MailerReport.rtl" is used;
        // a given value gets a leading "/" if it lacks one so that it joins cleanly onto the root.
        if (strResult == null) {
            strResult = "/conf/MailerReport.rtl";
        } else  // does not start with a /
            if (! strResult.startsWith("/")) {
                strResult = "/" + strResult;
        }

        String strFile = null;
        // The language suffix goes before the last dot: "reports/Mail.rtl" with language "de"
        // becomes "/reports/Mail_de.rtl", and a name with no dot simply gets "_de" appended.
        int pos = strResult.lastIndexOf('.');

        if (pos == -1) {
            strFile = strResult + strLocale;
        } else {
            String strFilePrefix = strResult.substring(0, pos);

            String strFileSuffix =
            strResult.substring(pos, strResult.length());

            strFile = strFilePrefix + strLocale + strFileSuffix;
        }

        // The final path is getRoot() plus the localized relative path.
        strFile = getRoot() + strFile;
        return new File(strFile);
    }

	/**
	 * Returns null for a language with no loaded manager; the resourceManagers table itself only
	 * exists once a Config has been constructed.
	 */
	public static ResourceManager getResourceManager(Locale locale) {
		return (ResourceManager)resourceManagers.get(locale.getLanguage());
	}

    /**
     * Resolves the host through lookupLocalHostName; the result is used as the {0} argument of the
     * embedded object servlet URL.
     */
    public static String getServerHost() {
        String result = null;

        if (result == null) {
            result = lookupLocalHostName();
        }
        return result;
    }

    /**
     * Returns the fixed string "2828", which fills the {1} argument of the embedded object servlet
     * URL.
     */
    public static String getRmiPort() {
        String result = null;
        if (result == null) {
            result = "2828";
        }
        return result;
    }

    /**
     * Looks up the local host
     */
    public static String lookupLocalHostName() {
        String result = null;

        // If the local host name cannot be resolved, the exception is logged and "localhost" is
        // returned, so callers always get a non-null name.
        try {
            result = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            TrimmerLog.dumpException(e);
            result = "localhost";
        }
        return result;
    }

	/**
	 * Null until a constructor with wrappers enabled has run initConfigProperties.
	 */
	public static Properties getConfigProperties () {
		return configProperties;
	}

    /**
     * Allocator callback: each backend's info is rebuilt from its new config, then domain info is
     * refilled for every locale, and finally the reload listeners are notified.
     */
    public void WDKReloaded() {
        System.out.println(ResourceBundle.getMessage("Config.ReLoadingWrappers"));

        DomainConfig domainConfig = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG);
        Domain rootDomain = domainConfig.getRootDomain();

        // Walks every backend under the root domain; the backend's internal name is the key used
        // both for the allocator and for the update map.
        Enumeration eDomains = rootDomain.getBackends();
        Map mapBackendNames2Info = new HashMap();

        while (eDomains.hasMoreElements()) {
            Domain domain = (Domain)eDomains.nextElement();
            String backendName = domain.getInternalName();

            try {
                BackendConfig config = allocator.getBackendConfig(backendName);

                mapBackendNames2Info.put(
                    backendName,
                    createBackendInfo(config, backendName)
                );

            } catch (AdapterConfigException ex) {
                // A backend whose config cannot be read is logged and left out of the map, so a
                // single bad backend does not stop the reload for the others.
                TrimmerLog.dumpException(ex);
            }
        }

        domainConfig.updateBackendInfo(mapBackendNames2Info);
        // Display names and descriptions are re-applied after the backend info update so that they
        // reflect the new backend configs.
        populateDomainInfo(domainConfig, rootDomain);

        if (reloadListeners == null) {
            return;
        }

        Iterator iter;
        // The listener set is copied under the same Config.class lock used by the static
        // synchronized add and remove methods; iterating the copy lets listeners register or
        // unregister during reload() without disturbing the loop.
        synchronized (Config.class) {
            iter = new HashSet(reloadListeners).iterator();
        }

        while (iter.hasNext()) {
            ReloadListener listener = (ReloadListener)iter.next();
            try {
                listener.reload();
            } catch (Throwable ex) {
                // Anything a listener throws, Errors included, is logged, and the remaining
                // listeners are still called.
                TrimmerLog.dumpException(ex);
            }
        }

    }

    /**
     * Created lazily by the first addReloadListener call; while it is null, WDKReloaded notifies
     * no one.
     */
    private static HashSet reloadListeners;

    /**
     * Because this is a HashSet, adding the same listener twice registers it only once.
     */
    public static synchronized void addReloadListener(ReloadListener listener) {
        if (reloadListeners == null) {
            reloadListeners = new HashSet();
        }

        reloadListeners.add(listener);
    }

    public static synchronized void removeReloadListener (ReloadListener listener) {
        if (reloadListeners == null) {
            return;
        }
        reloadListeners.remove(listener);
    }

    /**
     * Both the system and transient configs are unregistered first, so the tree is rebuilt from
     * the properties on every construction.
     */
    private void loadDomainConfig (Properties domainProperties, boolean boolLoadWrappers) throws ConfigException {
        DomainConfig.unregisterConfig(DomainConfig.SYSTEM_CONFIG);
		DomainConfig.unregisterConfig(DomainConfig.TRANSIENT_CONFIG);

        DomainConfig config = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG);

        // Builds the whole tree recursively from the ROOT_DOMAIN_NAME entry.
        Domain root = createDomain(DataConstants.ROOT_DOMAIN_NAME, config, domainProperties, boolLoadWrappers);

        Domain defaultDomain = null;

        // Default domain selection: a root with no children is itself the default; otherwise the
        // first child whose name does not start with "JSP" is chosen, and a "JSP" child that comes
        // first with sub-domains gives its first sub-domain instead.
        if (root.getSubDomainsCount() == 0) {
            defaultDomain = root;
        } else {
            Domain subDomain = null;
            for (
				Enumeration eSubDomains = root.getSubDomains();
                eSubDomains.hasMoreElements();) {

                subDomain = (Domain)eSubDomains.nextElement();

                // Example: children JSPa (empty), Sales gives Sales; children JSPb with
                // sub-domains [X, Y] first gives X.
                if (subDomain.getInternalName().startsWith("JSP") == false) {
                    defaultDomain = subDomain;
                    break;
                } else {
                    if (subDomain.getSubDomainsCount() > 0) {
                        defaultDomain = (Domain)subDomain.getSubDomains().nextElement();
                        break;
                    }
                }
            }

            // When every child is a "JSP" domain without sub-domains, the first child is used.
            if (defaultDomain == null) {
                defaultDomain = (Domain)root.getSubDomains().nextElement();
            }
        }

        // A DataException from setting the root or default domain is swallowed, and loading goes
        // on.
        try {
            config.setRootDomain(root);
            config.setDefaultDomain(defaultDomain);
        } catch (DataException ex) {
        }

        // Without wrappers, backend configs were not read, so there is nothing to build the
        // localized domain info from.
        if (boolLoadWrappers) {
            populateDomainInfo(config, root);
        }

        // Unless the caller asked to keep it modifiable, the system config is locked once the tree
        // and its info are complete.
        if (! keepModifiable){
            config.makeUnmodifiable();
        }
    }

    private void populateDomainInfo(DomainConfig config, Domain root) {
        // For each supported locale, the domain and attribute description files for its language
        // are merged into one Properties object.
        for (int i = 0; i < ResourceBundle.getSupportedLocaleObject().length; i++) {
            Locale locale = ResourceBundle.getSupportedLocaleObject()[i];
            Properties attributeDescriptions = new Properties();
			String strLang = locale.getLanguage();
            loadDescriptions(attributeDescriptions, strLang);

            // The same merged Properties serves as both the domain descriptions and the backend
            // attribute translation table.
            populateDomainInfoForLocale(
                config,
                root,
                attributeDescriptions,
                attributeDescriptions,
                locale);
        }
    }

    private void loadDescriptions(
        Properties attributeDescriptions,
        String strLang) {

        // A missing or unreadable description file only prints a message to stderr; that locale
        // then goes on without those descriptions.
        try {
            PropsUtil.loadProperties(
                attributeDescriptions,
                getDomainDescriptionFile(strLang));
        } catch (ConfigException ex) {
            System.err.println(ResourceBundle.getMessage("Config.NoDomainDescription") + strLang);
        }

        // The attributes file is loaded into the same object after the domain file.
        try {
            PropsUtil.loadProperties(
                attributeDescriptions,
                getAttributesDescriptionFile(strLang));
        } catch (ConfigException ex) {
            System.err.println(ResourceBundle.getMessage("Config.NoAttributeDescription") + strLang);
        }
    }

    private void loadResourceManagers() throws ConfigException {
        // One manager is created per supported locale, but they are stored by language code, so
        // two locales with the same language leave only the later one in the table.
        for (int i = 0; i < ResourceBundle.getSupportedLocaleObject().length; i++) {
            Locale locale = ResourceBundle.getSupportedLocaleObject()[i];
			String strLanguage = locale.getLanguage();

            // Each manager loads its language bundle first and then receives the domain, backend,
            // attribute and operator tables in turn.
            ResourceManager resourceManager = 
				new RmiClientResourceManagerImpl(getRoot());
			resourceManager.loadBundle(strLanguage);

            loadDomainTranslations(strLanguage, resourceManager);
            loadBackendTranslations(locale, resourceManager);
			loadAttributeTranslations(strLanguage, resourceManager);
            resourceManager.setOperatorTranslationTable();

			resourceManagers.put(strLanguage, resourceManager);
        }
    }

	/**
	 * Collects every "AttributeTranslation.<name>" entry into a table keyed by the bare name, e.g.
	 * "AttributeTranslation.zip=Postcode" becomes zip -> Postcode.
	 */
	private void loadAttributeTranslations(String strLang, ResourceManager theManager) {
		Properties translationTable = new Properties();

		Properties domainDescriptions = new Properties();
		try {
			PropsUtil.loadProperties(
				domainDescriptions,
				getAttributesDescriptionFile(strLang));

            // Only keys with the prefix are copied; descriptions and all other keys in the file
            // are ignored.
            Enumeration eKeys = domainDescriptions.propertyNames();

            while (eKeys.hasMoreElements()) {
                String key =
                    (String)eKeys.nextElement();

                if (key.startsWith("AttributeTranslation.")) {
                    String theKey =
                        key.substring(
                            "AttributeTranslation.".length());

                    String value =
                        domainDescriptions.getProperty(
                            "AttributeTranslation." + theKey);
						translationTable.put(theKey, value);
				}
            }
		} catch (ConfigException ex) {
			// translation is not provided
		}

		// If the file is missing, the manager still receives an empty table rather than none.
		theManager.setAttributeTranslationTable(translationTable);
	}

	/**
	 * Maps each backend's internal name to its display name in this locale, read from the domain
	 * tree already built by loadDomainConfig.
	 */
	private void loadBackendTranslations(Locale locale, ResourceManager theManager) {
		Properties translationTable = new Properties();

		DomainConfig config = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG);
        Domain rootDomain = config.getRootDomain();

        for (
			Enumeration eBackends = rootDomain.getBackends();
			eBackends.hasMoreElements();) {

            Domain backend = (Domain)eBackends.nextElement();

			String internalName = backend.getInternalName();
			String displayName = backend.getDisplayName(locale);
			translationTable.put(internalName, displayName);

			// The part after the last "/" is also registered, so "group/ldap" can be found both
			// under "group/ldap" and under "ldap"; when two backends share that short name, the
			// one enumerated later wins.
			int indexOfSlash = internalName.lastIndexOf('/');
			if (indexOfSlash != -1) {
				translationTable.put(
					internalName.substring(indexOfSlash + 1),
					displayName);
			}

        }

		theManager.setBackendTranslationTable(translationTable);
	}

	/**
	 * Same scheme as loadAttributeTranslations, but with "DomainTranslation." keys from the domain
	 * description file.
	 */
	private void loadDomainTranslations(String strLang, ResourceManager theManager) {
		Properties translationTable = new Properties();

		Properties domainDescriptions = new Properties();
		try {
			PropsUtil.loadProperties(
				domainDescriptions,
				getDomainDescriptionFile(strLang));

            Enumeration eKeys = domainDescriptions.propertyNames();

            while (eKeys.hasMoreElements()) {
                String key =
                    (String)eKeys.nextElement();

                String strDescription = domainDescriptions.getProperty(key);

                // Example: "DomainTranslation.Europe=Europa" becomes Europe -> Europa.
                if (key.startsWith("DomainTranslation.")) {
                    String theKey =
                        key.substring(
                            "DomainTranslation.".length());

                    String value =
                        domainDescriptions.getProperty(
                            "DomainTranslation." + theKey);

						translationTable.put(theKey, value);
				}
            }
		} catch (ConfigException ex) {
			// translation is not provided
		}

		// An empty table is set when no translation file exists for the language.
		theManager.setDomainTranslationTable(translationTable);
	}

    /**
     * Path is root + prefix + language + AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX, where the
     * prefix can be replaced through the "calrevik.attributesDescriptionPath" system property and
     * defaults to "/conf/attributesDescription_".
     */
    private String getAttributesDescriptionFile(String strLanguage) {
        String strAttributesDescriptionPath =
            System.getProperty(
                "calrevik.attributesDescriptionPath",
                ATTRIBUTES_DESCRIPTION_PATH_PREFIX);

        strAttributesDescriptionPath = root
            + strAttributesDescriptionPath
            + strLanguage
            + AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX;

        return strAttributesDescriptionPath;
    }

    /**
     * Builds the path the same way from "calrevik.domainDescriptionPath", which defaults to
     * "/conf/domainDescription_".
     */
    private String getDomainDescriptionFile(String strLanguage) {
        String strDomainDescriptionPath =
            System.getProperty(
                "calrevik.domainDescriptionPath",
                DOMAIN_DESCRIPTION_PATH_PREFIX);

        String strAttributesDescriptionPath =
            System.getProperty(
                "calrevik.attributesDescriptionPath",
                ATTRIBUTES_DESCRIPTION_PATH_PREFIX);

        // Only the domain prefix is used to build the returned path.
        strDomainDescriptionPath = root
            + strDomainDescriptionPath
            + strLanguage
            + AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX;

        return strDomainDescriptionPath;
    }

    /**
     * Recursive walk of the tree for one locale: backends are treated as leaves and get their info
     * from their backend config, while other domains get a description and display name and then
     * pass the walk on to their children.
     */
    private void populateDomainInfoForLocale(
        DomainConfig config,
        Domain domain,
        Properties domainProperties,
        Properties backendProperties,
        Locale locale) {

        Enumeration eSubDomains = domain.getSubDomains();
        DomainInfoImpl domainInfo = null;

        // A DataException leaves domainInfo null and the walk carries on.
        try {
            domainInfo =
                (DomainInfoImpl)config.getDomainInfo(
                    domain.getInternalName(),
                    locale);
        } catch (DataException ex) {
            ; // ignored
        }

        // Backends are not recursed into; their own children are never visited.
        if (domain.isBackend()) {
            BackendConfig backendConfig = null;

            try {
                backendConfig =
                    allocator.getBackendConfig(domain.getInternalName());

                applyBackendInfo(
                    domainInfo,
                    backendProperties,
                    backendConfig,
                    locale.getLanguage());

            } catch (AdapterConfigException ex) {
					; // bad config
            }
        } else {
            // Container domains take their text from "DomainDescription.<name>" and
            // "DomainTranslation.<name>" in the merged properties.
            applyDomainDescription(
                domain.getInternalName(),
                domainInfo,
                domainProperties);

            while (eSubDomains.hasMoreElements()) {
                Domain subDomain = (Domain)eSubDomains.nextElement();
                populateDomainInfoForLocale(
                    config,
                    subDomain,
                    domainProperties,
                    backendProperties,
                    locale);
            }
        }
    }

    /**
     * Returns an existing domain of the same name without creating it again, so a name listed
     * under several parents ends up as one shared domain object.
     */
    protected Domain createDomain(
        String strDomainName,
        DomainConfig config,
        Properties domainProperties,
        boolean boolLoadWrappers)
        throws ConfigException {

	    if (config.getDomain(strDomainName) != null) {
            return config.getDomain(strDomainName);
        }

        Domain domain = null;
        BackendInfo backendInfo = null;

        String domainsList = null;

        // The root reads its child list from "calrevik.domains"; any other domain reads it from
        // "calrevik.domain.<name>". Having such a list is what makes a domain a container instead
        // of a backend.
        if (strDomainName.equals(DataConstants.ROOT_DOMAIN_NAME)) {
            domainsList = domainProperties.getProperty("calrevik.domains");
        } else {
        	domainsList =
            	domainProperties.getProperty(
                    "calrevik.domain." + strDomainName);
        }

        if (domainsList != null) {
            // non-backend domain found
            domain = config.createNewDomain(strDomainName);
            // Example: "calrevik.domains=Europe,Asia" with "calrevik.domain.Europe=ldapA, ldapB"
            // creates two containers, and ldapA and ldapB become backends because they have no
            // list entry.
            StringTokenizer st = new StringTokenizer(domainsList, ",");
            while (st.hasMoreTokens()) {
                strDomainName = st.nextToken().trim();

                // Each trimmed token is built recursively and appended at the current end, so
                // children keep the order in which they are listed.
                EditableDomain subDomain =
                    (EditableDomain)createDomain(
                        strDomainName,
                        config,
                        domainProperties,
                        boolLoadWrappers);

				try {
					((EditableDomain)domain).addSubDomainAt(
						subDomain,
						domain.getSubDomainsCount()
            		);
            	} catch (DataException ex) {
				}
            }
        } else {
            // backend domain found

            if (boolLoadWrappers) {
                // Unlike a reload, a backend whose config cannot be read here fails the whole
                // construction with a ConfigException naming that backend.
                BackendConfig backendConfig = null;

                try {
                    backendConfig = allocator.getBackendConfig(strDomainName);
                } catch (AdapterConfigException ex) {
                    throw new ConfigException(
                        ResourceBundle.getMessage("Config.NoDomainLoad")
                            + strDomainName
                            + "\n Caught:"
                            + ex);
                }

                backendInfo = createBackendInfo(backendConfig, strDomainName);
            } else {
                // Without wrappers, each backend gets an empty BackendInfoImpl so the tree can
                // still be built without reading any adapter config.
                backendInfo = new BackendInfoImpl();
            }

            domain = config.createNewBackend(strDomainName, backendInfo);
        }
        return domain;
    }

    /**
     * The info is built from the backend config's properties, and a BackendInfoListener bound to
     * this Config is attached to it.
     */
    protected BackendInfo createBackendInfo(
        BackendConfig backendConfig,
        String strBackendName) {

        return BackendInfoFactory.loadBackendInfo(
            backendConfig.getProperties(),
            strBackendName,
            new BackendInfoListener(this));
    }

    private void applyDomainDescription(
        String domainName,
        DomainInfo info,
        Properties props) {

        // A missing description becomes the empty string, and a missing translation falls back to
        // the internal domain name, so every container ends up with some display text.
        String strDescription =
            props.getProperty(
                "DomainDescription." + domainName);

        if (strDescription == null) {
            strDescription = "";
        }

        info.setDescription(strDescription);

        String strTranslation =
            props.getProperty(
                "DomainTranslation." + domainName);

        if (strTranslation == null) {
            strTranslation = domainName;
        }

        info.setDisplayName(strTranslation);
    }

    /**
     * Fills a backend's domain info for one language: the localized description, the display name,
     * and its query and result attribute lists translated for display.
     */
    private void applyBackendInfo(
        DomainInfoImpl info,
        Properties translationTable,
        BackendConfig config,
        String locale) {

        String strDescription =
            config.getLocalizedProperty("description", locale);

        // The description is only set when the backend config gives one for this language;
        // otherwise the existing value is kept.
        if (strDescription != null) {
            info.setDescription(strDescription);
        }

        String strDisplayName =
            config.getLocalizedProperty("displayName", locale);

        // Without a localized "displayName", a display name is derived from the backend name
        // through DomainConfig.extractDisplayName.
        if (strDisplayName == null) {
            strDisplayName = DomainConfig.extractDisplayName(config.getBackendName());
        }

        info.setDisplayName(strDisplayName);

        // "query" and "result" are comma lists of attribute names, e.g. "cn, mail" becomes ["cn",
        // "mail"] before translation.
        String strQuery = config.getProperty("query");
        String strResult = config.getProperty("result");

        Vector queryAttrs = splitToVector(strQuery);
        Vector resultAttrs = splitToVector(strResult);

        info.setQueryAndResultAttributes(translateAttributes(queryAttrs, translationTable),
            translateAttributes(resultAttrs, translationTable));
    }

    /**
     * Each name is looked up as "AttributeTranslation.<name>" and kept unchanged when there is no
     * entry, so the output always has the same length and order as the input.
     */
    private java.util.Vector translateAttributes(Vector vecAttrNames, Properties translationTable) {

        Vector vecResult = new Vector(vecAttrNames.size());
        for (Enumeration eNames = vecAttrNames.elements(); eNames.hasMoreElements();) {
            String name = (String)eNames.nextElement();
            String translation = translationTable.getProperty("AttributeTranslation." + name);

            if (translation == null) {
                translation = name;
            }
            vecResult.addElement(translation);
        }
        return vecResult;
    }

    /**
     * Tokens are split on commas and trimmed; empty tokens such as the gap in "a,,b" are dropped
     * by StringTokenizer.
     */
    private java.util.Vector splitToVector(String strValues) {

        Vector vecTokens = new Vector(10);
        StringTokenizer strTokenizer = new StringTokenizer(strValues, ",");
        while (strTokenizer.hasMoreTokens()) {
            vecTokens.addElement(strTokenizer.nextToken().trim());
        }
        return vecTokens;
    }

    private void initConfigProperties()
        throws ConfigException {

        // Replaced with a fresh object each time; only "calrevik.extraLocales" is copied in here,
        // and initLocaleProperties adds the rest.
        configProperties = new Properties();
        String text = System.getProperty("calrevik.extraLocales");
        if (text != null) {
            configProperties.put("calrevik.extraLocales", text);
        }
    }

    /**
     * Adds server-side values to configProperties, merges in the domains file, and then stores one
     * translated clone per supported language.
     */
    private void initLocaleProperties() throws ConfigException {
        propertiesByLocale =
            new java.util.Hashtable(ResourceBundle.getSupportedLocaleObject().length);

        // The servlet URL is always put in, because getEmbeddedObjectServletUrl falls back to a
        // default template.
        String url = getEmbeddedObjectServletUrl();

        if (url != null) {
            configProperties.put("calrevik.server.embeddedObjectServletUrl", url);
        }

        String strParam =
            System.getProperty("calrevik.user.maxResultsInScheduledQuery");

        if (strParam != null) {
            configProperties.put(
                "calrevik.user.maxResultsInScheduledQuery",
                strParam);
        }

        strParam = System.getProperty("calrevik.user.maxQueriesInContext");

        if (strParam != null) {
            configProperties.put("calrevik.user.maxQueriesInContext", strParam);
        }

        // The product build number is stored under "BUILD_NB".
        configProperties.put("BUILD_NB", GlobalConfig.getProductBuild());

        String strDomainsConfig =
            System.getProperty(
                "calrevik.domainPath",
                "/conf/domains.conf");

        // The domains file is merged in last, so its entries sit beside the values set above in
        // every per-locale clone.
        PropsUtil.loadProperties(configProperties, root + strDomainsConfig);

        for (int i = 0; i < ResourceBundle.getSupportedLocale().length; i++) {

            // Make a clone of properties for each language

            String locale = ResourceBundle.getSupportedLocale()[i];
            // Each language gets its own clone, so translating one locale's copy never touches
            // configProperties or the other locales.
            Properties localeProperties = (Properties)configProperties.clone();

            loadDescriptions(localeProperties, locale);
            // Descriptions are loaded into the clone before translation, because
            // translateProperties looks up the DomainTranslation and AttributeTranslation keys in
            // that same object.
            translateProperties(localeProperties);

            propertiesByLocale.put(locale, localeProperties);
        }
    }

    /**
     * Rewrites the domain and attribute names in keys and values into their translated form, using
     * the DomainTranslation and AttributeTranslation entries held in the same Properties.
     */
    private void translateProperties(Properties properties) {
        // The changes are collected first and applied after the walk, because the Properties
        // object is not changed while its keys are being enumerated.
        Hashtable markedForRemoval = new Hashtable();
        Hashtable markedForInvert = new Hashtable();

        for (Enumeration eKeys = properties.propertyNames(); eKeys.hasMoreElements();) {

            String key = (String)eKeys.nextElement();

            String value = properties.getProperty(key);

            // "DomainDescription.Europe=text" with "DomainTranslation.Europe=Europa" becomes
            // "DomainDescription.Europa=text"; without a translation the entry is left alone.
            if (key.startsWith("DomainDescription.") ){
                String domain = key.substring("DomainDescription.".length());
                String translation = properties.getProperty("DomainTranslation." + domain);

                if (translation != null){
                    markedForRemoval.put(key, value);
                    markedForInvert.put("DomainDescription." + translation, value);
                }
            } else if(key.startsWith("calrevik.domain.")) {
                // Each listed member is replaced by its translation where one exists, and the
                // commas are rebuilt, e.g. "ldapA, x" becomes "LdapA,x" when only ldapA has a
                // translation.
                StringTokenizer st = new StringTokenizer(value, ",");
                StringBuffer valueEx = new StringBuffer();
                String domain = null;
                String translation = null;

                while(st.hasMoreTokens()){
                    domain = st.nextToken().trim();
                    translation = properties.getProperty("DomainTranslation." + domain);
                    if(translation != null) {
                        valueEx.append(translation);
                    } else {
                        valueEx.append(domain);
                    }
                    if(st.hasMoreTokens()) {
                        valueEx.append(",");
                    }
                }
                // The key is always removed and put back: renamed to
                // "calrevik.domain.<translation>" when the domain has one, otherwise under the
                // same key with the translated member list.
                domain = key.substring("calrevik.domain.".length());
                translation = properties.getProperty("DomainTranslation." + domain);
                if (translation != null){
                    markedForRemoval.put(key, value);
                    markedForInvert.put("calrevik.domain." + translation, valueEx.toString());
                } else {
                    markedForRemoval.put(key, value);
                    markedForInvert.put(key, valueEx.toString());
                }
            } else if (key.startsWith("AttributeDescription.") ){
                // Attribute descriptions are renamed to the translated attribute name in the same
                // way as domain descriptions.
                String attr = key.substring("AttributeDescription.".length());
                String translation = properties.getProperty("AttributeTranslation." + attr);

                if (translation != null){
                    markedForRemoval.put(key, value);
                    markedForInvert.put("AttributeDescription." + translation, value);
                }
            } else if (key.endsWith(".query") || key.endsWith(".result")
                       || key.endsWith("trusted")) {
                // Lists in keys ending in ".query", ".result" or "trusted" get their attribute
                // names translated; the entry is rewritten only when the result differs from the
                // original text.
                StringTokenizer st = new StringTokenizer(value, ",");
                StringBuffer valueEx = new StringBuffer();
                String attr = null;
                String translation = null;

                while(st.hasMoreTokens()){
                    attr = st.nextToken().trim();
                    translation = properties.getProperty("AttributeTranslation." + attr);
                    if(translation != null) {
                        valueEx.append(translation);
                    } else {
                        valueEx.append(attr);
                    }
                    if(st.hasMoreTokens()) {
                        valueEx.append(",");
                    }
                }
                // Because tokens are trimmed, "a, b" also counts as changed and is stored as
                // "a,b".
                if(! value.equals(valueEx.toString())){
                    markedForRemoval.put(key, value);
                    markedForInvert.put(key, valueEx.toString());
                }
            } else if (key.equals("calrevik.domains")) {
                // The root domain list is translated member by member like a "calrevik.domain."
                // list, but its key stays the same.
                StringTokenizer st = new StringTokenizer(value, ",");
                StringBuffer valueEx = new StringBuffer();
                String domain = null;
                String translation = null;

                while(st.hasMoreTokens()){
                    domain = st.nextToken().trim();
                    translation = properties.getProperty("DomainTranslation." + domain);
                    if(translation != null) {
                        valueEx.append(translation);
                    } else {
                        valueEx.append(domain);
                    }
                    if(st.hasMoreTokens()) {
                        valueEx.append(",");
                    }
                }
                if(! value.equals(valueEx.toString())){
                    markedForRemoval.put(key, value);
                    markedForInvert.put(key, valueEx.toString());
                }
            } else if (key.equals("calrevik.defaultDomain")) {
                // The default domain's value, a single domain name, is replaced by its translation
                // when there is one.
                String translation = properties.getProperty("DomainTranslation." + value);
                if (translation != null){
                    markedForRemoval.put(key, value);
                    markedForInvert.put(key, translation);
                }
            }
        }

        // Removals are applied before the translated entries are put back
        for (Enumeration eKeys = markedForRemoval.keys(); eKeys.hasMoreElements();) {
            // Removals run before puts, so a key that is both removed and re-put (same key, new
            // value) keeps the new value rather than losing the entry.
            String key = (String)eKeys.nextElement();
            properties.remove(key);
        }

        for (Enumeration eKeys = markedForInvert.keys(); eKeys.hasMoreElements();) {
            String key = (String)eKeys.nextElement();
            properties.put(key, (String)markedForInvert.get(key));
        }
    }

    /**
     * The template comes from the "calrevik.server.embeddedObjectServletUrl" system property or
     * the built-in default; {0} is filled with the host and {1} with the port.
     */
    private String getEmbeddedObjectServletUrl() {
        String embeddedObjectServletUrl =
            System.getProperty("calrevik.server.embeddedObjectServletUrl");

        if (embeddedObjectServletUrl == null) {

            embeddedObjectServletUrl = "http://{0}:{1}/get";
        }

        String localHost = getServerHost();
        String rmiPort = getRmiPort();

        // MessageFormat also treats single quotes in a template as quoting, so a custom template
        // containing quotes may not be filled in literally.
        return MessageFormat.format(
            embeddedObjectServletUrl,
            localHost,
            rmiPort);
    }
}
