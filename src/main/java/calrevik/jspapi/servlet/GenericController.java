package calrevik.jspapi.servlet;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.bean.ClusterBean;
import calrevik.jspapi.bean.ConfigBean;
import calrevik.jspapi.bean.JSPConfig;
import calrevik.jspapi.bean.LinguisticConfigBean;
import calrevik.jspapi.bean.LocalizationBean;
import calrevik.jspapi.bean.LoginBean;
import calrevik.jspapi.bean.QueryConstraintsBean;
import calrevik.jspapi.bean.QueryDomainsBean;
import calrevik.jspapi.bean.QueryProfileBean;
import calrevik.jspapi.bean.QueryPropertiesBean;
import calrevik.jspapi.bean.QueryServiceManagerBean;
import calrevik.jspapi.bean.QuerySetBean;
import calrevik.jspapi.bean.QuickViewBean;
import calrevik.jspapi.bean.ResultsBean;
import calrevik.jspapi.bean.ResultsPropertiesBean;
import calrevik.jspapi.bean.SchedulingBean;
import calrevik.jspapi.bean.SessionBean;

/**
 * Base servlet for the JSP front controllers. Each request asks the subclass for a display page,
 * which is stored in request scope, and then for a forward page, which the request is forwarded
 * to. Most beans live in session scope and are created lazily by the get...Bean methods while
 * holding a lock on the session.
 */
public abstract class GenericController extends HttpServlet 
{

    /**
     * Name of the parameter containing the action
     */
    public final static String ACTION_PARAMETER = "action";

    /**
     * Name of the parameter containing the sort specification
     */
    protected final static  String SORT_PARAMETER    = "sort" ;

    /**
     * Page names. The MAIN_FRAMESET is the global frameset of the API
     */
    public static final String MAIN_FRAMESET = "globalFrameset.jsp";

    /**
     * Error controller
     */
    public static final String ERROR_CONTROLLER = "errorController.jsp";

    /**
     * Frame that simply contains a header
     */
    public static final String BLANK_HEADER = "blank.jsp?header=yes";
    public static final String BLANK_HEADER_REFRESH = "blank.jsp?header=yes&option=refresh&delay=3000";
    public static final String BLANK_HEADER_CLOSE = "blank.jsp?header=yes&option=closebtn";
    protected static final String BLANK_HEADER_REFRESH_WARNING = "blank.jsp?header=yes&option=refresh&delay=3000&severity=warning";
    protected static final String BLANK_HEADER_CLOSE_WARNING = "blank.jsp?header=yes&option=closebtn&severity=warning";
    protected static final String BLANK_HEADER_REFRESH_ONLY = "blank.jsp?header=yes&option=refresh";
    protected static final String BLANK_HEADER_REFRESH_7S = "blank.jsp?header=yes&option=refresh&delay=7000";

    /**
     * Blank page
     */
    public static final String BLANK = "blank.jsp";

    /**
     * HTTP parameter for the selected queryId
     */
    public final static String QUERY_ID_PARAM = "queryId" ;

    /*
     * Actions recognized by this controller
     */
    /**
    * Code for the unknown action
    */
    protected final static int UNKNOWN_ACTION = -1;

    /*----------------------------------------------------------------------------QuerySetBean*/

    /**
    * Create a new query
    */
    protected static final int NEW_QUERY = 1;
    /**
     * Delete selected query
     */
    protected static final int DELETE_QUERY = 2 ;

    /**
     * Select the query to the right of the selected query
     */
    protected static final int SHIFT_RIGHT = 3 ;

    /**
     * Select the query to the left of the selected query
     */
    protected static final int SHIFT_LEFT = 4 ;

    /**
     * Load saved query into the query set
     */
    protected static final int LOAD_QUERY = 5;
 
    /**
     * Stop selected query
     */
    protected static final int STOP_QUERY = 6;
   
    /*----------------------------------------------------------------------------Page selectors*/

    /**
     * Display "Advanced Search" page
     */
    protected static final int DISPLAY_ADVANCED_SEARCH = 10;
  
    /**
     * Display "Simple Search" page
     */
    protected static final int DISPLAY_SIMPLE_SEARCH = 11;

    /**
     * Display "Login" page
     */
    protected static final int DISPLAY_LOGIN = 12;

    /**
     * Display "Domain browser" page
     */
    protected static final int DISPLAY_DOMAINS = 13;

    /**
     * Display "Results: list" page
     */
    protected static final int DISPLAY_RESULTS = 14;

    /**
     * Registered under the key "displayFromAOdirect". The mixed case must match the action
     * parameter exactly.
     */
    protected static final int DISPLAY_FROM_AO_DIRECT = 15;

    /**
     * Display "Scheduling" page
     */
    protected static final int DISPLAY_SCHEDULING = 16;

    /**
     * Display "Preferences" page
     */
    protected static final int DISPLAY_PREFERENCES = 17;

    /**
     * Display "Password" page
     */
    protected static final int DISPLAY_PASSWORD = 18;

    /**
     * Display "Report" page
     */
    protected static final int DISPLAY_REPORT = 19;
    protected static final int DISPLAY_EXPORT = 20;

    /**
     * "Full Document" view  page
     */
    protected static final int DO_QUICK_VIEW = 90;
    protected static final int HIGHLIGHT_QUICK_VIEW = 91;
    

    /*---------------------------------------------------------------------------Misc (page-independent) actions*/

