package calrevik.jspapi.bean;

/**
 * This class contains the constants used for the JSP access to the JSPData.
 */
public class JSPDataConstants
{
    /**
     * The name of the jspConfig bean used to store the global parameter of the application.
     * @see JSPConfig
     */
    public static final String JSPCONFIG = "jspConfig";
    /**
     * The name of the query Service Manager bean.
     */
    public static final String QUERY_SERVICE_MANAGER_BEAN = "queryServiceManagerBean";

    /**
     * The name of the cluster bean.
     */
    public static final String CLUSTER_BEAN               = "clusterBean";
    /**
     * The name of the configuration bean.
     */
    public static final String CONFIG_BEAN                = "configBean";
    /**
     * The name of the localization bean.
     */
    public static final String LOCALIZATION_BEAN          = "localizationBean";
    /**
     * The name of the login bean.
     */
    public static final String LOGIN_BEAN                 = "loginBean";
    /**
     * The name of the query constraints bean.
     */
    public static final String QUERY_CONSTRAINTS_BEAN     = "queryConstraintsBean";
    /**
     * The name of the query domains bean.
     */
    public static final String QUERY_DOMAINS_BEAN         = "queryDomainsBean";
    /**
     * The name of the query properties bean.
     */
    public static final String QUERY_PROPERTIES_BEAN      = "queryPropertiesBean";
    /**
     * The name of the query set bean.
     */
    public static final String QUERY_SET_BEAN             = "querySetBean";
    /**
     * The name of the session bean.
     */
    public static final String SESSION_BEAN               = "sessionBean";
    /**
     * The name of the result bean.
     */
    public static final String RESULTS_BEAN               = "resultsBean";
    /**
     * The name of the result properties bean.
     */
    public static final String RESULTS_PROPERTIES_BEAN    = "resultsPropertiesBean";
    /**
     * The name of the profile bean.
     */
    public static final String QUERY_PROFILE_BEAN         = "queryProfileBean";
    /**
     * The name of the scheduling bean.
     */
    public static final String SCHEDULING_BEAN            = "schedulingBean";
    /**
     * The name of the quickView bean.
     */
    public static final String QUICK_VIEW_BEAN            = "quickViewBean";
    /**
     * The name of the linguistic configuration bean.
     */
    public static final String LINGUISTIC_CONFIG_BEAN     = "linguisticBean";
    /**
     * The name of the webassistant result bean.
     */
    public static final String WEBASSISTANT_RESULT_BEAN   = "WAResultBean";
    /**
     * The name of the webassistant bean containing a list of URL watched.
     */
    public static final String WATCH_URL_LIST_BEAN        = "watchListBean";
    /**
     * The name of the webassistant bean containing the current entry watched.
     */
    public static final String WATCH_URL_CURRENT_ENTRY_BEAN = "watchEntryBean";

