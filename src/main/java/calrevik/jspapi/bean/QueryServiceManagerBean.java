package calrevik.jspapi.bean;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.StringTokenizer;

import javax.servlet.jsp.PageContext;

import calrevik.client.BasicClient;
import calrevik.client.QuerySetManager;
import calrevik.data.DataConstants;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiError;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.util.Highlighter;
import calrevik.services.query.ConstraintContainer;
import calrevik.services.query.OriginalExpression;
import calrevik.services.query.Proposal;
import calrevik.services.query.QueryException;
import calrevik.services.query.QueryServiceManager;
import calrevik.services.query.QueryServiceManagerImpl;
import calrevik.services.query.spellchecker.SpellBackendHolder;

/**
 * The JavaBean used for the query expansion service generic management.
 * Basically, it contains a QueryServiceManager, which is a facade for all the
 * query services.  
 * <br>
 * This facade allows an interactive use of the query expansion service.
 * <p>
 * <b>Configuration</b> of the QueryExpansionServices : the QueryServiceManagerBean
 * loads all the active services during the {@link #initialize} phase. 
 * For each active service name, 
 * it then looks for the corresponding implementation class name specified by the 
 * <code>calrevik.QUERYSERVICE.Class.<i>serviceName</i></code> property, specific to the
 * current user (see the {@link BasicClient#getProperty} method).
 * </p>
 * <p>
 * For each active service, the service id, the service name and the class name
 * are passed to the QueryServiceManager through the
 * {@link QueryServiceManager#activateService} method.
 * </p>
 * <p>
 * QueryServiceManager.activateService(serviceId, serviceName, className);
 * </p>
 * <p>
 * When the <code>calrevik.QUERYSERVICE.Class.<i>serviceName</i></code> property is not found
 * the initialization fails with a JSPApiError.
 * </p>
 */
public class QueryServiceManagerBean implements BeanLifeCycle {

	/** Activation of advanced logs */
	private final boolean logEnabled = false;

	/**
	 * Java Bean encapsulating the BasicClient in order to be called by the
	 * QueryServiceManager. Only created when a service is started.
	 */
	private ClientBridge executionContext = null;

	/**
	 * <p>
	 * <b>serviceStarted:</b> is set to true when startService is called; to
	 * false when the user switch to another service, ie when
	 * <code> setCurrentService </code> has been called.
	 * </p>
	 */
	private boolean serviceStarted;

	/**
	 * <p>
	 * <b>detailed:</b> is set to true when the user want to see the
	 * type/class of the expression and the advanced results (eg IDF). It is set
	 * to false when the user switch to another service, ie when
	 * <code>setCurrentService </code> has been called. Moreover, the
	 * <code>startService </code> doesn't change detailed' value.
	 * </p>
	 */
	private boolean detailed;

	/** True once the query services have been loaded. */
	private boolean queryServicesLoaded = false;

	/**
	 * The service manager, which holds references on the generated words for
	 * each service. It has the following properties: Each service supposely
	 * returns a list of {@link OriginalExpression OriginalExpression}. Each <b>
	 * OriginalExpression</b> has:
	 * <ul>
	 * <li> an original expression name
	 * <li> an original expression type
	 * <li> a list of {@link Proposal Proposal}
	 * </ul>
	 */
	private QueryServiceManager queryServices;

	/**
	 * An iterator on the constraints produced by the last applied proposals.
	 */
	private Iterator appliedIterator;

	/**
	 * The id of the favorite service.
	 */
	private int favoriteService;

	/**
	 * The list of the selected proposals for the current service.
	 * 
	 * It is used to call the {@link QueryServiceManager#modifyConstraints
	 * QueryServiceManager.modifyConstraints} method.
	 */
	private List selectedProposals;

	/**
	 * the id of the service actually used, set when
	 * {@link #setCurrentService }is called. Can be -1 if there is no current
	 * service yet.
	 */
	private int currentService;

	/**
	 * The local copy of the proposals. It is filled with the list of {@link
	 * OriginalExpression OriginalExpression} returned by the current service.
	 */
	private List originalExpressions;

	/** The ids of the services used in the current query. */
	private HashMap usedServices;

	/**
	 * The service paths from the server configuration, indexed by language or
	 * "default". It is initialised during the initialize() method.
	 */
	private HashMap servicePaths;

	private boolean initialized;

	private String language = "english";

        private static final String fulltextAttrName = DataConstants.FULLTEXT_ATTR_NAME;
        private static final String containsConstraintLabel = DataConstants.CONTAINS_CONSTRAINT_LABEL;

	public QueryServiceManagerBean() {
		this.queryServices = new QueryServiceManagerImpl();
		this.selectedProposals = new ArrayList(5);
		usedServices = new HashMap();
	}

