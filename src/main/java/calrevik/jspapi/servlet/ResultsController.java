package calrevik.jspapi.servlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.data.Constraint;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiSynchroException;
import calrevik.jspapi.bean.ClusterBean;
import calrevik.jspapi.bean.ConfigBean;
import calrevik.jspapi.bean.LocalizationBean;
import calrevik.jspapi.bean.QueryConstraintsBean;
import calrevik.jspapi.bean.QueryPropertiesBean;
import calrevik.jspapi.bean.QueryServiceManagerBean;
import calrevik.jspapi.bean.QuerySetBean;
import calrevik.jspapi.bean.ResultsPropertiesBean;
import calrevik.jspapi.util.TreeView;

/**
 * The ResultsController is responsible for the display of
 * query results (or a "cluster wait" screen) in a page or in a frameset.
 */
public class ResultsController extends GenericController {

    /**
     * The results page.
     */
    protected static final String RESULTS_PAGE =
        "results.jsp";

    /**
     * The results page in mosaic strategy (frameset)
     */
    protected static final String RESULTS_FRAMESET_PAGE =
        "resultsFrameset.jsp";

    /**
     * The page displayed in case of query in progress when visualizing the
     * clustering tree
     */
    protected static final String WAITING_CLUSTER_PAGE =
        "waitingCluster.jsp";

    /**
     * The page displaying the cluster tree
     */
    protected static final String CLUSTER_TREE_PAGE =
        "clusterTree.jsp";

    /**
     * The page providing a new query form on the results screen.
     */
    protected static final String NEW_QUERY_PAGE =
        "newQuery.jsp";

    /**
     * The page providing the clustering strategy control
     */
    protected static final String CLUSTER_STRATEGY_PAGE =
        "clusterStrategy.jsp";

    /**
     * Checks if the cluster frame is visible.
     * If <code>null</code> or <code>true</code>, the cluster frame
     * is visible. If <code>false</code>, the cluster frame is not
     * to be displayed
     */
    private boolean isClusterVisible(PageContext pageContext) {
        // The flag lives in session scope, so it persists across requests until OPEN_CLUSTER_FRM
        // or CLOSE_CLUSTER_FRM changes it. A missing attribute counts as visible, so the frameset
        // is the default.
        Boolean clusterVisibleAttr = (Boolean)
            pageContext.getAttribute("clusterVisible",
            PageContext.SESSION_SCOPE);
        return clusterVisibleAttr == null ||
            clusterVisibleAttr.booleanValue();
    }