    /**
     * The parameter to pass the user default domain name.
     */
    public static final String DEFAULT_ENDUSER_DOMAIN      = "defaultEndUserDomain";
    /**
     * The parameter to pass the languageBundle object for JAVA translation.
     */
    public static final String BUNDLE                      = "bundle";
    /**
     * The name of the preference where the attribute of the query is stored.
     */
    public static final String ATTRIBUTE                   = "attribute";
    /**
     * The name of the preference where the operator of the query is stored.
     */
    public static final String OPERATOR                    = "operator";
    /**
     * The name of the preference where the domain of the query is stored.
     */
    public static final String DOMAIN                      = "domain";
    /**
     * The name of the preference where the search backend of the query is stored.
     */
    public static final String BACKEND                     = "backend";
    /**
     * The name of the preference where the query language is stored.
     */
    public static final String LANGUAGE                    = "language";
    /**
     * The name of the user preference for the screen size (800, 1024 or 1600)
     */
    public static final String PREFERRED_SCREEN_SIZE       = "SCREEN_SIZE";
    /**
     * The name of the user preference for the text size (small, standard or large)
     */
    public static final String PREFERRED_TEXT_SIZE         = "TEXT_SIZE";
    /**
     * The name of the user preference for the number of results per page
     */
    public static final String PREFERRED_NB_RESULTS_PAGE   = "NB_RESULTS_PAGE_SIZE";
    /**
     * The name of the user preference for the number of characters in the body
     */
    public static final String PREFERRED_BODY_SIZE         = "BODY_SIZE";
    /**
     * The name of the user preference for the number of characters in the tooltip
     */
    public static final String PREFERRED_TOOLTIP_SIZE      = "TOOLTIP_SIZE";
    /**
     * The name of the user preference for the domain used by the user for the seach
     */
    public static final String PREFERRED_DISPLAYED_DOMAIN  = "QUERY_DOMAIN";
    /**
     * The name of the user preference for the favorite filtering level
     */
    public static final String FAVORITE_FILTERING_LEVEL    = "FAVORITE_FILTERING_LEVEL";
    /**
     * The name of the user preference for the Webassistant status (used or not)
     */
    public static final String WA_USED                     = "WEBASSISTANT_USED";
    /**
     * The name of the user preference for the Webassistant target language
     */
    public static final String WA_TARGET_LANGUAGE          = "WEBASSISTANT_TARGET_LANGUAGE";
    /**
     * The name of the user preference for the Webassistant color used to disply idioms
     */
    public static final String WA_IDIOM_COLOR              = "WEBASSISTANT_IDIOM_COLOR";
    /**
     * The name of the user preference for the Webassistant color used to disply lexemes
     */
    public static final String WA_LEXEME_COLOR             = "WEBASSISTANT_LEXEME_COLOR";
    /**
     * The name of the user preference for the Webassistant key modifier
     */
    public static final String WA_KEY_MODIFIER             = "WEBASSISTANT_KEY_MODIFIER";
    /**
     * The name of the user preference for the Webassistant calling button
     */
    public static final String WA_CALLING_BUTTON           = "WEBASSISTANT_CALLING_BUTTON";
    /**
     * The name of the user preference for the cluster range to be used by the user
     */
    public static final String CLUSTER_RANGE               = "CLUSTER_RANGE";
    /**
     * The name of the user preference for displaying the clusters
     */
    public static final String ARE_CLUSTERS_DISPLAYED      = "ARE_CLUSTERS_DISPLAYED";
    /**
     * The name of the user preference for the displaying the query service
     */
    public static final String ARE_QUERY_SERVICE_DISPLAYED = "ARE_QUERY_SERVICE_DISPLAYED";
    /**
     * The name of the user preference for the query service to be used by the user
     */
    public static final String FAVORITE_QUERY_SERVICE      = "FAVORITE_QUERY_SERVICE";
    /**
     * The name of the user preference for the language of the querying (used for query service or WebAssitant)
     */
    public static final String LANGUAGE_QUERY_SERVICE      = "LANGUAGE_QUERY_SERVICE";
    /**
     * The name of the user preference for the language of the querying with wildCards (used for query service)
     */
    public static final String EXECUTION_QUERY_SERVICE     = "EXECUTION_QUERY_SERVICE";
    /**
     * The common prefix for all the user properties
     */
    public static final String CUSTOM_PROP_PREFIX          = "CUSTOM-";

    /**
     * the reserved character for the query language.
     */
    public static final String QUERY_LANGUAGE_ID                 = "QueryLanguage";

    /**
     * name of the Parameter reserved in property file to configure the activation or not of the machine translation in the application
     */
    public static final String IS_TRANSLATION_SUPPORTED          = "calrevik.CLIR.isCLIRSupported";

    /**
     * name of the Parameter reserved in property file to configure the list of languages to use for the bars and the preferences parts
     * <b>(in upper case for the preferences part)</b>
     */
    public static final String CLIR_LANGUAGES                    = "calrevik.CLIR.languages";