	public Iterator getProposals() {
		if (originalExpressions == null)
			return null;
		return originalExpressions.iterator();
	}

	public int getNbrProposals() {
		return originalExpressions.size();
	}

	/**
	 * Get the proposal for the given query expression and corresponding
	 * proposal id.
	 * 
	 * @param queryExpressionId
	 *                The id of the query expression, [0...n[
	 * @param proposalId
	 *                The id of the proposal, [0...p[
	 * @return the selected proposal, null if parameters are not in the
	 *              correct domains
	 *  
	 */
	public Proposal getProposal(int queryExpressionId, int proposalId) {
		// Out-of-range ids return null instead of throwing, so a page can pass unchecked request
		// values.
		if (queryExpressionId < 0 || queryExpressionId >= originalExpressions.size())
			return null;
		List list = ((OriginalExpression) originalExpressions.get(queryExpressionId)).getProposals();
		if (proposalId < 0 || proposalId >= list.size())
			return null;
		return (Proposal) list.get(proposalId);
	}

	/**
	 * This should be used by the JSPs in order to change the current service
	 * used by the interface.
	 * 
	 * @param currentService
	 *                the currentService to set
	 */
	public void setCurrentService(int currentService) {
		// Switching service clears the started, detailed and initialized flags, so the page has to
		// initialize and start the new service again.
		this.currentService = currentService;
		this.serviceStarted = false;
		this.detailed = false;
		this.initialized = false;
	}

	/**
	 * @return Returns the currentService.
	 */
	public int getCurrentService() {
		return currentService;
	}

	/**
	 * Get the _possible_ services list, no matter if the service is currently
	 * used by the QueryServiceManager or not
	 * 
	 * @return the list of the service ids to be used by
	 *              {@link #getServiceName getServiceName}
	 *  
	 */
	public Iterator getServices() {
		return queryServices.getActiveServiceIds();
	}

	/**
	 * @return Returns the service's name for the given service id.
	 */
	public String getServiceName(int i) throws JSPApiException {
		return queryServices.getServiceName(i);
	}

	public void setFavoriteService(int i) {
		favoriteService = i;
	}

	/**
	 * @return Returns favoriteService.
	 */
	public int getFavoriteService() {
		return favoriteService;
	}

	/**
	 * @return Returns firstProposal.
	 */
	public String getFirstProposal(PageContext pageContext) throws JSPApiException {

		// Collects the message of the first proposal of each expression, each followed by a space.
		// The Highlighter uses these words to mark them in the text built below. Expressions with
		// no proposals add nothing.
		String words = new String();
		Iterator expressions = originalExpressions.iterator();
	
		while(expressions.hasNext())
		{
		    OriginalExpression oe = (OriginalExpression)expressions.next();
		    List proplist = oe.getProposals();
		    if(!proplist.isEmpty()) {
			    Proposal prop = (Proposal)proplist.get(0);
			    selectedProposals.add(prop);
		            words += prop.getMessage() + " ";
		    }
		}

		try {
			// selectedProposals is never cleared here, so proposals added by earlier calls (until
			// clean()) are passed along with the first proposals collected above.
			queryServices.getService(currentService).modifyConstraints(selectedProposals);
		} catch (Exception exc) {
			throw new JSPApiInternalException("JSPError",
					"QueryServiceManagerBean: getFirstProp\t", exc);
		}

		List coll = queryServices.getConstraintContainers();

		// Compute the firstProposal: it is the original query plus the first
		// list of proposition
		// put in bold characteristic.

		 LocalizationBean loc = (LocalizationBean)pageContext.getAttribute("localizationBean",
		 		PageContext.SESSION_SCOPE);
		if (loc == null) {
			throw new JSPApiInternalException("InternalError",
					"Failed to retreive the localizationBean from the pageContext");
		}

		StringBuffer firstProposal = new StringBuffer();
		// A single full-text "contains" constraint is shown as its bare value. Any other
		// constraint is shown as "attribute:operator:value", using translated attribute and
		// operator names. Several constraints are joined with " / ", e.g. "A:op:x / B:op:y".
		if (coll.size() == 1) {
			ConstraintContainer cc = (ConstraintContainer) coll.get(0);
			if (fulltextAttrName.equals(cc.getName()) && containsConstraintLabel.equals(cc.getOpName())) {
		  		firstProposal.append(cc.getValue());
			} else {
		  		firstProposal.append(loc.getTranslation("attribute", cc.getName()));
		  		firstProposal.append(":");
		  		firstProposal.append(loc.getTranslation("operator",
		  			    				cc.getOpName()).toLowerCase());
		  		firstProposal.append(":");
		  		firstProposal.append(cc.getValue());
			 }
		} else {
			Iterator i = coll.iterator();
			while (i.hasNext()) {
				ConstraintContainer cc = (ConstraintContainer) i.next();
				firstProposal.append(loc.getTranslation("attribute", cc.getName()));
				firstProposal.append(":");
				firstProposal.append(loc.getTranslation("operator",
						cc.getOpName()).toLowerCase());
				firstProposal.append(":");
				firstProposal.append(cc.getValue());
				if (i.hasNext()) {
					firstProposal.append(' ');
					firstProposal.append("/");
					firstProposal.append(' ');
				}
			}
		}
		Highlighter highlighter = new Highlighter(words);
		return highlighter.getHighlight(firstProposal.toString());

	}