    /**
     * Applies display properties
     */
    protected static final int SET_PREFERENCES = 25;

    /**
     * Store domains selection
     */
    protected static final int SAVE_DOMAINS = 30;

    /**
     * Select domains to use for subsequent queries
     */
    protected static final int SET_DOMAINS = 31;

    /*----------------------------------------------------------------------------Login page actions*/

    protected static final int VALIDATE_LOGIN = 40 ;
    protected static final int LOGOUT = 41;

    /*----------------------------------------------------------------------------Password page actions*/

    /**
     * Change user password
     */
    protected static final int CHANGE_PASSWORD = 50;

    /*----------------------------------------------------------------------------QueryConstraintsBean actions*/

    /*----------------------------------------------------------------------------All new queries*/

    /**
     * Search query
     */
    protected static final int SEARCH = 60;

    /*----------------------------------------------------------------------------Advanced queries*/

    /**
     * Advanced search
     */
    protected static final int ADVANCED_SEARCH = 61;

    /**
     * Create a new queryable constraint
     */
    protected static final int ADD_QUERYABLE_CONSTRAINT = 62;

    /**
     * Create a new result constraint
     */
    protected static final int ADD_RESULT_CONSTRAINT = 63;

    /**
     * Edit selected attribute
     */
    protected static final int EDIT_CONSTRAINT = 64;

    /**
     * Delete selected attribute
     */
    protected static final int DELETE_CONSTRAINT = 65;

    /**
     * Search within the current result set
     */
    protected static final int REFINE_QUERY = 66;

    /**
     * Change query name
     */
    protected static final int SET_QUERY_NAME = 67;

    /**
     * Refresh attribute
     */
    protected static final int REFRESH_ATTRIBUT = 68;

    /*----------------------------------------------------------------------------Scheduling */

    /**
     * Change scheduling
     */
    protected static final int SET_SCHEDULING = 70; 

    /**
     * Add recipient e-mail address
     */
    protected static final int ADD_RECIPIENT_EMAIL = 71;

    /**
     * Edit e-mail address
     */
    protected static final int EDIT_EMAIL = 72;

    /**
     * Delete e-mail address
     */
    protected static final int DELETE_EMAIL = 73;

    /*----------------------------------------------------------------------------Cluster */

    /**
     * Loads a selected expanded view 
     */
    protected static final int DISPLAY_RESULT = 102;
    protected static final int DISPLAY_RESULT_FRM = 103;

    /**
     * Load the cluster frame for a specific expanded view
     */
    protected static final int DISPLAY_CLUSTER_FRM = 104;

    /**
     * Expand document cluster
     */
    protected static final int OPEN_CLUSTER = 105;
    /**
     * Codes 110 and 111 sit between the cluster codes and the result view codes that start at 112.
     * Check a new code against every group, not only its neighbours, before using it.
     */
    protected static final int OPEN_CLUSTER_FRM = 110;

    /**
     * Close document cluster
     */
    protected static final int CLOSE_CLUSTER = 106;
    protected static final int CLOSE_CLUSTER_FRM = 111;

    /**
     * Change cluster under mouse
     */
    protected static final int SELECT_CLUSTER = 107;

    /**
     * Refresh the current expanded view
     */
    protected static final int REFRESH = 108;

    /**
     * All results (from all domains)
     */
    protected static final int ALL_RESULTS = 109;

    /*---------------------------------------------------------------------------Result view*/
    protected static final int SERVICE =112;
    /**
     * This group jumps from 117 to 130. Codes 118 to 124 are used by the refine and profile groups
     * below.
     */
    protected static final int SERVICE_FIRST_PROP =113;
    protected static final int SHOW_SERVICE=114;
    protected static final int HIDE_SERVICE=115;
    protected static final int SERVICE_DETAILS=116;
    protected static final int SORT_RESULTS=117;
    
    
    /**
     * NEXT_RESULTS is 131 and CONSULT is 130, so they are declared out of numeric order.
     */
    protected static final int NEXT_RESULTS=131;
    protected static final int CONSULT=130;


    
    /*---------------------------------------------------------------------------Refine results*/

    /**
     * Select cluster strategy
     */
    protected static final int SELECT_CLUSTER_STRATEGY = 118;

    /**
     * Apply hierarchical clustering strategy
     */
    protected static final int APPLY_CLUSTER_STRATEGY = 119;

    /*---------------------------------------------------------------------------User Profile*/


    /**
     * Add entry to the user profile
     */
    protected static final int ADD_ENTRY = 120;

    /**
     * Delete entry from the user profile
     */
    protected static final int REMOVE_ENTRY = 121;

    /**
     * Clear profile
     */
    protected static final int CLEAR_PROFILE = 122;

    /**
     * Refine using current profile
     */
    protected static final int PROFILED_REFINE = 123;

    /**
     * Get current profile
     */
    protected static final int DISPLAY_PROFILE = 124;

    /**
     * CANCEL has code 140 and is registered under the key "cancel".
     */
    protected static final int CANCEL = 140;

    /*----------------------------------------------------------------------------Watch */
    protected static final int WATCH_DISPLAY_LIST = 150;
    protected static final int WATCH_DELETE_ENTRY = 151;
    protected static final int WATCH_EDIT_ENTRY = 152;
    protected static final int WATCH_ADD_ENTRY = 153;
    protected static final int WATCH_SAVE_ENTRY = 154;
    protected static final int WATCH_CANCEL_EDIT = 155;
    protected static final int WATCH_LIST_BACK = 156;