    /*
     * Forward the page (main screen) to the next screen:
     * - the results or results frameset
     * - the waiting screen
     */
    @Override
    protected String getForwardPage(javax.servlet.http.HttpServletRequest request,
        javax.servlet.http.HttpServletResponse response,
        PageContext pageContext)
        throws JSPApiException {

        QuerySetBean querySetBean = getQuerySetBean(pageContext);
        LocalizationBean localBean = getLocalizationBean(pageContext);
        ClusterBean clusterBean = getClusterBean(pageContext);

        // The query id is turned into a String because isDefined takes the id as a String.
        String currentQueryId = String.valueOf(querySetBean.getQueryId(
            pageContext));

        int action      = getActionCode(request.getParameter(ACTION_PARAMETER));

        // With no defined current query, no action below is run. Only DISPLAY_RESULT_FRM gets a
        // real page; every other action gets BLANK.
        if (! querySetBean.isDefined(pageContext, currentQueryId)) {
            // The current query is not defined
            String page;
            if (action == DISPLAY_RESULT_FRM) {
                if (getLoginBean(pageContext).isPersistentUser(pageContext)) {
                    page = NEW_QUERY_PAGE;
                }
                else {
                    // The page name is built from the locale, so a locale of en gives
                    // intro_en.html.
                    page = "intro_" + localBean.getLocale() + ".html" ;
                }
            }
            else
                page = BLANK;
            return page;
        }

        switch (action) {

            case DISPLAY_RESULT: {
                return selectQueryService(request, pageContext);
            }

            case DISPLAY_RESULT_FRM: {
                return isClusterVisible(pageContext) ?
                    RESULTS_FRAMESET_PAGE : selectQueryService(request,
                    pageContext );
            }

            case DISPLAY_CLUSTER_FRM: {
                // Clustering is only reprocessed (with false) once the bean is initialized. The
                // availability check follows, so it sees the result.
                if (clusterBean.isInitialized()) {
                    clusterBean.processCluster(pageContext, false);
                }
                int clusterAvailable =
                    clusterBean.areClustersAvailable(pageContext);
                if (clusterAvailable == ClusterBean.WAITING) {
                    return WAITING_CLUSTER_PAGE;
                }
                // On the first refresh, the tree is refreshed before it is read at all.
                if (clusterBean.isFirstRefresh()) {
                    clusterBean.refresh(pageContext);
                }
                TreeView tree =
                    clusterBean.getClusterTree(pageContext);
                // A null tree counts as not empty. Only a tree whose root has a null child list is
                // treated as empty.
                boolean emptyTree = (tree != null
                    && (tree.getRoot().getChildren() == null));
                if (clusterBean.isRefreshAvailable(pageContext) == ClusterBean.YES
                    && emptyTree) {
                    clusterBean.refresh(pageContext);
                }
                // The tree and the emptiness flag are read again because the refresh above may
                // have replaced the tree.
                tree = clusterBean.getClusterTree(pageContext);
                emptyTree = (tree != null
                    && (tree.getRoot().getChildren() == null));
                // The checks run in a fixed order: NO shows the tree, then a completed clustering
                // shows the tree, and only then does an empty tree show the waiting page. A
                // completed but empty tree therefore shows the tree page, not the waiting page.
                if (clusterAvailable == ClusterBean.NO) {
                    return CLUSTER_TREE_PAGE;
                }
                if (clusterBean.isCompleted(pageContext)) {
                    return CLUSTER_TREE_PAGE;
                }
                if (emptyTree) {
                    return WAITING_CLUSTER_PAGE;
                }
                return CLUSTER_TREE_PAGE;
            }

            case OPEN_CLUSTER: {
                // Show child nodes of node <current>
                String current = request.getParameter("current");
                // The node id from the request is checked against the tree before it is used. An
                // unknown id sets displayPage and throws, so the tree is left unchanged.
                if (!clusterBean.getClusterTree(pageContext).exists(
                    current)) {
                    String msg = "Node Id "
                        + current
                        + " does not exist for EXPAND_CLUSTER in 'ResultsController'";
                    request.setAttribute("displayPage", BLANK_HEADER_REFRESH_7S);
                    throw new JSPApiSynchroException("InternalErrorView",
                        "Tree View error: " + msg);
                }
                clusterBean.setOpened(current, true /*open*/, pageContext);
                return CLUSTER_TREE_PAGE;
            }

            case CLOSE_CLUSTER: {
                // Hide child nodes of node <current>
                String current = request.getParameter("current");
                if (!clusterBean.getClusterTree(pageContext).exists(
                    current)) {
                    String msg = "Node Id "
                        + current
                        + " does not exist for COLLAPSE_CLUSTER in 'resultsManager.jsp'";
                    request.setAttribute("displayPage", BLANK_HEADER_REFRESH_7S);
                    throw new JSPApiSynchroException("InternalErrorView",
                        "Tree View error: " + msg);
                }
                clusterBean.setOpened(current, false /*open*/, pageContext);
                return CLUSTER_TREE_PAGE;
            }

            case SELECT_CLUSTER: {
                String current = request.getParameter("current");
                if (!clusterBean.getClusterTree(pageContext).exists(
                    current)) {
                    String msg = "Node Id "
                        + current
                        + " does not exist for SELECT_CLUSTER in 'resultsManager.jsp'";
                    request.setAttribute("displayPage", BLANK_HEADER_REFRESH_7S);
                    throw new JSPApiSynchroException("InternalErrorView",
                        "Tree View error: " + msg);
                }
                clusterBean.setSelected(current, true /*select*/, pageContext);
                // The father node is read after setSelected and is opened, so the selected node
                // shows in an expanded branch. A null father skips this step.
                String fatherNode = clusterBean.getFatherNode();
                if (fatherNode != null) {
                    clusterBean.setOpened(fatherNode, true /*open*/, pageContext);
                }
                return (isClusterVisible(pageContext)
                    ? RESULTS_FRAMESET_PAGE
                    : selectQueryService(request, pageContext));
            }

            case REFRESH: {
                clusterBean.refresh(pageContext);
                return CLUSTER_TREE_PAGE;
            }

            case ALL_RESULTS: {
                clusterBean.unselect(pageContext);
                return isClusterVisible(pageContext)
                    ? RESULTS_FRAMESET_PAGE
                    : selectQueryService(request, pageContext);
            }

            case OPEN_CLUSTER_FRM: {
                pageContext.setAttribute("clusterVisible",
                    new Boolean(true), PageContext.SESSION_SCOPE);
                return RESULTS_FRAMESET_PAGE;
            }

            case CLOSE_CLUSTER_FRM: {
                pageContext.setAttribute("clusterVisible",
                    new Boolean(false), PageContext.SESSION_SCOPE);
                // Since false was stored just above, this check goes to selectQueryService.
                return isClusterVisible(pageContext)
                    ? RESULTS_FRAMESET_PAGE
                    : selectQueryService(request, pageContext);
            }

            case SERVICE: {
                return searchWithProposals(request, pageContext);
            }

            case SERVICE_FIRST_PROP: {
                return searchWithFirstProposal(request, pageContext);
            }

            case SHOW_SERVICE: {
                // Refresh the page for the current action, e.g. after
                // a selection of another query service.
                return selectQueryService(request, pageContext);
            }
            case HIDE_SERVICE: {
                return switchService(request, pageContext);
            }

            case SERVICE_DETAILS: {
                QueryServiceManagerBean queryServiceManagerBean = getQueryServiceManagerBean(
                    pageContext);
                queryServiceManagerBean.setDetailed(true);
                return getResultsPageUrl(pageContext);
            }

            case SORT_RESULTS: {
                ResultsPropertiesBean resultsPropertiesBean = getResultsPropertiesBean(pageContext);
                String sortAttributes = request.getParameter(SORT_PARAMETER);
                resultsPropertiesBean.setSort(sortAttributes);
                // The sort is stored under the resolved query id before the results page is
                // chosen, so the page reads the new order.
                resultsPropertiesBean.storeData(pageContext,
                    resolveQueryId(request, pageContext));
                return selectQueryService(request, pageContext);
            }

            case SELECT_CLUSTER_STRATEGY:
                return getClusterStrategyPage(pageContext, clusterBean);

            case APPLY_CLUSTER_STRATEGY:
                return applyClusterStrategy(request, pageContext, clusterBean);

            case NEXT_RESULTS:
                return RESULTS_PAGE;

            default :{
                String msg = "No such action in 'ResultsController'" + action;
                throw new JSPApiDataException("InternalError",
                    "No such Action: " + msg);
            }
        }
    }

