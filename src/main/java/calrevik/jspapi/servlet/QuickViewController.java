package calrevik.jspapi.servlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.bean.QueryConstraintsBean;
import calrevik.jspapi.bean.QuickViewBean;
import calrevik.jspapi.util.HtmlUtil;

/**
 * Servlet that handles Quick View display.
 */
public class QuickViewController extends GenericController {
    /**
     * Action parameter id for fetching selected result in quick view.
     */
    public static final String RESULT_INDEX_PARAM = "sequenceNumber";
    /**
     * Request parameter containing selected keyword.
     */
    public static final String SELECTED_KEYWORD_PARAM = "selected_keyword";
    /**
     * Page for displaying document in quickview.
     */
    protected static final String QUICK_VIEW_PAGE = "quickView.jsp";

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() throws ServletException {
        // Only delegates to the parent initialization.
        super.init();
    }

    /**
     * Displays Quick View page for Result selected, or records the selected keyword.
     * @param request The request send by the client to the server
     * @param response The response send by the server to the client
     * @param pageContext The page context to share data with JSP pages.
     * @return The JSP page to be displayed,
     * @throws JSPApiException Cannot retrieve documents.
     */
    @Override
    protected String getForwardPage(
        HttpServletRequest request,
        HttpServletResponse response,
        PageContext pageContext)
            throws JSPApiException {

        int actionCode = getActionCode(request.getParameter(ACTION_PARAMETER));
        QuickViewBean quickViewBean = getQuickViewBean(pageContext);
        String nextPage = null;

        // Only two actions are handled. Everything else, UNKNOWN_ACTION included, is logged and
        // throws "UnknownAction".
        if (actionCode == DO_QUICK_VIEW) {
            int sequenceNumber = -1;
            // Initialized only for the quick view action. Keyword highlighting uses the bean as it
            // is.
            quickViewBean.initialize(pageContext);

            String sequenceNumberStr = request.getParameter(RESULT_INDEX_PARAM);

            try {
                // An absent or non-numeric sequenceNumber becomes an InternalError exception that
                // wraps the cause.
                sequenceNumber = Integer.parseInt(sequenceNumberStr);
            } catch (Exception e) {
                throw new JSPApiInternalException("InternalError", "The \"Quick View\" cannot be processed on the selected document", e);
            }
            nextPage = runQuickView(sequenceNumber, quickViewBean, pageContext);
        } else if (actionCode == HIGHLIGHT_QUICK_VIEW) {
            String selectedKeyword = request.getParameter(SELECTED_KEYWORD_PARAM);
            nextPage = showKeywordView(selectedKeyword, quickViewBean);
        } else {
            logMessage(1, "Unknown action: redirect to entry point...");
            throw new JSPApiDataException("UnknownAction", "Unknown action [" + request.getParameter(ACTION_PARAMETER) + "] in QuickViewController.");
        }
        return nextPage;
    }

    @Override
    protected String getDisplayPage(PageContext pageContext) {
        return BLANK_HEADER_CLOSE;
    }

    /**
     * Runs the quick view for given document.
     * @param sequenceNumber Sequence number.
     * @param quickViewBean Bean
     * @return The JSP page to display
     * @throws JSPApiException Cannot retrieve documents.
     */
    private String runQuickView(
        int sequenceNumber,
        QuickViewBean quickViewBean,
        PageContext pageContext)
        throws JSPApiException {
        String nextPage = null;
        QueryConstraintsBean queryContraintBean = getQueryConstraintsBean(pageContext);
        String queryString = queryContraintBean.getQueryTerms();

        // Pass the whole query string instead of just keywords
        quickViewBean.setQueryKeywords(queryString);
        quickViewBean.setSequenceNumber(sequenceNumber);
        // The page is quickView.jsp even when doQuickView fails. Data errors are only logged, with
        // no errorMessageKey set.
        nextPage = QUICK_VIEW_PAGE;

        try {
            quickViewBean.doQuickView(pageContext);
        } catch (JSPApiDataException e) {
            // When the JSP_DEBUG init parameter is true, the additional stack trace is logged;
            // otherwise only the message.
            if (HtmlUtil.isTrue(pageContext.getServletContext().getInitParameter("JSP_DEBUG"))) {
                pageContext.getServletContext().log(e.getAdditionalStackTrace());
            } else {
                pageContext.getServletContext().log(e.getMessage());
            }
        }
        return nextPage;
    }

    private String showKeywordView(
        String selectedKeyword,
        QuickViewBean quickViewBean) {

        // The keyword is stored as posted, null included.
        quickViewBean.setSelectedkeyword(selectedKeyword);

        return QUICK_VIEW_PAGE;
    }

    /**
     * Log in debug mode if active.
     * @param logLevel Desired level of logging.
     * @param message Message to be logged.
     */
    private void logMessage(int logLevel, String message) {
        // Only level 1 and below are printed to standard output.
        if (logLevel <= 1) {
            System.out.println("QuickViewController: " + message);
        }
    }
}