    /**
     * Hash map to associate an action string parameter with a finite code
     */
    public static HashMap actions_ = new HashMap() ;
    
    /**
     * Fills actions_ once, when the class loads, and all subclasses share the same map. Keys are
     * matched case-sensitively against the action parameter. A repeated key silently overwrites
     * the earlier entry, and two constants with the same code could not be told apart after
     * lookup.
     */
    static
    {
        actions_.put("newQuery",new Integer(NEW_QUERY));
        actions_.put("deleteQuery",new Integer(DELETE_QUERY));
        actions_.put("shiftRight",new Integer(SHIFT_RIGHT));
        actions_.put("shiftLeft",new Integer(SHIFT_LEFT));
        actions_.put("loadQuery",new Integer(LOAD_QUERY));
        actions_.put("stopQuery",new Integer(STOP_QUERY));
        
        actions_.put("displayAdvancedSearch",new Integer(DISPLAY_ADVANCED_SEARCH));       
        actions_.put("displaySimpleSearch",new Integer(DISPLAY_SIMPLE_SEARCH));
        actions_.put("displayLogin",new Integer(DISPLAY_LOGIN));
        actions_.put("displayDomains",new Integer(DISPLAY_DOMAINS));
        actions_.put("displayResults",new Integer(DISPLAY_RESULTS));
        actions_.put("displayFromAOdirect",new Integer(DISPLAY_FROM_AO_DIRECT));
        actions_.put("displayScheduling",new Integer(DISPLAY_SCHEDULING));
        actions_.put("displayPreferences",new Integer(DISPLAY_PREFERENCES));
        actions_.put("displayPassword",new Integer(DISPLAY_PASSWORD));
        
        actions_.put("setPreferences",new Integer(SET_PREFERENCES));
        actions_.put("saveDomains",new Integer(SAVE_DOMAINS));
        actions_.put("setDomains",new Integer(SET_DOMAINS));
        actions_.put("validateLogin",new Integer(VALIDATE_LOGIN));
        actions_.put("logout",new Integer(LOGOUT));
        actions_.put("changePassword",new Integer(CHANGE_PASSWORD));
        
        actions_.put("search",new Integer(SEARCH));
        actions_.put("advancedSearch",new Integer(ADVANCED_SEARCH));
        actions_.put("addQueryableConstraint",new Integer(ADD_QUERYABLE_CONSTRAINT));
        actions_.put("addResultConstraint",new Integer(ADD_RESULT_CONSTRAINT));
        actions_.put("editConstraint",new Integer(EDIT_CONSTRAINT));
        actions_.put("deleteConstraint",new Integer(DELETE_CONSTRAINT));
        actions_.put("refineQuery",new Integer(REFINE_QUERY));
        actions_.put("setQueryName",new Integer(SET_QUERY_NAME));
        actions_.put("refreshAttribut",new Integer(REFRESH_ATTRIBUT));
        
        
        actions_.put("setScheduling",new Integer(SET_SCHEDULING));
        actions_.put("addRecipientEmail",new Integer(ADD_RECIPIENT_EMAIL));
        actions_.put("editEmail",new Integer(EDIT_EMAIL));
        actions_.put("deleteEmail",new Integer(DELETE_EMAIL));
        
        // Report and export are registered here, apart from the other page selectors. The order of
        // entries in this block has no effect on lookup.
        actions_.put("displayReport",new Integer(DISPLAY_REPORT));
        actions_.put("displayExport",new Integer(DISPLAY_EXPORT));

        actions_.put("doQuickView",new Integer(DO_QUICK_VIEW));
        actions_.put("highlightQuickView",new Integer(HIGHLIGHT_QUICK_VIEW));


        actions_.put("displayResult",new Integer(DISPLAY_RESULT));
        actions_.put("displayResultFrm",new Integer(DISPLAY_RESULT_FRM));
        actions_.put("displayClusterFrm",new Integer(DISPLAY_CLUSTER_FRM));
        actions_.put("openCluster",new Integer(OPEN_CLUSTER));
        actions_.put("closeCluster",new Integer(CLOSE_CLUSTER));
        actions_.put("selectCluster",new Integer(SELECT_CLUSTER));
        actions_.put("refresh",new Integer(REFRESH));
        actions_.put("allResults",new Integer(ALL_RESULTS));
        actions_.put("openClusterFrm",new Integer(OPEN_CLUSTER_FRM));
        actions_.put("closeClusterFrm",new Integer(CLOSE_CLUSTER_FRM));
        
        actions_.put("service", new Integer(SERVICE));
        actions_.put("serviceFirstProp", new Integer(SERVICE_FIRST_PROP));
        actions_.put("showService", new Integer(SHOW_SERVICE));
        actions_.put("hideService", new Integer(HIDE_SERVICE));
        actions_.put("serviceDetails", new Integer(SERVICE_DETAILS));
        actions_.put("sortResults", new Integer(SORT_RESULTS));
        
        actions_.put("nextResults", new Integer(NEXT_RESULTS));
        actions_.put("consult", new Integer(CONSULT));
                        
        actions_.put("selectClusterStrategy", new Integer(SELECT_CLUSTER_STRATEGY));
        actions_.put("applyClusterStrategy", new Integer(APPLY_CLUSTER_STRATEGY));
        actions_.put("addEntry", new Integer(ADD_ENTRY));
        actions_.put("removeEntry", new Integer(REMOVE_ENTRY));
        actions_.put("clearProfile", new Integer(CLEAR_PROFILE));
        actions_.put("profiledRefine", new Integer(PROFILED_REFINE));
        actions_.put("displayProfile", new Integer(DISPLAY_PROFILE));
        actions_.put("cancel", new Integer(CANCEL));

        actions_.put("watchDisplayList", new Integer(WATCH_DISPLAY_LIST));
        actions_.put("watchDeleteEntry", new Integer(WATCH_DELETE_ENTRY));
        actions_.put("watchEditEntry", new Integer(WATCH_EDIT_ENTRY));
        actions_.put("watchAddEntry", new Integer(WATCH_ADD_ENTRY));
        actions_.put("watchSaveEntry", new Integer(WATCH_SAVE_ENTRY));
        actions_.put("watchCancelEdit", new Integer(WATCH_CANCEL_EDIT));
        actions_.put("watchListBack", new Integer(WATCH_LIST_BACK));
    }    