    /*
     * Forward the page to the displayPage frame (2nd frame)
     */
    @Override
    protected String getDisplayPage(PageContext pageContext) {
        // --- Action tell us about what dialog they want
        int action = getActionCode(
                pageContext.getRequest().getParameter(ACTION_PARAMETER));
        String page = null;

        switch (action) {

            // Both strategy actions close the header frame. Every other action leaves it blank.
            case SELECT_CLUSTER_STRATEGY:
            case APPLY_CLUSTER_STRATEGY:
                page = BLANK_HEADER_CLOSE;
                break;

            default: {
                page = BLANK;
            } // default
        } // switch(action)
        return page;
    }

    /**
     *
     * Returns the URL of the first displayed page of the results
     * (which can be different than the default, in case the user
     * used the previous/next button of the results page)
     *
     * @param pageContext where we access the session
     * @return the URL of the first page of results
     * @see #selectQueryService
     */
    private String getResultsPageUrl(PageContext pageContext) {
        // With a pageOffset of 20 in the session, this returns "results.jsp?pager.offset=20".
        // Without one, it returns plain results.jsp.
        String resultsPage = RESULTS_PAGE;
        Integer pageOffset = (Integer)
            pageContext.getSession().getAttribute ("pageOffset");
        // If an offset is stored in the session, force it in the URL
        // (else use the Url by default)
        if (null != pageOffset)
            resultsPage = RESULTS_PAGE + "?pager.offset=" + pageOffset;
        return resultsPage;
    }

    /**
     * Clustering strategy control page
     */
    private String getClusterStrategyPage(PageContext pageContext, ClusterBean clusterBean) throws JSPApiException {
        return CLUSTER_STRATEGY_PAGE;
    }

    /**
     * Applies the selected strategy for clustering
     */
    private String applyClusterStrategy(HttpServletRequest request, PageContext pageContext,
        ClusterBean clusterBean) throws JSPApiException {
        // The chosen strategy must be set before processCluster(…, true), which then clusters with
        // it.
        clusterBean.setRelevantAttributes(
            request.getParameter("selected_strategy"), pageContext);
        clusterBean.processCluster(pageContext, true);
        return (isClusterVisible(pageContext)
            ? RESULTS_FRAMESET_PAGE
            : selectQueryService(request, pageContext));
    }