    /**
     * name of the Parameter in the property file to configure the activation or not of webassistant
     */
    public static final String IS_WEBASSISTANT_ENABLED           = "calrevik.WA.isWebAssistantEnabled";

    /**
     * Parameter reserved in property file to configure the ability to refine or not the results
     */
    public static final String QUERY_REFINE_RESULTS              = "calrevik.query.refineResults";
    /**
     * value of the default for the refine query parameter
     */
    public static final String DEFAULT_QUERY_REFINE_RESULTS      = "true";

    /**
     * name of Parameter reserved in property file to configure the WA javascript file
     */
    public static final String WA_JAVASCRIPT_FILE                = "calrevik.WA.javaScriptFile";

    /**
     * name of Parameter reserved in property file to configure the colors supported by Webassistant
     */
    public static final String WA_SUPPORTED_COLORS               = "calrevik.WA.supportedColors";

    /**
     * name of Parameter reserved in property file to configure the strategy used in Webassistant
     */
    public static final String WA_STRATEGY                       = "calrevik.WA.strategy";

    /**
     * name of Parameter reserved in property file to configure the number of traduction performed
     */
    public static final String WA_TRANSLATION_NUMBER             = "calrevik.WA.nbTranslation";

    /**
     * name of Parameter reserved in property file to configure the Xelda server address
     */
    public static final String XELDA_SERVER                      = "calrevik.CLIR.xelda.server";

    /**
     * name of Parameter reserved in property file to configure the the connection the way
     */
    public static final String XELDA_CONNECTION_TYPE             = "calrevik.CLIR.xelda.typeConnection";

    /**
     * Pasrameter reserved in property file to configure the activation of clustering
     */
    public static final String IS_CLUSTERING_SUPPORTED           = "calrevik.CLUSTER.isSupported";
    /**
     * Parameter reserved in property file to configure the threshold of results for which
     * generating the groups (by changing the id) is questionable.
     */
    public static final String CLUSTER_THRESHOLD                 = "calrevik.CLUSTER.clusterThreshold";
    /**
     * Parameter reserved in property file to configure the threshold of results for which
     * generating the groups (by changing the id) is questionable in the case of subCluster is selected.
     */
    public static final String SUB_CLUSTER_THRESHOLD             = "calrevik.CLUSTER.subClusterThreshold";
    /**
     * Parameter reserved in property file to configure the minimal delay between two commands of cluster
     */
    public static final String CLUSTER_MINIMAL_DELAY             = "calrevik.CLUSTER.minimalDelay";

    /**
     * Parameter to read in the property file that enables the Authentication data to be stored into the auth cookie (default is false).
     */
    public static final String ALLOW_AUTH_COOKIE                 = "calrevik.server.allowAuthCookie";
    /**
     * Parameter to read in the property file that enables to check or not the server IP when getting the authentication cookie (default is false).
     */
    public static final String CHECK_IP_FOR_COOKIE               = "calrevik.server.checkIPForCookie";

    /**
     * Parameter to read in the proeprty file to define the maximum number of queries treated by the context (during Background TASK).
     */
    public static final String MAX_QUERIES                       = "calrevik.user.maxQueriesInContext";

    /**
     * Parameter reserved in property file to configure Query Service
     */
    public static final String IS_QUERY_SERVICE_SUPPORTED           = "calrevik.QUERYSERVICE.isSupported";

    /**
     * Parameter reserved in property file to configure the list of services to use
     */
    public static final String QUERY_SERVICE_AVAILABLE           = "calrevik.QUERYSERVICE.ServiceAvailable";

    /**
     * Parameter reserved in property file to configure the list of languages to use for query service
     */
    public static final String QUERY_SERVICE_LANGUAGES           = "calrevik.QUERYSERVICE.LanguagesService";

     /**
     * Parameter reserved in property file to configure the class to use for the languages
     */
    public static final String QUERY_SERVICE_CLASS               = "calrevik.QUERYSERVICE.Class.";