    /**
     * Constructor
     */
    public GenericController() 
    {
        super();
    }

    /*--------------------------------------------------------------------------Utilities*/

    /**
     * Get the code for the specified action. If the action is 
     * unknown, returns UNKNOWN_ACTION 
     * 
     * @param action action string (recognized actions are the keys of actions_)
     * @return action code
     */
    protected int getActionCode(String action)
    {
        // A missing action parameter arrives as null and matches no key, so it yields
        // UNKNOWN_ACTION like any unregistered string. Because the map is raw, a non-Integer value
        // put into it would fail this cast.
        Integer i = (Integer) actions_.get(action);
        if (i==null)
            return UNKNOWN_ACTION;

        return i.intValue();
    }

    /*----------------------------------------------------------------------------Socket connection 
     *                                                                            processing */

    /**
     * Called by the server (via the service method) to allow a servlet to handle a POST request.
     * @param request - the HttpServletRequest
     * @param response - the HttpServletResponse
     * @exception ServletException : Exception que lance une servlet lorsqu'elle rencontre une erreur.
     * @exception IOException : L'exception IOException est declenchee pour indiquer une erreur d'entree/sortie, par exemple : une operation ou une j/s interrompue ou une erreur de fichier.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
    	throws ServletException, IOException 
    {
    	// POST is handled exactly like GET, so form submissions and plain links reach the same
    	// dispatch.
    	doGet(request, response);
    }

   /**
    * Traite les requetes GET et POST
    * @param request   - les informations de la requete HTTP
    * @param response  - les informations de la reponse HTTP
    * @exception ServletException : Exception que lance une servlet lorsqu'elle rencontre une erreur.
    * @exception IOException : L'exception IOException est declenchee pour indiquer une erreur d'entree/sortie, par exemple : une operation d'entree/sortie interrompue ou une erreur de fichier.
    */
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
    	throws ServletException, IOException  
    {

        /* La requette et le renvoi des pages s'effectue toujours sous format UTF-8 */
        request.setCharacterEncoding("UTF-8") ;

        // Declared before the try so the catch and finally blocks can use them. Either one can
        // still be null there if the factory calls fail.
        JspFactory _jspxFactory = null;
        PageContext pageContext = null;

    	try 
    	{        
           _jspxFactory = JspFactory.getDefaultFactory();
            // Set before the page context creates its JspWriter, so the page output is written as
            // UTF-8.
            response.setContentType("text/html;charset=UTF-8");

            // Errors are routed to ERROR_CONTROLLER. The context takes part in the session, uses
            // an 8192-byte buffer and flushes that buffer automatically when it is full.
            pageContext = _jspxFactory.getPageContext(this, request, 
            response, ERROR_CONTROLLER, true, 8192, true);
            
            /* Fixe la page a afficher dans displayPage*/
            String displayPage = getDisplayPage(pageContext);
            // Stored before getForwardPage runs and before the forward, so the forwarded page can
            // read displayPage from request scope. A null result leaves any existing attribute
            // untouched.
            if (displayPage != null)
                pageContext.setAttribute("displayPage", displayPage,
                    PageContext.REQUEST_SCOPE);
            
            /* Fixe la page pour le pageContext dans forwardPage*/
            String forwardPage = getForwardPage(request, response,pageContext);
            // A null forward page means no forward takes place, and the request ends after
            // getForwardPage returns.
            if(forwardPage!= null)
                pageContext.forward(forwardPage);
            
        } catch (Exception ex) 
            {
                // The exception can be handed to the error page only when a page context exists.
                if (null != pageContext) 
                {
                    JspWriter out = pageContext.getOut();
                    if (null != out) 
                    {  
                        // Discards any partly written output so the error page does not follow
                        // half-rendered content. This is skipped for an unbuffered writer.
                        if (0 != out.getBufferSize())
                            out.clearBuffer();
                    }   
                    // Forwards to ERROR_CONTROLLER, the error page that was given to
                    // getPageContext.
                    pageContext.handlePageException(ex);
                }
            } finally 
            {
                // Runs after a normal forward and after an error alike, and returns the context to
                // the factory.
                if ((null != pageContext) && (null != _jspxFactory)) 
                    _jspxFactory.releasePageContext(pageContext);
            } 
    }

