/*
 * Keeps one user's search-page preferences and domain and backend choices, reading and writing
 * them as account settings through the AccountSettingManager that JSPUtil supplies for each page.
 * initialize resets every field and then restores the favourite filtering level, the cluster and
 * query-service settings, the login-backend cursor and the end-user and JSP domain cursors. It
 * then loads the allowed size options from the application-scope jspConfig and restores the screen
 * options last, because those options are checked against the loaded lists. Each store method
 * writes fields as string settings and then calls storeSettings. Pages walk domains and backends
 * with hasMore/next pairs, where fetching a domain also fills the backend cursor for that domain.
 * doEndUserDomain rebuilds the end-user domain from the selected domain names and "domain/backend"
 * strings and then saves it.
 */
package calrevik.jspapi.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

import calrevik.client.AccountSettingManager;
import calrevik.client.BasicClient;
import calrevik.client.ClientException;
import calrevik.data.AccountBackendSettings;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.EditableDomain;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiError;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.util.HtmlUtil;

/**
 * clean() resets every field to the values given in these declarations, so any field added here
 * needs a matching reset in clean() or it will keep the previous user's value after initialize.
 */
public class ConfigBean implements BeanLifeCycle {
    /**
     * setClusterRange accepts only these three values. FEW_CLUSTERS, whose value is 0, is also
     * used as the default favourite filtering level.
     */
    public static final int FEW_CLUSTERS = 0;
    public static final int STANDARD_CLUSTERS = 1000;
    public static final int MANY_CLUSTERS = 2000;

    private String[] domains = null;
    private String[] backends = null;
    /**
     * Cursor built by listDomainsWithBackends from a Vector and used up in one pass by
     * nextJspDomain. Walking it again needs another doStartJspDomains call.
     */
    private Enumeration jspDomains = null;
    private Enumeration jspBackends = null;
    private Enumeration endUserDomains = null;
    /**
     * Only set when listDomainsWithBackends runs on the very object held in endUserDomain, which
     * means during doStartEndUserDomains.
     */
    private int nbEndUserDomains = 0;
    private Enumeration endUserBackends = null;
    /**
     * The account's editable end-user domain. Its direct sub-domains are the selected domains, and
     * each of those holds the selected backends. generateEndUserDomains rebuilds it in place.
     */
    private EditableDomain endUserDomain = null;

    /**
     * Backend names used as prefixes of the request parameter names that doMaaConfiguration reads,
     * for example "<name>/loginName".
     */
    private String[] maaBackends = null;
    private Enumeration loginBackends = null;
    private AccountSettingManager settingManager = null;
    /**
     * Settings of the backend most recently returned by nextLoginBackend. The currentBackend*
     * getters read it and fall back to empty values when it is null.
     */
    private AccountBackendSettings backendSettings = null;
    private int favoriteFilteringLevel = 0;

    private boolean clustersDisplayed = true;
    private int clusterRange = STANDARD_CLUSTERS;

    private boolean queryServiceDisplayed = true;
    /**
     * Has no declared default, so it stays 0 until clean() or startQueryServiceConfig sets it.
     * Both use 1 as the fallback.
     */
    private int favoriteQueryService;
    private String languageQueryService;

    private String screenSize = "1024";
    private String textSize = "style2.css";

    private int nbResultsPage = JSPDataConstants.DEFAULT_NB_RESULTS_PAGE;
    /**
     * Allowed values for the three size settings, filled by loadOptionLists. The order matters
     * because a rejected value falls back to the first element of its list.
     */
    private ArrayList nbResultsPageOptions = new ArrayList(5);
    private int bodyLength = JSPDataConstants.DEFAULT_BODY_LENGTH;
    private ArrayList bodyLengthOptions = new ArrayList(2);
    private int tooltipLength = JSPDataConstants.DEFAULT_TOOLTIP_LENGTH;
    private ArrayList tooltipLengthOptions = new ArrayList(2);

    /**
     * In-memory cache of custom properties keyed by plain name. In account settings each one is
     * stored under "CUSTOM-" plus that name.
     */
    private Map customProperties = new HashMap(20);

    public boolean areQueryServiceDisplayed() {
        return queryServiceDisplayed;
    }

    public void setQueryServiceDisplayed(boolean queryServiceDisplayed) {
        this.queryServiceDisplayed = queryServiceDisplayed;
    }

    public int getFavoriteQueryService() {
        return favoriteQueryService;
    }

    public void setFavoriteQueryService(int favoriteQueryService) {
        this.favoriteQueryService = favoriteQueryService;
    }

    public String getLanguageQueryService() {
        return languageQueryService;
    }

    public void setLanguageQueryService(String languageQueryService) {
        this.languageQueryService = languageQueryService;
    }

    public String getScreenSize() {
        return screenSize;
    }

    /**
     * Only "800", "1024" and "1600" are accepted. Null or any other value leaves the current size
     * unchanged, so "1280" after clean() keeps "1024".
     */
    public void setScreenSize(String value) {
        if (value != null) {
            if (value.equals("800") || value.equals("1024") ||
                value.equals("1600")) {
                screenSize = value;
            }
        }
    }

    public String getTextSize() {
        return textSize;
    }

    /**
     * Only the three stylesheet names are accepted. Null or any other value leaves the current
     * stylesheet in place.
     */
    public void setTextSize(String value) {
        if (value != null) {
            if (value.equals("style1.css") || value.equals("style2.css") ||
                value.equals("style3.css")) {
                textSize = value;
            }
        }
    }

    public int getNbResultsPage() {
        return nbResultsPage;
    }

    /**
     * Null or non-numeric input fails parseInt and leaves the sentinel -1. A value is taken if it
     * is 0 or appears in the options. Otherwise the first option is used, or the default when no
     * options are loaded. With options [10, 20, 50]: "20" gives 20, "0" gives 0, "abc" gives 10.
     */
    public void setNbResultsPage(String value) {
        int nb = -1;
        try {
            nb = Integer.parseInt(value);
        } catch (NumberFormatException n) {
        }

        // 0 is let through even when the option list does not contain it. A rejected -1 sentinel
        // follows the same fallback as any other value that is not listed.
        if (!nbResultsPageOptions.contains(new Integer(nb)) && (nb != 0)) {
            if (nbResultsPageOptions.isEmpty()) {
                nbResultsPage = JSPDataConstants.DEFAULT_NB_RESULTS_PAGE;
            } else {
                // A fresh listIterator's first next() returns element 0, which is the first
                // configured option.
                nbResultsPage =
                        ((Integer)nbResultsPageOptions.listIterator().next()).
                        intValue();
            }
        } else {
            nbResultsPage = nb;
        }
    }