    /**
     * Parameter reserved in property file to configure the default dictionary
     */
    public static final String QUERY_SERVICE_DICTIONARY          = "calrevik.QUERYSERVICE.Dictionary.";

   /**
     * Parameter reserved in property file to configure the default dictionary
     */
    public static final String QUERY_SERVICE_DEFAULT_DICTIONARY  = "default";

    /**
     * Parameter reserved in property file to configure if the dictionary is actived or not
     */
    public static final String QUERY_SERVICE_CHECK_PROPOSALS        = "calrevik.QUERYSERVICE.CheckProposals.";
    
    /**
     * The property key used in the application property file to get the list of the relevant attributes that should be displayed in the hitsViewer.
     */
    public static final String CUSTOM_SUMMARY_ATTRS_KEY            = "client.overview";
    /**
     * The default list of the relevant attributes that should be displayed in the hitsViewer.
     */
    public static final String DEFAULT_SUMMARY_ATTRS               = "abstract, body";
    /**
     * The character used to separate the list of attribute in the application property file.
     * For instance in the client.overview property, this string can separate title and abstract
     * in "<CODE>client.overview= title, abstract</CODE>"
     */
    public static final String CUSTOM_ATTRS_SEPARATORS              = ", ";
    /**
     * The property key used in the application property file to the Context attribute used to display a custom icon
     * in front of the result.
     */
    public static final String CUSTOM_RESULT_ICON_KEY              = "client.resultIcon";
    /**
     * The property key used in the application property file to set the list of attributes that define the entry as relevant.
     */
    public static final String DEFAULT_RELEVANT_ATTRIBUTES_KEY    = "calrevik.CLUSTER.defaultRelevantAttributes";
    /**
     * The default list of attributes that define the entry as relevant.
     */
    public static final String DEFAULT_RELEVANT_ATTRIBUTES        = "title, abstract, body, collection";
    /**
     * The property key used in the application property file to the list of attributes that define the entry as not relevant.
     * Do not use any space or "," in the property values.
     */
    public static final String NOT_RELEVANT_ATTRIBUTES_KEY        = "calrevik.CLUSTER.notRelevantAttributes";
    /**
     * The property key used in the application property file to the list of attributes that define the entry as not relevant and
     * which value is relevant after a specific suffix (for instance an URL, we can want to keep all the parsed treeLable which does
     * not contain the "/").
     */
    public static final String SUFFIX_NOT_RELEVANT_ATTRIBUTES_KEY  = "calrevik.CLUSTER.suffixNotRelevantAttributes";

    /**
     * The property key used in the application property file to the list of attributes that define the entry as not relevant and
     * which value is relevant after a specific prefix (for instance an URL, we can want to keep only the host name).
     */
    public static final String PREFIX_NOT_RELEVANT_ATTRIBUTES_KEY  = "calrevik.CLUSTER.prefixNotRelevantAttributes";

    /**
     * The property key used in the application property file to the list of Report templates for Mail Reports
     */
    public static final String MAIL_REPORTS                        = "calrevik.reportTemplates";