    /**
     * This method is called by doGet. 
     * @param request - Objet request de la requette HTTP
     * @return forwardPage - renvoi au controller la page a appeler.
     */
    protected abstract String getForwardPage(HttpServletRequest request, 
                HttpServletResponse response, PageContext pageContext) 
                        throws JSPApiException;                                               
 
    /**
     * Renvoi vers le controller la page a charger.
     */
    protected abstract String getDisplayPage(PageContext pageContext);
                                               
    /*----------------------------------------------------------------------------Global initialization*/

    /**
     * Full initialization of all beans
     * 
     * @param context page context
     */
    public void initializePage(PageContext context) throws JSPApiException
    { 
        // Initialisation des differents Beans :
        initializeLogin(context);
        // The order is: session, localization and login beans; then configuration; then all query
        // beans, with the query set reset.
        initializeConfig(context);
        initializeBeans(context,true);
    }

    /**
     * Login-time initialization
     * 
     * @param context page context
     */
    public void initializeLogin(PageContext context) throws JSPApiException
    {
        // Here the localization bean is initialized with true. initializeConfig only fetches it
        // and does not initialize it again.
        getSessionBean(context).initialize(context);
        getLocalizationBean(context).initialize(context, true);

        LoginBean loginBean = getLoginBean(context);
        // A persistent user's login state is kept. Only other users get their login bean
        // reinitialized.
        if (!loginBean.isPersistentUser(context))
            loginBean.initialize(context);
    }
    
    /**
     * Initialization without config part
     *
     * @param context page context
     */
    public void initializeBasic(PageContext context) throws JSPApiException
    {
        // Same steps as initializeLogin, but the login bean is not touched.
        getSessionBean(context).initialize(context);
        getLocalizationBean(context).initialize(context, true);
    }

    /**
     * Full initialization of the config part
     * 
     * @param context page context
     */
    public void initializeConfig(PageContext context) throws JSPApiException
    {
        // Perform (re) initializations
        getJspConfig(context);
        // Fetched only to make sure it exists. If it is created here, the getter initializes it
        // once; an existing bean is left as it is.
        getLocalizationBean(context); //do not initialize
        // On the first call in a session the getter has already initialized this bean, so it is
        // initialized twice in that case. The same applies to ConfigBean below.
        getLinguisticConfigBean( context).initialize(context);
        ConfigBean configBean = getConfigBean(context);
        configBean.initialize(context);

        // Set up domains
        configBean.doStartJspDomains(context);
        // Domains are started only after configBean.initialize: JSP domains first, then end-user
        // domains.
        configBean.doStartEndUserDomains(context);

        // A JSPApiException here keeps the current filtering level and does not stop
        // initialization. Runtime exceptions still propagate.
        try 
        {
            // Restore our favorite filtering level
            configBean.restoreFavoriteFilteringLevel(context);
        } 
        catch (JSPApiException e)
        {
            // ignored
        }
    }

    /**
     * Initialize the query-related beans
     * @param context page context
     * @param reinitialiseQueries if false the query beans will not be re initialised
     */
    public void initializeBeans(PageContext context, boolean reinitialiseQueries) throws JSPApiException 
    {
        // With false, the query set keeps its queries, but every other query bean below is still
        // reinitialized.
        if (reinitialiseQueries) 
        {
            QuerySetBean querySetBean = getQuerySetBean(context);
            querySetBean.initialize(context);
        }
        
        QueryDomainsBean queryDomainsBean=getQueryDomainsBean(context);
        queryDomainsBean.initialize(context);
        
        QueryConstraintsBean queryConstraintsBean=getQueryConstraintsBean(context);
        queryConstraintsBean.initialize(context);

        QueryPropertiesBean queryPropertiesBean=getQueryPropertiesBean(context);
        queryPropertiesBean.initialize(context);

        QueryServiceManagerBean queryServiceManagerBean=getQueryServiceManagerBean(context);
        queryServiceManagerBean.initialize(context);

        QueryProfileBean queryProfileBean=getQueryProfileBean(context);
        queryProfileBean.initialize(context);

        ResultsPropertiesBean resultsPropertiesBean=getResultsPropertiesBean(context);
        resultsPropertiesBean.initialize(context);

        // Cluster frame
        updateClusterVisibility(context);

        // Initialize the scheduling for persistent user
        LoginBean lbean = getLoginBean(context);
        // Scheduling is initialized only for persistent users. For other users this method does
        // not create the scheduling bean.
        if (lbean.isPersistentUser(context))
        {
            SchedulingBean schedulingBean = getSchedulingBean(context);
            schedulingBean.initialize(context);
        }
    }
    
    /**
     * Initialization of the search results view
     * @param context page context
     */
    public void prepareResults(PageContext context, HttpServletRequest req) 
    	throws JSPApiException
    {
        // Query properties
        QueryPropertiesBean queryPropertiesBean=getQueryPropertiesBean(context);
        // Unlike initializeBeans, this always resets the query set and leaves the domains,
        // constraints and profile beans alone.
        queryPropertiesBean.initialize(context);

        // Services
        QueryServiceManagerBean queryServiceManagerBean =
            getQueryServiceManagerBean(context);
        queryServiceManagerBean.initialize(context);
        
        QuerySetBean querySetBean = getQuerySetBean(context);
        // The set is reset before the load below, so the query id read there comes from the
        // freshly initialized set.
        querySetBean.initialize(context);        
        
        // Cluster frame
        updateClusterVisibility(context);

        // Check whether this is a logged-in persistent user
        LoginBean loginBean=getLoginBean(context);
        // For persistent users, the saved constraints of the current query are loaded again.
        if (loginBean.isPersistentUser(context))  
        {
            // Load query constraints
            querySetBean.load(context, String.valueOf(querySetBean.getQueryId(context))); 
        }

        // Reinitialise la configuration
        initializeConfig(context);

        // Restaure le tri et la requete en cours
        ResultsPropertiesBean resultsPropertiesBean = getResultsPropertiesBean(context);
        // The sort parameter may be absent, in which case null is passed to setSort.
        resultsPropertiesBean.setSort(req.getParameter(SORT_PARAMETER));
        // The id is null when queryId is absent. The value "test" is replaced by the current query
        // id, as described in resolveQueryId.
        resultsPropertiesBean.storeData(context, resolveQueryId(req, context));
    }

