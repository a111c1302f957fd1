package calrevik.jspapi.servlet;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiSynchroException;
import calrevik.jspapi.bean.ResultsBean;
import calrevik.jspapi.bean.ResultsPropertiesBean;

/**
 * Handles the consult action on the result view and dispatches the select, sort and close
 * sub-actions.
 */
public class ConsultController extends GenericController {

  /**
   * String representation of the result selection by the end user.
   * <p>
   * 
   * Syntax: comma-separated list of selected results.
   * <p>
   * 
   * Used as a parameter of the HTTP request during the "select a result"
   * operation.
   */
  public static final String MARKED_RESULT_PARAM = "markedResultList";

  /**
   * Parameter for the URL redirection action, which is inside the select result
   * form. This URL redirection is called once the relevant JSP update is done.
   */
  public static final String URL_REDIRECT_PARAM = "urlRedirect";

  /**
   * Parameter for defining the kind of action on results to perform
   */
  protected static final String SUB_ACTION_PARAM = "subAction";

  /**
   * Parameter for the sorting user action inside the result frame
   */
  protected static final String SORT_PARAM = "sort";

  /*
   * Codes
   */
  private static HashMap SUB_ACTION_CODES = new HashMap();
  static {
    // These codes must match the case labels in getForwardPage: 10 select, 20 sort, 30 close.
    SUB_ACTION_CODES.put(SORT_PARAM, new Integer(20));
    SUB_ACTION_CODES.put("select", new Integer(10));
    SUB_ACTION_CODES.put("close", new Integer(30));
  }

  @Override
  protected String getForwardPage(HttpServletRequest request, HttpServletResponse response,
      PageContext context) throws JSPApiException {
    log(1, "dispatch()");

    // initialize bean session
    getSessionBean(context).initialize(context);
    // initialize beans for the current query, and load data if required
    initializeBeans(context, true);

    int actionCode = getActionCode(request.getParameter(ACTION_PARAMETER));
    try {
      String queryId = resolveQueryId(request, context);
      // A missing or undefined query id shows an internal error on consult.jsp, and no sub-action
      // runs.
      if ((queryId == null) || !getQuerySetBean(context).isDefined(context, queryId)) {
        // should not happen (all queryIds should be valid)
        request.setAttribute("errorMessageKey", "InternalErrorView");
        return "consult.jsp";
      }

      // The query is stopped before any sub-action is handled, including unknown ones.
      if (actionCode == CONSULT) {
        // reset the query state, if running
        stopQuery(context, queryId);

        // unknown or missing sub actions are only logged
        int subAction = parseSubAction(request.getParameter(SUB_ACTION_PARAM));

        // parseSubAction returns -1 for a null or unknown label, which falls through to the
        // default branch.
        switch (subAction) {
          case 10:
            return selectResult(request, context);
          case 20:
            return sortResults(request, context);
          case 30:
            return closeResult(request, context);
          default:
            log(1, "Unknown sub-action in [" + request.getParameter(SUB_ACTION_PARAM)
                + "] in ConsultController.");
        }
        return "consult.jsp";
      } else {
        // should not happen
        log(1, "Unknown action in [" + request.getParameter(ACTION_PARAMETER)
            + "] in ConsultController.");
      }
      return "consult.jsp";
    } catch (JSPApiSynchroException e) {
      // The close page is set as the display page before the exception is passed on to the caller.
      request.setAttribute("displayPage", BLANK_HEADER_CLOSE);
      throw e;
    }
  }

  @Override
  protected String getDisplayPage(PageContext context) {
    // page for showing disconnection alert ...
    return BLANK_HEADER_CLOSE;
  }

  /**
   * Store the marked results and return next JSP.
   */
  private String selectResult(HttpServletRequest request, PageContext context)
      throws JSPApiException {
    storeMarkedResults(request, context);
    String urlRedirect = request.getParameter(URL_REDIRECT_PARAM);
    if (urlRedirect == null || urlRedirect.length() <= 0) {
      urlRedirect = "consult.jsp";
    } else {
      // Only the part after the last '/' is kept: "dir/page.jsp" becomes "page.jsp". A value
      // ending in '/' is kept whole, so "dir/" stays "dir/".
      int idx = urlRedirect.lastIndexOf('/');
      if (idx > -1 && urlRedirect.length() > idx + 1) {
        urlRedirect = new String(urlRedirect.substring(idx + 1));
      } else {
        // do nothing, keep origin string
      }
    }
    return urlRedirect;
  }

  /**
   * Store the list of marked results by the end_user.
   * 
   * @see #MARKED_RESULT_PARAM
   * @see calrevik.jspapi.bean.ResultsBean#setMarkedResults(String[], PageContext)
   */
  private void storeMarkedResults(HttpServletRequest request, PageContext context)
      throws JSPApiException {
    // get the selection
    String markedResultList = request.getParameter(MARKED_RESULT_PARAM);
    log(1, "Results selection = " + markedResultList);

    // store the selection in session bean
    ResultsBean rb = getResultsBean(context);
    if (markedResultList != null && markedResultList.length() > 0) {
      // "3,7,12" becomes {"3","7","12"}; split drops trailing empty items, so "3,7," gives
      // {"3","7"}. A missing or empty parameter clears the selection with null.
      rb.setMarkedResults(markedResultList.split(","), context);
    } else {
      rb.setMarkedResults(null, context);
    }
    String queryId = resolveQueryId(request, context);
    rb.storeData(context, queryId);
  }

  /**
   * Store the marked results and close the result view.
   * 
   * @return redirect URL
   */
  private String closeResult(HttpServletRequest request, PageContext context)
      throws JSPApiException {
    storeMarkedResults(request, context);
    return "consult.jsp?close=on";
  }

  /**
   * Changes the sort order of the results, after storing the marked results.
   * <p>
   * 
   * @param request
   *          HTTP request
   * @param context
   *          page context (app settings)
   * @return URL of the next page
   * @throws JSPApiException
   */
  private String sortResults(HttpServletRequest request, PageContext context)
      throws JSPApiException {
    // get new sort order
    String sortAttributeLabel = request.getParameter(SORT_PARAM);
    // Without a non-empty sort label nothing is stored, not even the marked results.
    if (null != sortAttributeLabel && sortAttributeLabel.length() > 0) {
      // validate marked results
      storeMarkedResults(request, context);

      ResultsPropertiesBean rpb = getResultsPropertiesBean(context);
      rpb.setSort(sortAttributeLabel);
      rpb.storeData(context, resolveQueryId(request, context));
    }
    return "consult.jsp";
  }

  /**
   * Convert sub-action label to sub-action code.
   */
  private int parseSubAction(String label) {
    Integer n = (Integer) SUB_ACTION_CODES.get(label);
    if (n == null) {
      return -1;
    }
    return n.intValue();
  }

  private void log(int level, String msg) {
  }
}