	/**
	 * @param detail
	 *            The detail to set.
	 * 
	 * This represents the <b>current</b> state of the detailed boolean for the
	 * <b>current</b> service.
	 */
	public void setDetailed(boolean detail) {
		this.detailed = detail;
	}


	public boolean isDetailed() {
		return detailed;
	}

	/**
	 * Notify that the currentService is used until the user ask for another
	 * service, ie. when setCurrentService is called.
	 */
	public void setUsedService() {
		// Marks the service as used until initServices clears the set.
		usedServices.put(new Integer(currentService), "");
	}

	/**
	 * Tells if a service is marked as used.
	 * 
	 * @param serviceId
	 *                the service to check
	 *  
	 */
	public boolean isUsedService(int serviceId) {
		return usedServices.containsKey(new Integer(serviceId));
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		// null falls back to "english". The value is also the key looked up in servicePaths.
		if (language != null)
			this.language = language;
		else
			this.language = "english";
	}

	/**
	 * @see calrevik.jspapi.bean.BeanLifeCycle#initialize(javax.servlet.jsp.PageContext)
	 */
	public void initialize(PageContext pageContext) throws JSPApiException {

		BasicClient bc = JSPUtil.getBasicClient(pageContext);

		String usedServiceIds = null;

		try {

			//    Initialize the service path 
			servicePaths = bc.getServicePaths();

			QuerySetManager querySetManager = JSPUtil.getQuerySetManager(pageContext);

			//         Retrieve the list of the services already used in the query.
			usedServiceIds = querySetManager.getProperty("EXECUTION_QUERY_SERVICE");
			if (usedServiceIds == null || usedServiceIds.length() == 0) {
				this.initServices();
			} else {

				StringTokenizer st = new StringTokenizer(usedServiceIds, ",");

				// initServices clears usedServices first, so the set ends up holding exactly the
				// ids stored in the query, not ids left from an earlier query.
				this.initServices();
				//           fill the usedService Hashtable with the ids of the services
				// already used for the query.
				while (st.hasMoreTokens()) {
					// The property holds ids joined by commas, as written by storeQueryService. A
					// token that is not an integer throws, and the catch below rethrows it as a
					// JSPApiError.
					int service = Integer.valueOf(st.nextToken()).intValue();
					usedServices.put(Integer.valueOf(service), "");
				}

			}

		} catch (Exception e) {
			JSPApiException qe = new JSPApiError("JSPError",
					"QueryServiceManagerBean: initialize(getQuerySetManager)", e);
			throw qe;
		}

		initialized = true;

		// Service activation runs once per bean instance. Later calls only refresh paths and used
		// ids, because activateService would otherwise be repeated for every service.
		if (queryServicesLoaded)
			return;
		//    else load the query services
		loadServices(pageContext);

		//    then set the boolean to true.
		queryServicesLoaded = true;

	}

	/**
	 * Reset the stored values of the query expansion service.
	 */
	public void clean() {
		selectedProposals.clear();
		currentService = -1;
	}

	/**
	 * Start the service specifies by the current service.
	 * 
	 * @param pc
	 * @return true if the service returned proposals
	 *  
	 */
	public boolean startService(PageContext pc) throws JSPApiException {

		// -1 is the value set by clean() and initServices(), meaning no service was chosen.
		if (currentService < 0) {
			JSPApiDataException jspEx = new JSPApiDataException("InternalErrorInitialization",
							"No service has been selected before calling startService");

			throw jspEx;
		}

		serviceStarted = true;
		String[] initParams = new String[2];

		QuerySetManager querySetManager = JSPUtil.getQuerySetManager(pc);
		Enumeration concepts = querySetManager.getConstraints();
		try {
			initParams[0] = language;

			String servicePath = (String) servicePaths.get(language);
			// initParams[1] stays null when no path is configured for the current language.
			if (servicePath != null)
				initParams[1] = pc.getServletContext().getRealPath(servicePath);

			queryServices.init(concepts);

			BasicClient basicClient = JSPUtil.getBasicClient(pc);
			if (executionContext == null)
				executionContext = new ClientBridge(basicClient);
			else
				this.executionContext.setClient(basicClient);

			// If any step above throws, originalExpressions keeps its previous value and the
			// method returns false after logging.
			originalExpressions = queryServices.getProposals(executionContext, currentService, initParams);
		} catch (Exception exc) {
			pc.getServletContext().log("Error while executing a query service", exc);
			return false;
		}
		// An empty result still marks the service as used, so it is recorded by storeQueryService.
		if (!originalExpressions.isEmpty()) {
			return true;
		} else {
			setUsedService();
			return false;
		}
	}

