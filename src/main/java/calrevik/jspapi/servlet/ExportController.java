/*
 * Handles export requests for a query's results: it re-initializes the session and beans, checks
 * that the query id resolves to a defined query, then branches on the action and a sub-action read
 * from the request. One sub-action stores the comma-separated marked result ids in the results
 * bean and forwards to export.jsp. The other looks up the requested type in the configured export
 * list and builds an export.jsp URL with close=true that forwards to the matching target. Any sort
 * parameter is carried through as a query string, and unknown actions or sub-actions are logged
 * and sent back to consult.jsp.
 */
package calrevik.jspapi.servlet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiSynchroException;
import calrevik.jspapi.bean.JSPConfig;
import calrevik.jspapi.bean.ResultsBean;

public class ExportController extends GenericController
{
    public static final String MARKED_RESULT_PARAM = "markedResultList";

    protected static final String TYPE_PARAM = "type";
    protected static final String CONTROLLER_PARAM = "controller";
    protected static final String NONE_TARGET = "none";
    protected static final String SELECTED_PARAM = "selected";
    protected static final String SUB_ACTION_PARAM = "subAction";

    /**
     * Maps sub-action names to the codes that the inner switch in getForwardPage matches as the
     * literals 10 and 11, so the two must be kept in step.
     */
    private static HashMap SUB_ACTION_CODES = new HashMap();

    /****** Initializations ******/

    private HashMap initParams = new HashMap();

    static {
        SUB_ACTION_CODES.put("exportInitSelected",   new Integer(10));
        SUB_ACTION_CODES.put("exportDisplay",        new Integer(11));
    }

    /****** Standard Servlet methods ******/

    @Override
    public void init() throws ServletException
    {
        super.init();

        // Copies every servlet init parameter into the map.
        initParams = new HashMap();
        Enumeration enumeration = getServletConfig().getInitParameterNames();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            String value = getServletConfig().getInitParameter(key);
            initParams.put(key, value);
        }