    /*-----------------------------------------------------------------------------Get methods for beans */
  
    /**
     * Get query services bean.
     * @param context page context
     * @return QueryServiceManagerBean
     */
    
    public QueryServiceManagerBean getQueryServiceManagerBean(PageContext context) 
    	throws JSPApiException
    {
        // Locking the session makes lookup, creation and storage one step, so concurrent requests
        // in the same session share one bean. Every getter below follows this pattern. A page
        // context without a session would make getSession return null, and the synchronized
        // statement would then throw.
        synchronized (context.getSession())
    	{
            QueryServiceManagerBean queryServiceManagerBean = 
        	(QueryServiceManagerBean) context.getAttribute("queryServiceManagerBean",
            	PageContext.SESSION_SCOPE);
            
            // This bean, like ClusterBean, is stored without being initialized. Callers run
            // initialize themselves.
            if (queryServiceManagerBean == null ) 
            {
                queryServiceManagerBean= new QueryServiceManagerBean();
                context.setAttribute("queryServiceManagerBean", queryServiceManagerBean, 
                                     PageContext.SESSION_SCOPE);
            }

            return queryServiceManagerBean;
        }
    }


    public ClusterBean getClusterBean(PageContext context) throws JSPApiException 
    {
        synchronized (context.getSession())
        {
        	ClusterBean clusterBean = 
        	    (ClusterBean) context.getAttribute("clusterBean", 
        	        PageContext.SESSION_SCOPE);
            if (clusterBean == null) 
            {
        		clusterBean = new ClusterBean();
                context.setAttribute("clusterBean",clusterBean, PageContext.SESSION_SCOPE);
            }
        	// The locale is copied from the localization bean on every call, not only at creation,
        	// so a language change also reaches an existing cluster bean.
        	clusterBean.setLocale(getLocalizationBean(context).getLocale());
            return clusterBean;
        }
    }
    
    public ConfigBean getConfigBean(PageContext context) throws JSPApiException 
    {
        synchronized (context.getSession()) 
        {
            ConfigBean configBean = (ConfigBean) context.getAttribute("configBean", PageContext.SESSION_SCOPE);
            if (configBean == null) 
            {
        	    configBean = new ConfigBean();
        	    configBean.initialize(context);
                context.setAttribute("configBean", configBean, PageContext.SESSION_SCOPE);
            }
            return configBean;
        }
    }
    
    public JSPConfig getJspConfig(PageContext context) throws JSPApiException
    {
        // This bean is application-scoped, so the lock is on the servlet context.
        // initializeConstants runs once per application rather than once per session.
        synchronized (context.getServletContext())
        {
            JSPConfig jspConfig = (JSPConfig) context.getAttribute("jspConfig", 
                                                PageContext.APPLICATION_SCOPE);
            if (jspConfig == null)
            {
                jspConfig = new JSPConfig();
                jspConfig.initializeConstants(context);
                context.setAttribute("jspConfig", jspConfig, PageContext.APPLICATION_SCOPE);
            }
            return jspConfig;
        }
    }
    
    public LocalizationBean getLocalizationBean(PageContext context) throws JSPApiException
    {
        synchronized (context.getSession())
        {
            LocalizationBean localizationBean = (LocalizationBean) context.getAttribute("localizationBean", PageContext.SESSION_SCOPE);
            if (localizationBean == null)
            {
                localizationBean = new LocalizationBean();
                localizationBean.initialize(context);
                context.setAttribute("localizationBean", localizationBean, PageContext.SESSION_SCOPE);
            }
            
            return localizationBean;
        }
    }

    public LinguisticConfigBean getLinguisticConfigBean(PageContext context) 
    	throws JSPApiException
    {
        synchronized (context.getSession())
        {
            // Stored under the key "linguisticBean". clearBeans must use the same key for the bean
            // to be removed.
            LinguisticConfigBean linConfig = 
        	(LinguisticConfigBean) context.getAttribute("linguisticBean", 
            	PageContext.SESSION_SCOPE) ;
            if (linConfig == null)
            {
            	linConfig = new LinguisticConfigBean();
            	linConfig.initialize(context);
            	context.setAttribute("linguisticBean", linConfig, 
            	    PageContext.SESSION_SCOPE);
            }

            return linConfig;
        }
    }
    
    public LoginBean getLoginBean(PageContext context) throws JSPApiException 
    {
        synchronized (context.getSession()) 
        {
            LoginBean loginBean = (LoginBean) context.getAttribute("loginBean", PageContext.SESSION_SCOPE);
            if (loginBean == null) 
            {
                loginBean = new LoginBean();
                loginBean.initialize(context);
                context.setAttribute("loginBean", loginBean, PageContext.SESSION_SCOPE);
            }
            
            return loginBean;
        }
    }
    