    /**
     * Apply the wizard's first proposal
     */
    private String searchWithFirstProposal(HttpServletRequest request, PageContext pageContext)
        throws JSPApiException {
        String queryId = request.getParameter(QUERY_ID_PARAM);
        // The running query is stopped before its constraints are replaced and it is searched
        // again.
        stopQuery2(pageContext, queryId);

        QueryServiceManagerBean queryServiceManagerBean = getQueryServiceManagerBean(
            pageContext);

        // Apply the first proposal of selected query service
        Iterator iterator = queryServiceManagerBean.applyFirstProposal(
            pageContext);
        // The applied service is marked used before clean, so startFirstAvailableService later
        // skips it.
        queryServiceManagerBean.setUsedService();
        queryServiceManagerBean.clean();
        return storeConstraintsAndSearch(pageContext, iterator, queryId);
    }

    /**
     * Apply the wizard's selected proposals
     */
    private String searchWithProposals(HttpServletRequest request, PageContext pageContext)
        throws JSPApiException {
        String queryId = request.getParameter(QUERY_ID_PARAM);
        stopQuery2(pageContext, queryId);

        QueryServiceManagerBean queryServiceManagerBean = getQueryServiceManagerBean(
            pageContext);
        List proposals = new ArrayList(5);

        // Look for requested proposals ..
        int nbProposals = queryServiceManagerBean.getNbrProposals();
        for (int i = 0; i < nbProposals; i++) {
            String proposalPresence = request.getParameter("proposal" + i);
            // If check symbol is not set, this constraint is not selected
            if (proposalPresence == null || proposalPresence.equals("-1")) {
                // Ignore
                continue;
            }
            // Identification convention <ProposalType>/<ProposalLevel>
            int sepIndex = proposalPresence.indexOf('/');
            // The value must be "<type>/<level>" with the '/' neither missing nor last. For
            // example, "2/1" gives getProposal(2, 1). "2/" is skipped. "/1" and "2/1/3" fail to
            // parse and are dropped silently.
            if ((sepIndex != -1) && (sepIndex < (proposalPresence.length() - 1))) {
                try {
                    proposals.add(queryServiceManagerBean.getProposal(
                        Integer.parseInt(
                            proposalPresence.substring(0, sepIndex)),
                        Integer.parseInt(
                            proposalPresence.substring(sepIndex + 1,
                            proposalPresence.length()))));
                } catch (NumberFormatException e) {
                    // Proposal will not be added in the list
                }
            }
            // ... the following constraint
        }

        // An empty list is still applied, and the query is still stopped and searched again.
        Iterator iterator = queryServiceManagerBean.applyProposals(proposals,
            pageContext);
        queryServiceManagerBean.setUsedService();
        queryServiceManagerBean.clean();
        return storeConstraintsAndSearch(pageContext, iterator, queryId);
    }

    /**
     * Select the query service to be invoked.
     */
    private String selectQueryService(HttpServletRequest request,
            PageContext pageContext) throws JSPApiException {

        // Every path below returns this same URL. The method only changes service state as a side
        // effect.
        String nextPage = getResultsPageUrl(pageContext);
        QueryPropertiesBean queryPropertiesBean = getQueryPropertiesBean(
                pageContext);
        QueryServiceManagerBean queryServiceManagerBean = getQueryServiceManagerBean(
                pageContext);
        ConfigBean configBean = getConfigBean(pageContext);

        if (!configBean.areQueryServiceDisplayed()) {
            // In no case display of Query Services
            return nextPage;
        }

        queryServiceManagerBean.setLanguage(queryPropertiesBean.getQueryLanguage());
        String service = request.getParameter("service");
        // A non-numeric service parameter throws NumberFormatException, which is not caught here.
        if (service != null) {
            // New service selected
            queryServiceManagerBean.setCurrentService(Integer.parseInt(service));
        }
        else {
            // An initialized manager switches to the configured favorite service. Otherwise, a
            // current id of zero or more is kept as is and nothing is started.
            if (queryServiceManagerBean.isInitialized()) {
                // Use the favorite query service to initialize ..
                queryServiceManagerBean.setCurrentService(
                    configBean.getFavoriteQueryService());
            }
            else {
                // Use the same query service by default
                if (queryServiceManagerBean.getCurrentService() >= 0) {
                    return nextPage;
                }
            }
        }

        // Keep the same service ?
        if (queryServiceManagerBean.getCurrentService() >= 0) {
            if (queryServiceManagerBean.isServiceStarted()) {
                // The job remains the same
                return nextPage;
            }
            // If startService returns false, the search below runs with the favorite and used
            // services excluded.
            if (queryServiceManagerBean.startService(pageContext)) {
                // Found a new service
                return nextPage;
            }
        }

        // Try to find another query service
        startFirstAvailableService(queryServiceManagerBean, configBean, pageContext);
        return nextPage;
    }