    public int getBodyLength() {
        return bodyLength;
    }

    /**
     * Follows the same accept-or-fall-back rule as setNbResultsPage, checked against
     * bodyLengthOptions and DEFAULT_BODY_LENGTH.
     */
    public void setBodyLength(String value) {
        int nb = -1;
        try {
            nb = Integer.parseInt(value);
        } catch (NumberFormatException n) {
        }

        if (!bodyLengthOptions.contains(new Integer(nb)) && (nb != 0)) {
            if (bodyLengthOptions.isEmpty()) {
                bodyLength = JSPDataConstants.DEFAULT_BODY_LENGTH;
            } else {
                bodyLength =
                        ((Integer)bodyLengthOptions.listIterator().next()).
                        intValue();
            }
        } else {
            bodyLength = nb;
        }
    }

    public int getTooltipLength() {
        return tooltipLength;
    }

    /**
     * Follows the same accept-or-fall-back rule as setNbResultsPage, checked against
     * tooltipLengthOptions and DEFAULT_TOOLTIP_LENGTH.
     */
    public void setTooltipLength(String value) {
        int nb = -1;
        try {
            nb = Integer.parseInt(value);
        } catch (NumberFormatException n) {
        }

        if (!tooltipLengthOptions.contains(new Integer(nb)) && (nb != 0)) {
            if (tooltipLengthOptions.isEmpty()) {
                tooltipLength = JSPDataConstants.DEFAULT_TOOLTIP_LENGTH;
            } else {
                tooltipLength =
                        ((Integer)tooltipLengthOptions.listIterator().next()).
                        intValue();
            }
        } else {
            tooltipLength = nb;
        }
    }

    /**
     * Accepts only 0, 1 or 2 and ignores anything else. restoreFavoriteFilteringLevel writes the
     * field directly and does not go through this check.
     */
    public void setFavoriteFilteringLevel(int favoriteFilteringLevel) {
        if (favoriteFilteringLevel == 0 ||
            favoriteFilteringLevel == 1 ||
            favoriteFilteringLevel == 2) {
            this.favoriteFilteringLevel = favoriteFilteringLevel;
        }
    }

    public int getFavoriteFilteringLevel() {
        return favoriteFilteringLevel;
    }