    public QueryConstraintsBean getQueryConstraintsBean(PageContext context) 
    	throws JSPApiException
    {
        synchronized (context.getSession())
    	{
            QueryConstraintsBean queryConstraintsBean = 
        	(QueryConstraintsBean) context.getAttribute("queryConstraintsBean", 
            	PageContext.SESSION_SCOPE);
            
        	if (queryConstraintsBean == null) 
            {
        		queryConstraintsBean = new QueryConstraintsBean();
        		queryConstraintsBean.initialize(context);
                context.setAttribute("queryConstraintsBean", queryConstraintsBean, PageContext.SESSION_SCOPE);
            }

    		return queryConstraintsBean;
    	}
    }
    
    public QueryDomainsBean getQueryDomainsBean(PageContext context) throws JSPApiException 
    {
        synchronized (context.getSession())
    	{
    	    QueryDomainsBean queryDomainsBean = (QueryDomainsBean) context.getAttribute("queryDomainsBean",
                    PageContext.SESSION_SCOPE);
    		if (queryDomainsBean == null)
            {
    			queryDomainsBean = new QueryDomainsBean();
    			queryDomainsBean.initialize(context);
                context.setAttribute("queryDomainsBean", queryDomainsBean, PageContext.SESSION_SCOPE);
    		}

    		return queryDomainsBean;
    	}
    }

    public QueryPropertiesBean getQueryPropertiesBean(PageContext context) throws JSPApiException 
    {
        synchronized (context.getSession()) 
    	{
            QueryPropertiesBean queryPropertiesBean =
            	(QueryPropertiesBean) context.getAttribute("queryPropertiesBean", PageContext.SESSION_SCOPE);
            
    		if (queryPropertiesBean == null)
            {
    			queryPropertiesBean = new QueryPropertiesBean();
    			queryPropertiesBean.initialize(context);
                context.setAttribute("queryPropertiesBean", queryPropertiesBean, PageContext.SESSION_SCOPE);
    		}

    	return queryPropertiesBean;
    	}  
    }

    public QuerySetBean getQuerySetBean(PageContext context) throws JSPApiException 
    {
        synchronized (context.getSession())
    	{
            QuerySetBean querySetBean =
            	(QuerySetBean) context.getAttribute("querySetBean", PageContext.SESSION_SCOPE);
            
    		if (querySetBean == null)
            {
    			querySetBean = new QuerySetBean();
    			querySetBean.initialize(context);
                context.setAttribute("querySetBean", querySetBean, PageContext.SESSION_SCOPE);
    		}

    		return querySetBean;
    	}
    }
     
    public SessionBean getSessionBean(PageContext context) throws JSPApiException
    {
    	synchronized (context.getSession())
    	{
    		SessionBean sessionBean = 
    			(SessionBean) context.getAttribute("sessionBean", PageContext.SESSION_SCOPE);
            
    		if (sessionBean == null)
            {
    			sessionBean = new SessionBean();
    			sessionBean.initialize(context);
    			context.setAttribute("sessionBean", sessionBean, PageContext.SESSION_SCOPE);
    		}

    		return sessionBean;
    	}
    }

    public ResultsBean getResultsBean(PageContext context) throws JSPApiException
    {
        synchronized (context.getSession())
    	{
            // Request scope means a new ResultsBean is created and initialized for each request,
            // even though the lock is taken on the session.
            ResultsBean resultsBean = 
            	(ResultsBean) context.getAttribute("resultsBean", PageContext.REQUEST_SCOPE);
            
    		if (resultsBean == null)
            {
    			resultsBean = new ResultsBean();
    			resultsBean.initialize(context);              
    			context.setAttribute("resultsBean", resultsBean, PageContext.REQUEST_SCOPE);
    		}

    		return resultsBean;
    	}
    }

    public ResultsPropertiesBean getResultsPropertiesBean(PageContext context) throws JSPApiException
    {
        synchronized (context.getSession())
    	{
            ResultsPropertiesBean resultsPropertiesBean = (ResultsPropertiesBean)
            	context.getAttribute("resultsPropertiesBean", PageContext.SESSION_SCOPE);
            
    		if (resultsPropertiesBean == null)
            {
    			resultsPropertiesBean = new ResultsPropertiesBean();
    			resultsPropertiesBean.initialize(context);
                context.setAttribute("resultsPropertiesBean", resultsPropertiesBean,PageContext.SESSION_SCOPE);
    		}
    		return resultsPropertiesBean;
    	}
    }

    public QueryProfileBean getQueryProfileBean(PageContext context) throws JSPApiException
    {
        synchronized (context.getSession())
    	{
            QueryProfileBean queryProfileBean = (QueryProfileBean)
            	context.getAttribute("queryProfileBean", PageContext.SESSION_SCOPE);
            
    		if (queryProfileBean == null)
            {
    			queryProfileBean = new QueryProfileBean();
    			queryProfileBean.initialize(context);
                context.setAttribute("queryProfileBean", queryProfileBean,PageContext.SESSION_SCOPE);
    		}
    		return queryProfileBean;
    	}
    }