    /**
     * The default threshold value for the clustering.
     */
    public static final int DEFAULT_CLUSTER_THESHOLD               = 5;
    /**
     * The default threshold  value for the sub-clustering.
     */
    public static final int DEFAULT_CLUSTER_SUB_THESHOLD           = 5;
    /**
     * The default delay between two commands of cluster
     */
    public static final int DEFAULT_CLUSTER_DELAY                  = 0;
     /**
     * The default value (true) for the application (used to display or not the cluster part).
     */
    public static final boolean DEFAULT_CLUSTERING_SUPPORTED_VALUE= true;
    /**
     * The default value for the application (true) used to display or not the Query Profile.
     */
    public static final boolean DEFAULT_PROFILE_RANKING_SUPPORTED_VALUE= true;
    /**
     * The default query language value.
     */
    public static final String DEFAULT_QUERY_LANGUAGE              = "english";
    /**
     * The default target language value.
     */
    public static final String DEFAULT_TARGET_LANGUAGE             = QUERY_LANGUAGE_ID;
    /**
     * The default key used to activate the Webassitant.
     */
    public static final String DEFAULT_KEY_MODIFIER                = "4";
    /**
     * The default mouse button used to activate the Webassitant.
     */
    public static final String DEFAULT_MOUSE_BUTTON                = "1";
    /**
     * The default color for the lexemes in the Webassitant text viewer.
     */
    public static final String DEFAULT_LEXEME_COLOR                = "orange";
    /**
     * The default color for the idioms in the Webassitant text viewer.
     */
    public static final String DEFAULT_IDIOM_COLOR                 = "purple";
    /**
     * The value for the small screen size (800).
     */
    public static final String SMALL_SCREEN         =    "800";
    /**
     * The value for the standard screen size (1024).
     */
    public static final String STANDARD_SCREEN      =    "1024";
    /**
     * The value for the large screen size (1600).
     */
    public static final String LARGE_SCREEN         =    "1600";
    /**
     * The value for the small text size.
     */
    public static final String SMALL_TEXT           =    "style1.css";
    /**
     * The value for the standard text size.
     */
    public static final String STANDARD_TEXT        =    "style2.css";
    /**
     * The value for the large text size.
     */
    public static final String LARGE_TEXT           =    "style3.css";
    /**
     * The default screen size for the application.
     */
    public static final String DEFAULT_SCREEN_SIZE  =    STANDARD_SCREEN;
    /**
     * The default text size for the application.
     */
    public static final String DEFAULT_TEXT_SIZE    =    STANDARD_TEXT;
    /**
     * The default number of entries per page.
     */
    public static final int    DEFAULT_NB_RESULTS_PAGE = 100;
    /**
     * The default number of caracters in the body.
     */
    public static final int    DEFAULT_BODY_LENGTH     = 150;
    /**
     * The default number of caracters in the tooltip.
     */
    public static final int    DEFAULT_TOOLTIP_LENGTH  = 300;

     /**
     * The desactivated value for the application
     * (used for instance for desactivated length of body or tooltip).
     */
    public static final int  DESACTIVATED_VALUE        = 0;


    /**
     * The name of the property of the Query used to check if the user is using a query profile or not in browser mode.
     */
    public static final String QUERY_PROFILE_PROPERTY_NAME = "calrevik.client.QueryProfile";

    /**
     * The name of the property of the Query used to store the selected crieria used to sort the results.
     */
    public static final String QUERY_SORT_PROPERTY_NAME    = "calrevik.client.QuerySort";
    
    /**
     * The property key used in the application property file to configure 
     * the activation or not of the Query profile ranking.
     */
    public static final String IS_PROFILE_RANKING_SUPPORTED = "calrevik.profile.isSupported";

    /**
     * The property key used in the application property file to set the list of attributes used to perform 
     * the query profile ranking.
     */
    public static final String PROFILE_RELEVANT_ATTRIBUTES_PROPERTY_NAME    = "calrevik.profile.relevantAttributes";

    /**
     * Used to display the selected criteria "Selection" used for the SessionView/Display (used by the QueryAccessBean). 
     */
    public static final String SELECTION_SORTING_CRITERIA = "selection";

    /**
     * Used to display the Query Profile criteria "byProfile" used for the SessionView/Display (used by the QueryAccessBean). 
     */
    public static final String PROFILE_SORTING_CRITERIA   = "byProfile";

    /**
     * Used to display the overview value for the criteria used for the SessionView/Display (used by the QueryAccessBean). 
     */
    public static final String OVERVIEW_SORTING_CRITERIA  = "overview";

    /**
     * Needed to display the overview value for the criteria used for the SessionView/Display (used by the QueryAccessBean).
     * This String will be used to separate each value.
     */
    public static final String OVERVIEW_SEPARATOR  = " / ";

}