    /**
     * Returns true when there is no BasicClient. Any exception from the query set manager is
     * swallowed, which also leaves the answer true.
     */
    public boolean isClusteringSupported(PageContext pageContext) throws
            JSPApiException {

        BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
        boolean result = true;

        if (basicClient != null) {
            try {
                result =
                        (JSPUtil.getQuerySetManager(pageContext)).
                        isClusteringSupported();
            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * Also defaults to true when there is no BasicClient. Unlike isClusteringSupported, it has no
     * catch, so failures from the query set manager propagate.
     */
    public boolean isProfileRankingSupported(PageContext pageContext) throws
            JSPApiException {
        BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
        boolean result = true;

        if (basicClient != null) {
            result =
                    (JSPUtil.getQuerySetManager(pageContext)).
                    isProfileRankingSupported();
        }

        return result;
    }

    public boolean areClustersDisplayed() {
        return clustersDisplayed;
    }

    public void setClustersDisplayed(boolean clustersDisplayed) {
        this.clustersDisplayed = clustersDisplayed;
    }

    public int getClusterRange() {
        return clusterRange;
    }

    /**
     * Values other than the three constants are ignored. startClusterConfig assigns the parsed
     * stored value without this check.
     */
    public void setClusterRange(int clusterRange) {
        if (clusterRange == ConfigBean.FEW_CLUSTERS ||
            clusterRange == ConfigBean.STANDARD_CLUSTERS ||
            clusterRange == ConfigBean.MANY_CLUSTERS) {
            this.clusterRange = clusterRange;
        }
    }

    /**
     * Copies the array element by element, so later writes to the caller's array do not reach the
     * bean. Null clears the selection, which doEndUserDomain then rejects.
     */
    public void setDomains(String[] domains) {
        if (domains == null) {
            // No domain selected.
            this.domains = null;
        } else {
            this.domains = new String[domains.length];
            for (int i = 0; i < domains.length; i++) {
                this.domains[i] = domains[i];
            }
        }
    }

    /**
     * Writes into the array already held, so a previous setDomains(String[]) with enough length is
     * required. There is no bounds check here, unlike in getDomains(int).
     */
    public void setDomains(int domain, String value) {
        domains[domain] = value;
    }

    /**
     * Returns the internal array itself, not a copy, so callers that write into it change the
     * bean's selection.
     */
    public String[] getDomains() {
        return domains;
    }

    /**
     * A negative index, an unset array or an index at or past the length raises
     * JSPApiDataException "OutOfBoundDomain" instead of a runtime exception.
     */
    public String getDomains(int domain) throws JSPApiException {
        if ((domain < 0) || (domains == null) || (domain >= domains.length)) {
            throw new JSPApiDataException("OutOfBoundDomain",
                                          "The JSP domain that was tried to access does not exist. Check the index of the queried domain.");
        }

        return domains[domain];
    }

    /**
     * Copies the selected "domain/backend" strings. Null clears them, which makes doEndUserDomain
     * fail its precondition.
     */
    public void setBackends(String[] backends) {
        if (backends == null) {
            this.backends = null;
        } else {
            this.backends = new String[backends.length];
            for (int i = 0; i < backends.length; i++) {
                this.backends[i] = backends[i];
            }
        }
    }

    /**
     * Indexed write into the existing array with no null or bounds check.
     */
    public void setBackends(int backend, String value) {
        backends[backend] = value;
    }

    public String[] getBackends() {
        return backends;
    }

    /**
     * Has no guard, so an unset array or a bad index surfaces as a runtime exception.
     */
    public String getBackends(int backend) {
        return backends[backend];
    }

    /**
     * Null is ignored and the previous array is kept. This differs from setDomains and
     * setBackends, which clear their field on null.
     */
    public void setMaaBackends(String[] maaBackends) {
        if (maaBackends == null) {
            return;
        }

        this.maaBackends = new String[maaBackends.length];
        for (int i = 0; i < maaBackends.length; i++) {
            this.maaBackends[i] = maaBackends[i];
        }
    }

    public void setMaaBackends(int s, String value) {
        maaBackends[s] = value;
    }

    public String[] getMaaBackends() {
        return maaBackends;
    }

    public String getMaaBackends(int s) {
        return maaBackends[s];
    }

    /**
     * Changes only the in-memory cache. storeCustomProperties is what writes the values to the
     * account.
     */
    public void setCustomProperty(String name, Serializable value) {
        customProperties.put(name, value);
    }

    /**
     * Serves a cached value first. On a cache miss it reads "CUSTOM-<name>" as a string setting,
     * then as a serializable setting, and caches a non-null result. Misses are not cached, so each
     * later call for an absent name queries the manager again.
     */
    public Serializable getCustomProperty(String name,
                                          PageContext pageContext) throws
            JSPApiException {
        Serializable result = (Serializable)customProperties.get(name);
        AccountSettingManager settingsManager;
        String iname;
        Serializable value;

        if (result != null) {
            return result;
        }

        try {
            iname = "CUSTOM-" + name;
            settingsManager = JSPUtil.getAccountSettingManager(pageContext);
            value = settingsManager.getStringSetting(iname);
            if (value == null) {
                value = settingsManager.getSerializableSetting(iname);
            }
        } catch (Exception e) {
            // Any failure, including an unavailable settings manager, is rethrown through
            // JSPUtil.analyzeException with the "InternalError" key.
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to restore the custom property [" +
                                           name + "].");
        }

        if (value != null) {
            customProperties.put(name, value);
        }

        return value;
    }

    /**
     * The order matters. clean() empties the option lists before loadOptionLists appends to them,
     * and loadOptionLists must come before restoreScreenOptions because resolveSizeOption
     * validates against those lists. If any step throws, the later steps do not run.
     */
    public void initialize(PageContext pageContext) throws JSPApiException {

        clean();
        restoreFavoriteFilteringLevel(pageContext);
        startClusterConfig(pageContext);
        startQueryServiceConfig(pageContext);
        doStartLoginBackends(pageContext);
        doStartEndUserDomains(pageContext);
        doStartJspDomains(pageContext);
        loadOptionLists(pageContext);
        restoreScreenOptions(pageContext);
    }

    /**
     * Requires a JSPConfig under "jspConfig" in application scope. It appends to the existing
     * lists without clearing them, so repeated calls would duplicate entries unless clean() runs
     * first.
     */
    private void loadOptionLists(PageContext pageContext) {
        JSPConfig jspConfig;
        ListIterator nbResultsPageIterator;
        ListIterator bodyLengthIterator;
        ListIterator tooltipLengthIterator;

        jspConfig = (JSPConfig)pageContext.getAttribute("jspConfig",
                PageContext.APPLICATION_SCOPE);

        nbResultsPageIterator = jspConfig.getNbResultsPageList();
        while (nbResultsPageIterator.hasNext()) {
            nbResultsPageOptions.add((Integer)nbResultsPageIterator.next());
        }

        bodyLengthIterator = jspConfig.getBodyLengthList();
        while (bodyLengthIterator.hasNext()) {
            bodyLengthOptions.add((Integer)bodyLengthIterator.next());
        }

        tooltipLengthIterator = jspConfig.getTooltipLengthList();
        while (tooltipLengthIterator.hasNext()) {
            tooltipLengthOptions.add((Integer)tooltipLengthIterator.next());
        }
    }

    /**
     * The option lists are replaced by new empty lists, while customProperties is cleared in
     * place. favoriteFilteringLevel is reset through FEW_CLUSTERS, whose value is 0.
     */
    public void clean() {
        this.favoriteFilteringLevel = ConfigBean.FEW_CLUSTERS;

        domains = null;
        backends = null;
        jspDomains = null;
        jspBackends = null;
        endUserDomains = null;
        nbEndUserDomains = 0;
        endUserDomain = null;
        endUserBackends = null;

        settingManager = null;
        loginBackends = null;
        maaBackends = null;
        backendSettings = null;

        clustersDisplayed = true;
        clusterRange = ConfigBean.STANDARD_CLUSTERS;

        queryServiceDisplayed = true;
        // 1 is also the fallback startQueryServiceConfig uses when no favourite service is stored.
        favoriteQueryService = 1;
        languageQueryService = null;

        screenSize = "1024";
        textSize = "style2.css";

        nbResultsPage = JSPDataConstants.DEFAULT_NB_RESULTS_PAGE;
        nbResultsPageOptions = new ArrayList(5);
        bodyLength = JSPDataConstants.DEFAULT_BODY_LENGTH;
        bodyLengthOptions = new ArrayList(2);
        tooltipLength = JSPDataConstants.DEFAULT_TOOLTIP_LENGTH;
        tooltipLengthOptions = new ArrayList(2);

        customProperties.clear();

    }

    /**
     * Saves the level as a decimal string under FAVORITE_FILTERING_LEVEL. storeSettings then
     * writes it out, and failures are wrapped as "InternalError".
     */
    public void storeFavoriteFilteringLevel(PageContext pageContext) throws
            JSPApiException {

        AccountSettingManager settings =
                JSPUtil.getAccountSettingManager(pageContext);

        try {
            settings.setStringSetting("FAVORITE_FILTERING_LEVEL",
                                   String.valueOf(
                                           favoriteFilteringLevel));
            settings.storeSettings();
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to store the favorite filtering level.");
        }
    }

    /**
     * A missing setting or text that is not an integer gives 0. Numeric text is assigned without
     * the 0–2 check in setFavoriteFilteringLevel, so a stored "5" gives 5.
     */
    public void restoreFavoriteFilteringLevel(PageContext pageContext) throws
            JSPApiException {

        AccountSettingManager settings =
                JSPUtil.getAccountSettingManager(pageContext);

        try {
            String s = settings.getStringSetting("FAVORITE_FILTERING_LEVEL");

            if (s == null) {
                favoriteFilteringLevel = ConfigBean.FEW_CLUSTERS;
            } else {
                try {
                    favoriteFilteringLevel = Integer.parseInt(s);
                } catch (Exception e) {
                    favoriteFilteringLevel = ConfigBean.FEW_CLUSTERS;
                }
            }
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to restore the favorite filtering level.");
        }

    }

    /**
     * Writes all five screen settings, with numbers as decimal strings, and persists them with a
     * single storeSettings call.
     */
    public void storeScreenOptions(PageContext pageContext) throws
            JSPApiException {

        AccountSettingManager settings =
                JSPUtil.getAccountSettingManager(pageContext);

        try {
            settings.setStringSetting("SCREEN_SIZE", screenSize);
            settings.setStringSetting("TEXT_SIZE", textSize);
            settings.setStringSetting("NB_RESULTS_PAGE_SIZE", String.valueOf(nbResultsPage));
            settings.setStringSetting("BODY_SIZE", String.valueOf(bodyLength));
            settings.setStringSetting("TOOLTIP_SIZE", String.valueOf(tooltipLength));

            settings.storeSettings();
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to store the screen options.");
        }
    }

    /**
     * Screen size and text size go through their setters, so a missing or unknown stored value
     * keeps the current value (the defaults after clean()). The three sizes are resolved against
     * the loaded option lists.
     */
    public void restoreScreenOptions(PageContext pageContext) throws
            JSPApiException {

        AccountSettingManager settings =
                JSPUtil.getAccountSettingManager(pageContext);
        String nbResultsPageSize;
        String bodySize;
        String tooltipSize;

        try {
            setScreenSize(settings.getStringSetting("SCREEN_SIZE"));
            setTextSize(settings.getStringSetting("TEXT_SIZE"));
            nbResultsPageSize = settings.getStringSetting("NB_RESULTS_PAGE_SIZE");
            bodySize = settings.getStringSetting("BODY_SIZE");
            tooltipSize = settings.getStringSetting("TOOLTIP_SIZE");
        } catch (Exception e) {
            // Undoes any value a setter may already have applied before the read failed. The size
            // fields are left as they were.
            screenSize = "1024";
            textSize = "style2.css";

            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to restore the screen options.");
        }

        // Runs outside the try block and relies on loadOptionLists having filled the lists. With
        // empty lists, any value other than 0 or a parsed number resolves to the JSP default.
        nbResultsPage = resolveSizeOption(nbResultsPageSize, nbResultsPageOptions, JSPDataConstants.DEFAULT_NB_RESULTS_PAGE);
        bodyLength = resolveSizeOption(bodySize, bodyLengthOptions, JSPDataConstants.DEFAULT_BODY_LENGTH);
        tooltipLength = resolveSizeOption(tooltipSize, tooltipLengthOptions, JSPDataConstants.DEFAULT_TOOLTIP_LENGTH);
    }

    /**
     * Strings are saved as string settings and all other values as serializable settings, under
     * "CUSTOM-" plus the name. getCustomProperty reads them back in the same order, string first.
     */
    public void storeCustomProperties(PageContext pageContext) throws
            JSPApiException {
        AccountSettingManager settingsManager =
                JSPUtil.getAccountSettingManager(pageContext);
        Iterator it;
        String name;
        Serializable value;
        String iname;

        try {
            it = customProperties.keySet().iterator();
            while (it.hasNext()) {
                name = (String)it.next();
                value = (Serializable)customProperties.get(name);
                iname = "CUSTOM-" + name;

                if (value instanceof String) {
                    settingsManager.setStringSetting(iname, (String)value);
                } else {
                    settingsManager.setSerializableSetting(iname, value);
                }
            }

            settingsManager.storeSettings();
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to store the custom properties.");
        }
    }

    /**
     * Only empties the cache. Values are reloaded lazily by getCustomProperty the next time each
     * name is asked for.
     */
    public void restoreCustomProperties(PageContext pageContext) throws
            JSPApiException {
        customProperties.clear();
    }

    /**
     * The display flag is written as "true" or "false" and the range as a decimal string, in the
     * form startClusterConfig parses back.
     */
    public void storeClusterConfig(PageContext pageContext) throws
            JSPApiException {

        AccountSettingManager settings =
                JSPUtil.getAccountSettingManager(pageContext);

        try {
            settings.setStringSetting("ARE_CLUSTERS_DISPLAYED",
                                   (new Boolean(clustersDisplayed)).toString());
            settings.setStringSetting("CLUSTER_RANGE", Integer.toString(clusterRange));
            settings.storeSettings();
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to store the clustering settings.");
        }
    }

    /**
     * A missing or empty flag means clusters are displayed. A missing or empty range means
     * STANDARD_CLUSTERS. Stored text that is not numeric fails parseInt and is rethrown as
     * "InternalError".
     */
    public void startClusterConfig(PageContext pageContext) throws
            JSPApiException {

        AccountSettingManager settings =
                JSPUtil.getAccountSettingManager(pageContext);

        String displayed = null;
        String range = null;

        try {
            displayed = settings.getStringSetting("ARE_CLUSTERS_DISPLAYED");
            if (displayed == null || displayed.equals("")) {
                clustersDisplayed = true;
            } else {
                // Boolean.valueOf gives true only for "true" in any letter case, so any other
                // stored text turns the display off.
                clustersDisplayed = Boolean.valueOf(displayed).booleanValue();
            }

            range = settings.getStringSetting("CLUSTER_RANGE");
            if (range == null || range.equals("")) {
                clusterRange = ConfigBean.STANDARD_CLUSTERS;
            } else {
                // Assigned without setClusterRange's check, so a stored "1500" would be kept as it
                // is.
                clusterRange = Integer.parseInt(range);
            }
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to restore the clustering settings.");
        }
    }

    /**
     * Writes the display flag, the favourite service id and the language, then persists all three
     * with one storeSettings call.
     */
    public void storeQueryServiceConfig(PageContext pageContext) throws
            JSPApiException {

        AccountSettingManager settings =
                JSPUtil.getAccountSettingManager(pageContext);

        try {
            settings.setStringSetting("ARE_QUERY_SERVICE_DISPLAYED",
                                   (new Boolean(queryServiceDisplayed)).
                                   toString());
            settings.setStringSetting("FAVORITE_QUERY_SERVICE",
                                   Integer.toString(favoriteQueryService));
            settings.setStringSetting("LANGUAGE_QUERY_SERVICE", languageQueryService);
            settings.storeSettings();
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to store the query service settings.");
        }
    }

    /**
     * A missing flag takes the client's own default. A missing favourite becomes 1. A missing
     * language becomes the first service language the client reports, or "english" when it reports
     * none. A null BasicClient fails inside the try and is rethrown as "InternalError".
     */
    public void startQueryServiceConfig(PageContext pageContext) throws
            JSPApiException {

        AccountSettingManager settings =
                JSPUtil.getAccountSettingManager(pageContext);
        BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
        java.util.Iterator languageIterator = null;

        String displayed = null;
        String favorite = null;
        String language = null;

        try {
            displayed = settings.getStringSetting("ARE_QUERY_SERVICE_DISPLAYED");
            if (displayed == null || displayed.equals("")) {
                queryServiceDisplayed = basicClient.isQueryServiceDisplayed();
            } else {
                queryServiceDisplayed = Boolean.valueOf(displayed).booleanValue();
            }

            favorite = settings.getStringSetting("FAVORITE_QUERY_SERVICE");
            if (favorite == null || favorite.equals("")) {
                favoriteQueryService = 1;
            } else {
                favoriteQueryService = Integer.parseInt(favorite);
            }

            language = settings.getStringSetting("LANGUAGE_QUERY_SERVICE");
            if (language == null || language.equals("")) {
                languageIterator = basicClient.getServiceLanguages();
                if (languageIterator.hasNext()) {
                    languageQueryService = (String)languageIterator.next();
                } else {
                    languageQueryService = "english";
                }
            } else {
                languageQueryService = language;
            }

        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to restore the query service settings.");
        }
    }

    /**
     * For each backend it reads the "/loginName", "/accountLogin" and "/loginPassword" request
     * parameters. Settings are saved after each backend, so a failure part way through leaves the
     * earlier backends already stored.
     */
    public void doMaaConfiguration(PageContext pageContext) throws
            JSPApiException {

        // verification of precondition
        if ((maaBackends == null) || (maaBackends.length == 0)) {
            throw new JSPApiDataException("InternalError",
                                          "==> You have no backend that supports the MAA, your backends may have been clean-up ? [method doMaaConfiguration() into configBean.java]. The message 'InternalError' has been sent to the end user.\n");
        }
        // collect the parameters and store them in the account settings
        AccountSettingManager settings =
                JSPUtil.getAccountSettingManager(pageContext);
        boolean loginToStore;
        String userToStore;
        String passwordToStore;
        ServletRequest request = pageContext.getRequest();
        int i = 0;
        while (i < maaBackends.length) {
            userToStore =
                request.getParameter(maaBackends[i] + "/loginName");
            loginToStore =
                HtmlUtil.isTrue(request.getParameter(maaBackends[i] + "/accountLogin"));
            try {
                // Three cases follow. Account login replaces the entry with no credentials. A
                // non-empty login name replaces it with a name and password. Neither removes the
                // entry.
                if (loginToStore || (userToStore != null &&
                                     userToStore.length() != 0)) {

                    AccountBackendSettings s =
                            settings.getBackendSettings(maaBackends[i]);
                    if (loginToStore) {
                        if (s != null) {
                            // Any stored entry is removed first so that the new one is added in
                            // its place.
                            settings.removeBackendSettings(maaBackends[i]);
                        }

                        settings.addBackendSettings(maaBackends[i], null, null,
                                               loginToStore);
                    } else {
                        passwordToStore =
                                request.getParameter(maaBackends[i] + "/loginPassword");
                        if (s != null) {
                            // The mask matches what currentBackendLoginPassword shows, so a form
                            // that posts the mask back keeps the stored password. Without a stored
                            // entry, the posted value, mask included, is saved as it is.
                            if (passwordToStore == null ||
                                passwordToStore.equals("********")) {
                                passwordToStore = s.getBackendLoginPassword();
                            }

                            settings.removeBackendSettings(maaBackends[i]);
                        }

                        settings.addBackendSettings(maaBackends[i], userToStore,
                                               passwordToStore, loginToStore);
                    }
                } else {
                    // Removal is requested even when nothing is stored for this backend.
                    settings.removeBackendSettings(maaBackends[i]);
                }

                settings.storeSettings();
            } catch (Exception e) {
                throw JSPUtil.analyzeException(e, "InternalError",
                        "==> You have received an IOException or DataException or ClientException while storing the MAA configuration (AccountSettings) [method doMaaConfiguration() into configBean.java].");
            }

            i++;
        }

    }

    /**
     * Builds "<internal name>/loginName", for example "web/loginName". These names match what
     * doMaaConfiguration reads when maaBackends holds internal names. The two builders below
     * follow the same pattern.
     */
    public static String buildLoginNameParameterName(Domain domain) {
        return domain.getInternalName() + "/" + "loginName";
    }

    public static String buildLoginPasswordParameterName(Domain domain) {
        return domain.getInternalName() + "/" + "loginPassword";
    }

    public static String buildAccountLoginParameterName(Domain domain) {
        return domain.getInternalName() + "/" + "accountLogin";
    }

    ///////////////////////////////////////////////////////////////////////////////
    //                     ITERATORS ON LISTS AND GETTERS                        //
    ///////////////////////////////////////////////////////////////////////////////

    // the login backend iterators require doStartLoginBackends(PageContext)
    // to have been previously called
    public void doStartLoginBackends(PageContext pageContext) throws
            JSPApiException {
        // Clears the current backend settings and caches the settings manager that
        // nextLoginBackend and isAccountLoginAllowed use later. When MAA is disabled,
        // loginBackends is not assigned and keeps its earlier value, which is null after clean().
        backendSettings = null;
        BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
        settingManager = JSPUtil.getAccountSettingManager(pageContext);
        try {
            Domain jspDomain = basicClient.getJspDomain();
            if (jspDomain == null) {
                throw new JSPApiError("InternalErrorInitialization",
                                      "==> The JSP domain received from FS2 (the system domain) is null. Check into 'domains.conf' the JSP domain is defined.");
            }

            if (basicClient.isMaaEnabled()) {
                // Collects login-capable backends from the whole JSP domain tree, not only its
                // direct children.
                loginBackends = listLoginBackends(jspDomain);
            }
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                        "==> You have received an IOException or DataException or ClientException while restoring the MAA configuration (AccountSettings) [method doStartLoginBackends() into configBean.java].");
        }
    }

    public void doStopLoginBackends() {
        loginBackends = null;
    }

    /**
     * Returns false when doStartLoginBackends never built a cursor, for example when MAA is
     * disabled.
     */
    public boolean hasMoreLoginBackends() {
        if (loginBackends == null) {
            return false;
        }
        return loginBackends.hasMoreElements();
    }

    // SIDE-EFFECT: we set the backendSettings objects, with the current login info
    public Domain nextLoginBackend() {
        if (loginBackends == null) {
            return null;
        }
        // Past the end, the Vector enumeration throws NoSuchElementException. The settings lookup
        // uses the manager cached by doStartLoginBackends.
        Domain ss = (Domain)loginBackends.nextElement();
        if (ss != null) {
            backendSettings = settingManager.getBackendSettings(ss.getInternalName());
        } else {
            backendSettings = null;
        }

        return ss;
    }

    /**
     * Returns an empty string when no backend is current or none has stored settings.
     */
    public String currentBackendLoginName() {
        if (backendSettings == null) {
            return "";
        }
        return backendSettings.getBackendLoginName();
    }

    /**
     * Returns the mask only when settings exist. The mask is what lets doMaaConfiguration tell
     * "unchanged" apart from a new password.
     */
    public String currentBackendLoginPassword() {
        if (backendSettings == null) {
            return "";
        }
        // the real password is never given out
        return "********";
    }

    public boolean isCurrentBackendAccountLogin() {
        if (backendSettings == null) {
            return false;
        }
        return backendSettings.isAccountLogin();
    }

    /**
     * Returns false before doStartLoginBackends has cached a manager, and also when the manager
     * throws ClientException.
     */
    public boolean isAccountLoginAllowed() {
        if (settingManager == null) {
            return false;
        }
        try {
            return settingManager.isAccountLoginAllowed();
        } catch (ClientException sai) {
            return false;
        }
    }

    public void doEndUserDomain(PageContext pageContext) throws
            JSPApiException {
        // Needs both setDomains and setBackends called with non-null arrays. It also needs
        // endUserDomain loaded by doStartEndUserDomains, because generateEndUserDomains works on
        // that object.
        BasicClient basicClient = null;
        AccountSettingManager aSM = null;

        // verification of precondition: there must be at least one backend selected
        if ((domains == null) ||
            (backends == null)) {
            throw new JSPApiDataException("EmptyQueryableDomain",
                                          "The end user has selected no backend to display.");
        }

        basicClient = JSPUtil.getBasicClient(pageContext);
        aSM = JSPUtil.getAccountSettingManager(pageContext);

        Domain baseDomain = null;
        try {
            baseDomain = basicClient.getJspDomain();
        } catch (Exception e) {
            throw new JSPApiError("InternalError",
                                  "Received a DataException while getting the JspDomain from the BasicClient.",
                                  e);
        }

        int maxNbUserDomain = 0;
        ServletContext context = pageContext.getServletContext();
        String propertyValue =
                context.getInitParameter("MAX_NUMBER_OF_SELECTED_DOMAINS");

        try {
            // A missing init parameter makes parseInt fail with NumberFormatException, which is
            // reported as a configuration error. With "10", up to ten domains may be selected.
            // With "0", every non-empty selection is rejected.
            maxNbUserDomain = Integer.parseInt(propertyValue);
        } catch (NumberFormatException nfe) {
            throw new JSPApiError("InternalErrorInitialization",
                                  "Error in the configuration of the web.xml: impossible to find or to convert in int the property MAX_NUMBER_OF_SELECTED_DOMAINS. Value caugth []; expected a positive value not null!",
                                  nfe);
        }

        // Builds the new selection in memory. It is only handed to the settings manager and stored
        // if the empty and maximum-count checks pass.
        generateEndUserDomains(baseDomain, maxNbUserDomain);

        try {
            aSM.setEndUserDomain(endUserDomain);
            aSM.storeSettings();
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                        "==> You have received an IOException or DataException or ClientException while storing the end user domains (i.e. the prefered domains to display into the search page) [method doEndUserDomain() into configBean.java].");
        }
    }

    /**
     * The domain value is the internal name. The backend value is "<domain>/<backend>", for
     * example "news/wire", which generateEndUserDomains splits using the domain prefix.
     */
    public static String buildDomainParameterValue(Domain jspDomain) {
        return jspDomain.getInternalName();
    }

    public static String buildBackendsParameterValue(Domain jspDomain,
            Domain backend) {

        return jspDomain.getInternalName() + "/" + backend.getInternalName();
    }

    public void doStartEndUserDomains(PageContext pageContext) throws
            JSPApiException {
        // Loads the account's end-user domain and derives the domain cursor from it. A missing
        // domain, or one with no sub-domain that holds a backend, raises JSPApiInternalException.
        AccountSettingManager settings =
                JSPUtil.getAccountSettingManager(pageContext);

        EditableDomain endUserDomains = settings.getEndUserDomain();

        if (endUserDomains == null) {
            throw new JSPApiInternalException(
                    "InternalErrorInitialization",
                    "The domains from the end-user account are empty.");
        }
        // Must come before the listing below, because listDomainsWithBackends only updates
        // nbEndUserDomains when it receives this same object.
        this.endUserDomain = endUserDomains;

        this.endUserDomains = listDomainsWithBackends(endUserDomains);
        if (this.endUserDomains == null) {
            throw new JSPApiInternalException(
                    "InternalErrorInitialization",
                    "The end user domain is not valid after filtering (i.e. it contains no domain with at least one backend or invalid data selected). First, check if the JSP domains are valid: sub domain are not allowed, neither backend belonging to no domain (if not check your domain configuration into 'domains.conf') [method doStartEndUserDomain() into configBean.java].");
        }
    }

    /**
     * Drops both cursors, so the hasMore methods return false until the next start call.
     * nbEndUserDomains is not reset.
     */
    public void doStopEndUserDomains() {
        endUserDomains = null;
        endUserBackends = null;
    }

    /**
     * This is the count from the last doStartEndUserDomains. doEndUserDomain does not refresh it.
     */
    public int getNbEndUserDomains() {
        return nbEndUserDomains;
    }

    public boolean hasMoreEndUserDomains() {
        if (endUserDomains == null) {
            return false;
        }
        return endUserDomains.hasMoreElements();
    }

    public Domain nextEndUserDomain() {
        if (endUserDomains == null) {
            return null;
        }

        // Fills endUserBackends with this domain's direct backends, or null when it has none, so
        // nextEndUserBackend follows the current domain.
        Domain ss = (Domain)endUserDomains.nextElement();
        if (ss != null) {
            endUserBackends = listBackends(ss);
        } else {
            endUserBackends = null;
        }

        return ss;
    }

    public boolean hasMoreEndUserBackends() {
        if (endUserBackends == null) {
            return false;
        }
        return endUserBackends.hasMoreElements();
    }

    public Domain nextEndUserBackend() {
        if (endUserBackends == null) {
            return null;
        }
        return (Domain)endUserBackends.nextElement();
    }

    /**
     * Lists the client's JSP domain through the same filter used for end-user domains. Both a null
     * domain and an empty filtered result raise JSPApiError.
     */
    public void doStartJspDomains(PageContext pageContext) throws
            JSPApiException {
        BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
        Domain jspDomainTmp = null;
        try {
            jspDomainTmp = basicClient.getJspDomain();
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalErrorInitialization",
                        "The  JSP domain is not valid (problem into FS2 server when generating the jsp domain). The JSP domain should contain only domains (no backend) that contain backends (no sub-domain). [method doStartJspDomains() into ConfigBean.java].");
        }

        if (jspDomainTmp == null) {
            throw new JSPApiError("InternalErrorInitialization",
                                  "The JSP domain received from FS2 is null. Check into 'domains.conf' the JSP domain is defined.");
        }
        jspDomains = listDomainsWithBackends(jspDomainTmp);

        // listDomainsWithBackends returns null when no sub-domain has a backend child, so this
        // covers a JSP domain that exists but has nothing to show.
        if (jspDomains == null) {
            throw new JSPApiError("InternalErrorInitialization",
                                  "The JSP domain received from FS2 is null. Check into 'domains.conf' the JSP domain is defined.");
        }

        return;
    }