    public SchedulingBean getSchedulingBean(PageContext context) throws JSPApiException 
    {
        synchronized (context.getSession()) 
        {
            SchedulingBean schedulingBean = (SchedulingBean) 
            	context.getAttribute("schedulingBean", PageContext.SESSION_SCOPE);
            if (schedulingBean == null) 
            {
                schedulingBean = new SchedulingBean();
                schedulingBean.initialize(context);
                context.setAttribute("schedulingBean", schedulingBean, PageContext.SESSION_SCOPE);
            }
            
            return schedulingBean;
        }
    }
    
    public QuickViewBean getQuickViewBean(PageContext context) throws JSPApiException 
    {
        synchronized (context.getSession())
        {
            QuickViewBean quickViewBean = (QuickViewBean) context.getAttribute("quickViewBean", PageContext.SESSION_SCOPE);

            if (quickViewBean == null)
            {
            	quickViewBean = new QuickViewBean();
            	quickViewBean.initialize(context);
            	context.setAttribute("quickViewBean", quickViewBean, PageContext.SESSION_SCOPE);
            }

            return quickViewBean;
        }
    }

    /**
     * Remove all bean instances from the session context
     */
    public void clearBeans(PageContext context)
    {
        synchronized (context.getSession())
    	{
			// These keys must match the ones used by the getters. "resultsBean" is request-scoped.
			// The application-scoped jspConfig and the session flag "clusterVisible" are not
			// touched here.
			context.setAttribute("clusterBean", null, PageContext.SESSION_SCOPE);
            context.setAttribute("configBean", null, PageContext.SESSION_SCOPE);
            context.setAttribute("linguisticBean", null, PageContext.SESSION_SCOPE);
            context.setAttribute("loginBean", null, PageContext.SESSION_SCOPE);
            context.setAttribute("localizationBean", null, PageContext.SESSION_SCOPE);
            context.setAttribute("queryConstraintsBean", null, PageContext.SESSION_SCOPE);
			context.setAttribute("queryDomainsBean", null, PageContext.SESSION_SCOPE);
			context.setAttribute("queryPropertiesBean", null,PageContext.SESSION_SCOPE);
			context.setAttribute("querySetBean", null, PageContext.SESSION_SCOPE);
            context.setAttribute("resultsBean", null, PageContext.REQUEST_SCOPE);
            context.setAttribute("schedulingBean", null, PageContext.SESSION_SCOPE);
			context.setAttribute("sessionBean", null, PageContext.SESSION_SCOPE);
        	context.setAttribute("quickViewBean", null, PageContext.SESSION_SCOPE);
            context.setAttribute("queryServiceManagerBean", null, PageContext.SESSION_SCOPE);
            context.setAttribute("resultsPropertiesBean", null, PageContext.SESSION_SCOPE);
            context.setAttribute("queryProfileBean", null, PageContext.SESSION_SCOPE);
    	}
    }

    /**
     * Update the visibility of the cluster frame
     * @param context page context
     */
    protected void updateClusterVisibility(PageContext context) throws JSPApiException
    {
        QuerySetBean querySetBean = getQuerySetBean(context);
        // A query id of zero means there is no current query. In that case the stored
        // clusterVisible flag and the cluster bean are left unchanged.
        if (0 != querySetBean.getQueryId(context)) 
        {
            ConfigBean configBean = getConfigBean(context);
            // Short-circuit evaluation: areClustersDisplayed is not called when clustering is
            // unsupported.
            boolean clusterVisible = configBean.isClusteringSupported(context) &&
                                     configBean.areClustersDisplayed();
            context.setAttribute("clusterVisible", new Boolean(clusterVisible),PageContext.SESSION_SCOPE);
            // The cluster bean is created even when clusters are hidden, but it is initialized
            // only when they are visible.
            ClusterBean clusterBean = getClusterBean(context);
            if (clusterVisible)
                clusterBean.initialize(context);
        }
    }

    /**
     * Test the value of the query id
     * @param queryId the queryId, as a String
     * @return true if the query id is a non-zero number, false otherwise
     */
    protected boolean isNonZeroQueryId (String queryId)
    {
        try
        {
            // null, "", "abc" and values outside the long range all throw NumberFormatException
            // and give false. "0" and "-0" give false, and "42" gives true.
            return 0 != Long.parseLong(queryId);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * Get the query Id of the current resultSet being viewed.
     * @param request request object
     * @param context page context
     * @return the id as a string
     */
    protected String resolveQueryId(HttpServletRequest request, PageContext context) 
        throws JSPApiException 
    {
        String queryIdString = request.getParameter(QUERY_ID_PARAM);
        // Only the exact value "test" is replaced by the current query id. Any other value,
        // including null or a non-numeric string, is returned unchanged.
        if ("test".equals(queryIdString)) 
        {
            QuerySetBean querySetBean = getQuerySetBean(context);
            queryIdString = String.valueOf(querySetBean.getQueryId(context));
        }
        return queryIdString;
    }
    
    /**
     * Stop a query. The query must have the same query Id as the one parameter
     * 
     * @param context page context
     * @param queryId the query id to stop - 0 is ignored as an invalid value
     */
    protected void stopQuery(PageContext context, String queryId) throws JSPApiException
	{
        QuerySetBean querySetBean = getQuerySetBean(context);
        // Zero, null and non-numeric ids do nothing. The query set bean is still fetched first,
        // and created if it is absent.
        if (isNonZeroQueryId(queryId))
        {
            querySetBean.stop(context, queryId);
        }
	}

// END OF CLASS
}