        // This entry is written after the loop, so it replaces any init parameter that is also
        // named "none".
        initParams.put(NONE_TARGET, "consult.jsp?close=true");
    }

    /****** Specific methods ******/

    @Override
    protected String getForwardPage(HttpServletRequest req,
                                    HttpServletResponse res,
                                    PageContext          pageContext)
        throws JSPApiException
    {
        // The session bean is initialized before the config and the other beans are read.
        getSessionBean(pageContext).initialize(pageContext);
        JSPConfig config = getJspConfig(pageContext);

        initializeBeans(pageContext, true);

        // Get the sort query string parameter if present
        String sort = req.getParameter(SORT_PARAMETER);
        // A sort of "date" gives "?sort=date". A missing or empty sort gives "", so every return
        // below can append query unconditionally.
        String query = (sort != null && sort.length() > 0) ? "?sort=" + sort : "";

        String action  = req.getParameter(ACTION_PARAMETER);
        int    actionCode = getActionCode(action);

        try {
            // A null or undefined query id sets an error key and returns to consult.jsp before any
            // action is handled.
            String queryId = resolveQueryId(req, pageContext);

            if (queryId == null ||
                !getQuerySetBean(pageContext).isDefined(pageContext, queryId))
            {
                req.setAttribute("errorMessageKey", "InternalErrorView");
                return "consult.jsp" + query;
            }

            switch (actionCode) {

            case DISPLAY_EXPORT: // export
                {
                    String subAction = req.getParameter(SUB_ACTION_PARAM);
                    int    subActionCode = getSubActionCode(subAction);

                    switch (subActionCode) {

                    // If storing the marked results fails, the user goes back to consult.jsp
                    // instead of the export page.
                    case 10: // exportInitSelected
                        try {
                            storeMarkedResults(req, pageContext);
                        } catch (JSPApiException e) {
                            req.setAttribute("displayPage", "consult.jsp");
                            return "consult.jsp" + query;
                        }
                        return "export.jsp" + query;

                    case 11: // exportDisplay
                        {
                            String type       = req.getParameter(TYPE_PARAM);
                            String selected   = req.getParameter(SELECTED_PARAM);
                            String exportName = null;

                            // Finds the export target whose key equals type. A null or unmatched
                            // type leaves exportName null, and buildReportForward then reports
                            // UnknownReportType.
                            Map      exportList = config.getExportList();
                            Iterator iter = exportList.keySet().iterator();
                            boolean  found = false;

                            while (iter.hasNext() && !found) {
                                String name = (String) iter.next();
                                String exportType = (String) exportList.get(name);
                                if (name.equals(type)) {
                                    exportName = exportType;
                                    found = true;
                                }
                            }

                            return buildReportForward(type, exportName, selected, req, pageContext, query);
                        }

                    default:
                        req.setAttribute("displayPage", "consult.jsp");
                        logMessage(1, "Unknown sub-action in [" + 
                                   req.getParameter(SUB_ACTION_PARAM) + "] in ExportController.");
                        return "consult.jsp" + query;
                    }
                }

            default:
                req.setAttribute("displayPage", "consult.jsp");
                logMessage(1, "Unknown action in [" + 
                           req.getParameter(ACTION_PARAMETER) + "] in ExportController.");
                return "consult.jsp" + query;
            }
        } catch (JSPApiSynchroException e) {
            // The blank-header page is set as displayPage before the synchronization exception is
            // rethrown to the caller.
            req.setAttribute("displayPage", BLANK_HEADER_CLOSE);
            throw e;
        }
    }

    @Override
    protected String getDisplayPage(PageContext pageContext)
    {
        // Always the blank-header page, whatever the page context holds.
        return BLANK_HEADER_CLOSE;
    }

    /****** Support methods ******/

    private void storeMarkedResults(HttpServletRequest req, PageContext pageContext)
        throws JSPApiException
    {
        // For example, "3,7" becomes {"3","7"}. A missing or empty parameter passes null, which
        // clears the marks. The result is then saved under the query id, which is resolved again.
        String markedResults = req.getParameter(MARKED_RESULT_PARAM);
        
        ResultsBean resultsBean = getResultsBean(pageContext);

        if (markedResults != null && markedResults.length() > 0)
            resultsBean.setMarkedResults(markedResults.split(","), pageContext);
        else
            resultsBean.setMarkedResults(null, pageContext);

        resultsBean.storeData(pageContext, resolveQueryId(req, pageContext));
    }

    /**
     * Counts marked results by walking the bean's hasMoreResults/nextResult sequence from its
     * current position.
     */
    private int countMarkedResults(PageContext pageContext)
        throws JSPApiException
    {
        int markedNum = 0;

        ResultsBean resultsBean = getResultsBean(pageContext);

        while (resultsBean.hasMoreResults()) {
            if (resultsBean.nextResult().isMarked())
                markedNum++;
        }

        return markedNum;
    }

    /**
     * For example, with exportName "x.jsp", selected "true" and query "?sort=name", the result is
     * "export.jsp?close=true&fwd=x.jsp&selected=true&sort=name". The '?' must become '&' because
     * the URL already has a query string.
     */
    private String buildReportForward(String type,
                                      String exportName,
                                      String selected,
                                      HttpServletRequest req,
                                      PageContext        pageContext,
                                      String query)
    {
        // The sort parameter is appended after other parameters
        if (query.indexOf('?') > -1)
            query = query.replace('?', '&');

        if (exportName != null) {
            // Only "true", in any letter case, gives true. A null or missing value gives false.
            boolean isSelected = Boolean.valueOf(selected).booleanValue();

            try {
                // When a selected-only export is asked for but nothing is marked, and the type is
                // not "none", the user is sent back with an error. If counting throws, the
                // exception is printed and the normal forward is returned.
                if (isSelected && countMarkedResults(pageContext) <= 0 &&
                    !NONE_TARGET.equals(type)) {
                    req.setAttribute("errorMessageKey", "NoSelectedResult");
                    return "export.jsp?close=true&fwd=consult.jsp" + query;
                }
            } catch (Exception e) {
                System.out.println("ExportController.report() e=" + e);
            }

            return "export.jsp?close=true&fwd=" + exportName + 
                "&" + SELECTED_PARAM + "=" + selected + query;
        }

        req.setAttribute("errorMessageKey", "UnknownReportType");
        return "export.jsp?close=true&fwd=consult.jsp" + query;
    }

    private int getSubActionCode(String action) 
    {
        // A null or unregistered name gives -1, which sends the request to the default branch.
        Integer code = (Integer) SUB_ACTION_CODES.get(action);
        return code == null ? -1 : code.intValue();
    }

    private void logMessage(int urgency, String message)
    {
        // Only messages with urgency 1 or lower are printed. Each call in this class uses 1.
        if (urgency <= 1)
            System.out.println("ExportController: " + message);
    }

}