    public void doStopJspDomains() {
        jspDomains = null;
        jspBackends = null;
    }

    public boolean hasMoreJspDomains() {
        if (jspDomains == null) {
            return false;
        }
        return jspDomains.hasMoreElements();
    }

    // SIDE-EFFECT: the nextJspBackend() is created from there.
    public Domain nextJspDomain() {
        if (jspDomains == null) {
            return null;
        }
        // As with the end-user cursor, calling past the end throws NoSuchElementException, and the
        // backend cursor is rebuilt for each domain returned.
        Domain ss = (Domain)jspDomains.nextElement();
        if (ss != null) {
            jspBackends = listBackends(ss);
        } else {
            jspBackends = null;
        }
        return ss;
    }

    public boolean hasMoreJspBackends() {
        if (jspBackends == null) {
            return false;
        }
        return jspBackends.hasMoreElements();
    }

    public Domain nextJspBackend() {
        if (jspBackends == null) {
            return null;
        }
        return (Domain)jspBackends.nextElement();
    }

    ///////////////////////////////////////////////////////////////////////////////
    //              BOOLEAN CHECKING METHODS ON END USER DOMAINS                 //
    ///////////////////////////////////////////////////////////////////////////////

    public boolean isSelected(Domain domain) {
        // Matches by internal name among endUserDomain's direct sub-domains only. The scan stops
        // at the first match.
        if (endUserDomain == null) {
            return false;
        }

        boolean result = false;

        Enumeration subDomains = endUserDomain.getSubDomains();
        while (subDomains.hasMoreElements() && !result) {
            Domain endUserSubDomain = (Domain)subDomains.nextElement();
            String endUserSubDomainName = endUserSubDomain.getInternalName();

            result = endUserSubDomainName.equals(domain.getInternalName());
        }

        return result;
    }