	/**
	 * @return Returns serviceStarted.
	 * 
	 * This represents the <b>current</b> state of the service for the
	 * <b>current</b> service
	 */
	public boolean isServiceStarted() {
		return serviceStarted;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Apply the given list of proposals to the underlying services and return an
	 * iterator on the corresponding updated constraints to be applied on the calreVik
	 * search engine.
	 * 
	 * @param proposals
	 *                the proposals to be applied.
	 * @return an iterator on the updated constraints
	 * @param pc
	 * @throws JSPApiException
	 *  
	 */
	public Iterator applyProposals(List proposals, PageContext pc) throws JSPApiException {
		try {
			// Values are reset before either branch. With an empty proposal list, the current
			// service's constraints are returned without corrections.
			queryServices.resetValues();
			if (proposals.isEmpty())
				appliedIterator = queryServices.getConstraints(currentService);
			else
				appliedIterator = queryServices.getCorrectedConstraints(currentService, proposals);
		} catch (QueryException qe) {
			throw new JSPApiException("InternalError", "The query service cannot apply the proposal", qe);
		}
		return appliedIterator;
	}

	/**
	 * Get the constraints of the current service.
	 */
	public Iterator applyFirstProposal(PageContext pc) {
                        // No resetValues call here, so the constraints are read in the state left
                        // by earlier calls such as getFirstProposal.
                        appliedIterator = queryServices.getConstraints(currentService);
		return appliedIterator;
	}

	/**
	 * Store in the query the comma separated list of the ids of the used
	 * services, under the "EXECUTION_QUERY_SERVICE" property.
	 * 
	 * @param pageContext
	 */

	public void storeQueryService(PageContext pageContext) throws JSPApiException {

		try {

			QuerySetManager querySetManager = JSPUtil.getQuerySetManager(pageContext);

			String used = new String();
			// HashMap order is unspecified, so ids 2 and 5 may be stored as "2,5" or "5,2". No
			// used service stores "", which initialize reads as none.
			Iterator it = usedServices.keySet().iterator();

			// create a list of service id that has been used
			if (it.hasNext())
				used = it.next().toString();

			for (; it.hasNext();) {
				used += ",";
				used += ((Integer) it.next()).toString();
			}

			querySetManager.setProperty("EXECUTION_QUERY_SERVICE", used);

		} catch (Exception e) {

			JSPApiException qe = new JSPApiInternalException("JSPError",
					"QueryServiceManagerBean: storeQueryService", e);
			throw qe;
		}

	}

	protected void initServices() {
		usedServices.clear();
		serviceStarted = false;
		detailed = false;
		currentService = -1;
		// clean() also sets currentService to -1 and empties selectedProposals.
		clean();
	}

	/**
	 * QueryServiceManagerBean: loadServices(pageContext)
	 */
	private void loadServices(PageContext pc) throws JSPApiException {

		BasicClient bc = JSPUtil.getBasicClient(pc);

		try {

			// Services are activated in ascending id order of the sorted map.
			SortedMap activeServices = bc.getActiveServices();

			// look for the service Id (position) and the actual class type
			Iterator serviceNames = activeServices.keySet().iterator();

			// getting the path if defined
			String servicePath = (String) servicePaths.get("default");
			if (servicePath != null)
				SpellBackendHolder.configure("default", pc.getServletContext().getRealPath(servicePath));
			
			while (serviceNames.hasNext()) {
				Integer key = (Integer) serviceNames.next();
				String serviceName = (String) activeServices.get(key);
				String className = bc.getProperty("calrevik.QUERYSERVICE.Class."
						+ serviceName);
				if (className != null) {
					queryServices.activateService(key.intValue(), serviceName,
							className);
				} else {
					JSPApiException jspex;
					String message = "QueryServiceManagerBean: unable to find "
							+ "property calrevik.QUERYSERVICE.Class." + serviceName;
					// This is thrown inside the try, so the catch below wraps it again. Services
					// activated before the missing property stay activated.
					jspex = new JSPApiError("JSPError", message);
					throw jspex;
				}
			}
		} catch (Exception exc) {
			JSPApiException qe = new JSPApiError("JSPError", "QueryServiceManagerBean: unable to "
					+ "initialize query services", exc);
			throw qe;
		}

	}

} // end of class QueryServiceManagerBean