    /**
     * Walks the configured service ids in order. It skips ids already used and the favorite, and
     * takes the first id that either needs no proposal check or starts successfully. If none
     * qualifies, the manager is cleaned.
     */
    private void startFirstAvailableService(QueryServiceManagerBean queryServiceManagerBean,
        ConfigBean configBean, PageContext pageContext) throws JSPApiException {

        queryServiceManagerBean.clean();
        boolean serviceFound = false;
        Iterator serviceIdf = configBean.getServiceIdf(pageContext);
        while (serviceIdf.hasNext() && !serviceFound) {
            // Each id from the configuration iterator is cast to Integer.
            int serviceId = ((Integer) serviceIdf.next()).intValue();
            if (!queryServiceManagerBean.isUsedService(serviceId)) {
                if (configBean.getFavoriteQueryService() != serviceId) {
                    queryServiceManagerBean.setCurrentService(serviceId);
                    // If no check of the possibility of propositions,
                    // we accept the service
                    if (configBean.isNoCheckProposals(
                        configBean.getServiceName(serviceId,
                        pageContext), pageContext)) {
                        // A service exempt from the proposal check is accepted without calling
                        // startService.
                        serviceFound = true;
                    }
                    else {

                        if (queryServiceManagerBean.startService(pageContext)) {
                            // Found a new service
                            serviceFound = true;
                        }
                    }
                }
            }
        }
        if (!serviceFound) {
            // No more service available
            queryServiceManagerBean.clean();
        }
    }

    /** Switch a query service to start with
     *  Refresh the results */
    private String switchService(HttpServletRequest request, PageContext pageContext)
        throws JSPApiException {
        QueryServiceManagerBean queryServiceManagerBean = getQueryServiceManagerBean(pageContext);

        // Marks the service named in the request as used, so the search below moves past it to the
        // next candidate.
        queryServiceManagerBean.setCurrentService(
            Integer.parseInt(request.getParameter("service")));
        queryServiceManagerBean.setUsedService();
        queryServiceManagerBean.clean();

        startFirstAvailableService(queryServiceManagerBean,
            getConfigBean(pageContext), pageContext);
        return getResultsPageUrl(pageContext);
    }

    /**
     * Stops the current query.
     * Used by <code>searchWithFirstProposal()</code> and
     * <code>searchWithProposals()</code>, when a proposal is applied.
     */
    private void stopQuery2(PageContext pageContext, String queryId)
        throws JSPApiException {

        QuerySetBean queryBean = getQuerySetBean(pageContext);
        queryBean.stop(pageContext, queryId);
    }

    /**
     * Stores the new list of constraints inside the page context, and
     * asks the QuerySet bean to launch the query again.
     * @param iterator the list of all the new constraints to set
     * @param queryId the unique identifier of this query
     * @return the next page, the frameset <code>"globalFrameset.jsp"</code>
     */
    private String storeConstraintsAndSearch(PageContext pageContext,
        Iterator iterator, String queryId) throws JSPApiException {

        QuerySetBean querySetBean = getQuerySetBean(pageContext);
        QueryConstraintsBean queryConstraintsBean = getQueryConstraintsBean(
            pageContext);
        Constraint constraint;
        while (iterator.hasNext()) {
            constraint = (Constraint)iterator.next();
            // Every constraint is added to the bean before storeData. The search then runs on the
            // stored set.
            queryConstraintsBean.addConstraint(constraint.getName(),
                    constraint.getOpName(), constraint.getValue());
        }
        queryConstraintsBean.storeData(pageContext, queryId);

        // Launch the search according to new filters
        querySetBean.search(pageContext, queryId);

        // Cluster visibility is updated only after the new search has been launched.
        updateClusterVisibility(pageContext);

        return MAIN_FRAMESET;
    } // storeConstraintsAndSearch

} // class ResultsController