    public boolean isSelected(Domain domain, Domain backend) {
        boolean result = false;

        if (endUserDomain == null) {
            return false;
        }

        // A backend counts as selected only when its domain is selected and a backend with the
        // same internal name sits directly under that domain's end-user entry.
        if (isSelected(domain)) {
            // The domain is selected, but is also its backends?
            Domain endUserSubDomain =
                    endUserDomain.getSubDomainFromName(domain.getInternalName());
            if (endUserSubDomain == null) {
                return false;
            }

            Domain endUserBackend =
                    endUserSubDomain.getSubDomainFromName(backend.
                    getInternalName());
            result = (endUserBackend != null);
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////
    ////                     USEFUL PRIVATE METHODS BELOW...                      //
    ///////////////////////////////////////////////////////////////////////////////

    private int resolveSizeOption(String s, ArrayList selected, int jspDefault) {
        // MIN_VALUE marks a missing or unparseable value. Unless the list holds MIN_VALUE, it
        // falls back: with options [10, 25], "" gives 10, "25" gives 25, "0" gives 0, and "30"
        // gives 10.
        int i = Integer.MIN_VALUE;

        if (null != s && s.length() > 0) {
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException n) {
            }
        }

        if (i == 0 || selected.contains(new Integer(i))) {
            return i;
        }

        if (selected.isEmpty()) {
            return jspDefault;
        } else {
            return ((Integer)selected.listIterator().next()).intValue();
        }
    }

    /**
     * Keeps direct sub-domains that have at least one direct child reporting isBackend(), in
     * enumeration order. Deeper levels are not examined. Returns null instead of an empty cursor
     * so callers can detect the empty case.
     */
    private Enumeration listDomainsWithBackends(Domain mainDomain) {
        int nb = 0;
        Enumeration subDomains = mainDomain.getSubDomains();
        Vector result = new Vector();
        while (subDomains.hasMoreElements()) {
            Domain tmpDomain = (Domain)subDomains.nextElement();
            // if the domain does not contains any backend, we remove it from the jspDomains
            if (tmpDomain.getSubDomainsCount() != 0) {
                // else see if the backends are backend or not...
                Enumeration secondSubDomains = tmpDomain.getSubDomains();
                boolean existBackend = false;
                while (secondSubDomains.hasMoreElements() &&
                       !existBackend) {
                    Domain tmpSecondDomain =
                            (Domain)secondSubDomains.
                            nextElement();
                    if (tmpSecondDomain.isBackend()) {
                        existBackend = true;
                    }
                }
                // if no backend, we remove it
                if (!existBackend) {
                    // do nothing...
                } else {
                    //if yes this domain is, so it will show up in the user account
                    result.addElement(tmpDomain);
                    nb++;
                }
            }
        }

        // This is an identity comparison, so it only counts when called with the exact object
        // stored in endUserDomain.
        if (mainDomain == endUserDomain) {
            nbEndUserDomains = nb;
        }

        if (result.isEmpty()) {
            return null;
        } else {
            return result.elements();
        }
    }

    /**
     * Collects direct children that are backends. It returns null when there are none, which makes
     * the matching hasMore method return false.
     */
    private Enumeration listBackends(Domain mainDomain) {
        Vector result = new Vector();

        Enumeration subDomains = mainDomain.getSubDomains();
        while (subDomains.hasMoreElements()) {
            Domain tmpDomain = (Domain)subDomains.nextElement();
            if (tmpDomain.isBackend()) {
                result.addElement(tmpDomain);
            }
        }

        if (result.isEmpty()) {
            return null;
        } else {
            return result.elements();
        }

    }

    /**
     * Unlike the other listing methods, this returns an enumeration even when it is empty.
     */
    private Enumeration listLoginBackends(Domain mainDomain) throws
            DataException {

        Vector result = new Vector();

        collectLoginBackends(mainDomain, result);

        return result.elements();
    }

    private void collectLoginBackends(Domain domain,
                                      Vector result) throws
            DataException {

        // Walks the tree depth-first and treats backends as leaves, so a backend's own children
        // are never visited. Duplicates reached through several domains are filtered out with
        // Vector.contains, which uses equals.
        if (domain.isBackend()) {
            // test the loginSupported
            if (domain.getBackendInfo().isLoginSupported()) {
                // the same backend is added only once
                if (!result.contains(domain)) {
                    result.addElement(domain);
                }
            }
        } else {
            Enumeration subDomains = domain.getSubDomains();
            while (subDomains.hasMoreElements()) {
                collectLoginBackends((Domain)(subDomains.nextElement()),
                                     result);
            }
        }
    }

    private void generateEndUserDomains(Domain baseDomain,
                                        int maxNbUserDomain) throws
            JSPApiException {

        // The clean-up is skipped when endUserDomain is null. The emptiness check below
        // dereferences it, so doStartEndUserDomains must have set it beforehand.
        if (endUserDomain != null) {
            // clean-up the previous end user domains
            try {
                removeSubDomains(endUserDomain);
            } catch (DataException de) {
                throw new JSPApiInternalException(
                        "InternalError",
                        "You have received a DataException while cleaning the end user domains [method generateEndUser() into configBean.java].",
                        de);
            }
        }
        for (int i = 0; i < domains.length; i++) {
            Vector backendCollection = new Vector();
            // filling a collection linked to a specific domain
            for (int j = 0; j < backends.length; j++) {
                // The prefix includes the slash, so domain "news" takes "news/wire" as "wire" but
                // not "newsletter/x". Selected domains with no matching backend are skipped.
                if (backends[j].startsWith(domains[i] + "/")) {
                    backendCollection.
                            addElement(backends[j].
                                       substring(domains[i].length() +
                                    1));
                }
            }
            if (!backendCollection.isEmpty()) {
                try {
                    String[] backendList = new String[backendCollection.size()];
                    for (int j = 0; j < backendCollection.size(); j++) {
                        backendList[j] = (String)backendCollection.elementAt(j);
                    }
                    // creating an end user domain from the well feeded backendCollection
                    addEndUserDomain(baseDomain, domains[i], backendList);
                } catch (Exception e) {
                    throw JSPUtil.analyzeException(e, "InternalError",
                        "You have received an IOException or DataException or ClientException while adding the end user domains (i.e. the prefered domains to display into the search page) [method generateEndUser() into configBean.java].");
                }
            }
        }

        // Checked after all domains are added. It throws before doEndUserDomain stores anything,
        // though the in-memory domain has already been changed.
        if (endUserDomain.isEmpty()) {
            throw new JSPApiDataException(
                    "EmptyQueryableDomain",
                    "The generated end user domain is empty in the RMI client.");
        }

        // For example, a maximum of 3 and four domains that each have a matching backend fails
        // here.
        if (endUserDomain.getSubDomainsCount() > maxNbUserDomain) {
            throw new JSPApiDataException(
                    "TooManySelectedDomain",
                    "The generated end user domain contains more than " +
                    maxNbUserDomain + " domains.");
        }
    }

    // called from generateEndUserDomains method
    private void addEndUserDomain(Domain mainDomain, String domain,
                                  String[] backends) throws DataException {

        // Reuses a same-named domain from endUserDomain's configuration, emptied first. Otherwise
        // it creates a new domain and copies display names from mainDomain. Backend names are
        // looked up directly under mainDomain, and names that are not found are skipped.
        DomainConfig baseConfig =
                endUserDomain.getDomainConfig();
        EditableDomain tmpEndUserDomain =
                (EditableDomain)baseConfig.getDomain(domain);

        int nb = 0;

        if (tmpEndUserDomain != null) {
            removeSubDomains(tmpEndUserDomain);
        } else {
            tmpEndUserDomain = baseConfig.createNewDomain(domain);

            // TODO is the tmpEndUserDomain a copy of the original
            // instance or does it contain a reference to it?
            copyDisplayNames(mainDomain, domain, tmpEndUserDomain);
        }

        for (int i = 0; i < backends.length; i++) {
            // recover the backend from the original config
            Domain tmpBackend =
                    mainDomain.getSubDomainFromName(backends[i]);

            if (tmpBackend != null) {
                // Add the selected backend to the new config
                tmpEndUserDomain.addSubDomainAt(tmpBackend, nb);
                nb++;
            }
        }
        // The domain is only attached, at the end of endUserDomain, when at least one backend was
        // found, so selections whose backends are all unknown are left out.
        if (nb > 0) {
            endUserDomain.
                    addSubDomainAt(tmpEndUserDomain,
                                   endUserDomain.getSubDomainsCount());
        }

        return;
    }

    private void removeSubDomains(EditableDomain mainDomain) throws
            DataException {
        if (mainDomain == null) {
            return;
        }

        // collect the subdomains of the temporary user domain
        Enumeration subDomainEnum = mainDomain.getSubDomains();
        // The children are copied into a Vector first, so removals do not change the enumeration
        // while it is being walked.
        Vector subDomains = new Vector(mainDomain.getSubDomainsCount());

        // list collection to no remove directly the content from the temporary
        // user domain
        while (subDomainEnum.hasMoreElements()) {
            Domain tmpDomain = (Domain)subDomainEnum.nextElement();
            subDomains.addElement(tmpDomain);
        }

        // loop on the pre-listing: all the subdomains to remove
        for (int j = 0; j < subDomains.size(); j++) {
            mainDomain.
                    removeSubDomain((Domain)subDomains.elementAt(j));
        }
    }

    private void copyDisplayNames(Domain baseDomain, String domain,
                                  Domain targetDomain) {

        // The locales come from baseDomain, while the names come from its sub-domain called
        // domain. That sub-domain must exist whenever locales are listed, or the lookup below is
        // made on null.
        Domain tmpBaseDomain = baseDomain.getSubDomainFromName(domain);
        Locale[] tmpDisplayNameLocales =
                baseDomain.listDomainInfoLocales();
        for (int i = 0; i < tmpDisplayNameLocales.length; i++) {
            String tmpDisplayname =
                    tmpBaseDomain.getDisplayName(tmpDisplayNameLocales[i]);
            targetDomain.getDomainInfo(tmpDisplayNameLocales[i]).
                    setDisplayName(tmpDisplayname);
        }
    }

    /**
     * This and the service methods below forward to BasicClient and rethrow any failure as
     * "InternalError" with their own message.
     */
    public String getServiceName(int idService, PageContext pageContext) throws
            JSPApiException {
        BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
        String service = null;

        try {
            service = basicClient.getServiceName(idService);
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to restore the service Name.");
        }

        return service;
    }

    public java.util.Iterator getServiceLanguages(PageContext pageContext) throws
            JSPApiException {
        BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
        java.util.Iterator language = null;

        try {
            language = basicClient.getServiceLanguages();
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to list the service languages.");
        }

        return language;

    }

    public int getNbrServ(PageContext pageContext) throws JSPApiException {
        BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
        int nb = 0;

        try {
            nb = basicClient.getNbServices();
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to define the number of service.");
        }

        return nb;
    }

    public java.util.Iterator getServiceIdf(PageContext pageContext) throws
            JSPApiException {
        BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
        java.util.Iterator idf = null;

        try {
            // The service ids are the keys of the client's active-services map, returned as an
            // iterator over that key set.
            idf = basicClient.getActiveServices().keySet().iterator();
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to list the services.");
        }

        return idf;
    }

    /**
     * Asks the client whether the given service skips proposal checking. A failure becomes
     * "InternalError" instead of a false answer.
     */
    public boolean isNoCheckProposals(String service, PageContext pageContext) throws
            JSPApiException {
        BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
        boolean nop = false;

        try {
            nop = basicClient.isNoCheckProposals(service);
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                                           "Unable to know if the service is with no proposal checking.");
        }

        return nop;
    }


}
