package calrevik.jspapi.servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiError;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiLoginException;
import calrevik.jspapi.bean.ConfigBean;
import calrevik.jspapi.bean.QueryDomainsBean;
import calrevik.jspapi.bean.QuerySetBean;
import calrevik.jspapi.bean.ResultsBean;
import calrevik.jspapi.util.HtmlUtil;

/**
 * Handles SET_DOMAINS. It starts a new query or reuses the given one, stores its domain selection,
 * and can save that selection in the user configuration.
 */
public class DomainsController extends GenericController {

  /**
   * Parameter to optionally (if true) enabling MAA backends and validating
   * user preferences
   */
  public static final String MAA_CONFIGURATION_PARAM = "maaConfiguration";
  
  /**
   * Parameter for selecting the MAA backends.
   */
  public static final String MAA_BACKENDS_PARAM = "maaBackends";
  
  /**
   * Parameter for selecting the displayed domains.
   */
  public static final String DOMAINS_PARAM = "domains";

  /**
   * Parameter which, if present, saves the selected domains and backends in
   * the user configuration.
   */
  public static final String SAVE_DOMAINS_PARAM = "saveDomains";

  /**
   * Technical parameter for selecting the backends for searching into the
   * selected domains
   */
  public static final String BACKENDS_PARAM = "backends";

  /**
   * 
   * @param request
   *          HTTP request
   * @param context
   *          page context (app settings)
   * @return URL of the next page
   * @throws JSPApiException
   */
  @Override
  protected String getForwardPage(HttpServletRequest request, HttpServletResponse response,
      PageContext context) throws JSPApiException {
    getSessionBean(context).initialize(context);

    // get action
    int action = getActionCode(request.getParameter(ACTION_PARAMETER));

    // get the save domains
    String saveDomains = request.getParameter(SAVE_DOMAINS_PARAM);

    switch (action) {
      case SET_DOMAINS:
        // process new queries
        return processDomains(request, context, (saveDomains != null) ? true : false);

    }
    // should not happen
    log(1, "Unknown action: redirect to entry point...");
    // Any other action code is logged and sends the user back to the main frameset.
    return MAIN_FRAMESET;
  }

  @Override
  protected String getDisplayPage(PageContext context) {
    return BLANK_HEADER_REFRESH;
  }

  /**
   * Process the new query, allowed by the user
   * 
   * @param request
   *          HTTP request
   * @param context
   *          page context (app settings)
   * @return URL of the next page
   * @throws JSPApiException
   */
  private String processDomains(HttpServletRequest request, PageContext context, boolean saveOp)
      throws JSPApiException {

    try {
      QuerySetBean qsb = getQuerySetBean(context);

      // a new query is started unless a query id is given
      boolean newQuery = !isNonZeroQueryId(request.getParameter(QUERY_ID_PARAM));

      // start a brand new query, if required
      String queryId = null;
      // The choice between a new and an existing query comes from isNonZeroQueryId on the
      // request's query id.
      if (newQuery) {
        // The language is passed as the English display name of the user's locale; Locale.FRENCH
        // gives "French".
        String userlang = getLocalizationBean(context).getLocaleObject()
            .getDisplayName(Locale.ENGLISH);
        long queryNum = qsb.newQuery(context, userlang);
        // The domains, constraints and properties beans are reset only when a new query starts.
        getQueryDomainsBean(context).initialize(context);
        getQueryConstraintsBean(context).initialize(context);
        getQueryPropertiesBean(context).initialize(context);

        queryId = String.valueOf(queryNum);
      } else // use the query id provided by the request
      {
        queryId = request.getParameter(QUERY_ID_PARAM);
      }

      ConfigBean cb = getConfigBean(context);

      // reorder the backends for MAA
      applyMaaConfiguration(request, context, cb);

      // store the domain selection of current query in the session
      storeDomainSelection(request, context, getQueryDomainsBean(context), queryId);

      // save the selection in the user configuration, once it is found valid
      if (saveOp) {
        // This is reached only after storeDomainSelection has accepted the selection. On an empty
        // or oversized selection it throws JSPApiDataException, which returns domains.jsp before
        // any saving.
        cb.initialize(context);
        cb.setDomains(request.getParameterValues(DOMAINS_PARAM));
        cb.setBackends(request.getParameterValues(BACKENDS_PARAM));
        cb.doEndUserDomain(context);
      }

      // reset the query conditions after a change of domains
      getQueryConstraintsBean(context).initialize(context);

      // reload the corresponding query stored on the server, if
      // required
      if (!newQuery && getLoginBean(context).isPersistentUser(context)) {
        // Only persistent users have an existing query reloaded from the server; a new query is
        // never loaded.
        qsb.load(context, queryId);
      }

      // initialize the clusters
      getClusterBean(context).initialize(context);
    } catch (JSPApiLoginException le) {
      // do not catch synchro exception: session is lost...
      request.setAttribute("errorMessageKey", le.getMessageKey());
      // Login errors return to the main frameset and data errors return to domains.jsp. Other
      // JSPApiExceptions, such as the synchronisation error, propagate.
      return MAIN_FRAMESET;
    } catch (JSPApiDataException de) {
      request.setAttribute("errorMessageKey", de.getMessageKey());
      return "domains.jsp";
    }
    return MAIN_FRAMESET;
  }
  /**
   * Update Config Bean with MAA mode configuration backends order Do nothing if
   * no MAA configuration required
   * 
   * @throws JSPApiException
   */
  private void applyMaaConfiguration(HttpServletRequest request, PageContext context, ConfigBean cb)
      throws JSPApiException {
    // MAA backends are applied only for persistent users; for everyone else the parameters are
    // ignored without notice.
    if (HtmlUtil.isTrue(request.getParameter(MAA_CONFIGURATION_PARAM))) {
      if (getLoginBean(context).isPersistentUser(context)) {
        cb.setMaaBackends(request.getParameterValues(MAA_BACKENDS_PARAM));
        cb.doMaaConfiguration(context);
      }
    }
  }

  /**
   * Store the query domains together with the backends for searching in these
   * domains for the specified queryId
   * 
   * @param request
   *          request object
   * @param context
   *          page context (app settings)
   * @param qdb
   *          the bean to store the query domains
   * @param queryId
   *          HTTP parameter, that is the unique ID for a thread
   */
  private void storeDomainSelection(HttpServletRequest request, PageContext context,
      QueryDomainsBean qdb, String queryId) throws JSPApiException {

    // get max number of selected domains:
    int maxNumberSelectedDomains = 0;
    // The limit is read from web.xml on every call. Integer.parseInt throws NumberFormatException
    // for a missing (null) or non-numeric value, which becomes a JSPApiError. With a limit of 5,
    // six selected domains are rejected.
    String maxdom = context.getServletContext().getInitParameter("MAX_NUMBER_OF_SELECTED_DOMAINS");
    try {
      maxNumberSelectedDomains = Integer.parseInt(maxdom);
    } catch (NumberFormatException e) {
      throw new JSPApiError(
          "InternalErrorInitialization",
          "Error in the configuration of the web.xml: impossible to find or to convert "
              + "in int the property MAX_NUMBER_OF_SELECTED_DOMAINS. "
              + "Value caugth []; expected a positive value not null!", e);
    }

    // get the selected domains
    String[] selectedDomains = request.getParameterValues(DOMAINS_PARAM);

    // get the selected backends
    String[] selectedBackends = request.getParameterValues(BACKENDS_PARAM);

    // At least one domain is required
    if (null == selectedDomains) {
      // getParameterValues returns null when no domain is selected.
      throw new JSPApiDataException("EmptyQueryableDomain", "The number of selected domains"
          + " by the end_user is empty.");
    }

    // Check the size of the array, max number of domain selected
    if (selectedDomains.length > maxNumberSelectedDomains) {
      // To much domains have been selected by the end user.
      throw new JSPApiDataException("TooManySelectedDomain", "The number of selected domain"
          + " contains more than " + maxNumberSelectedDomains + " domains.");
    }

    // store parameter in bean
    qdb.setDisplayedDomains(selectedDomains, selectedBackends);

    // save new domain selection
    qdb.storeData(context, queryId);

    // store the results data of this query, if possible
    try {
      // Failing to store the results is ignored, so the domain selection stays stored either way.
      ResultsBean rbean = getResultsBean(context);
      rbean.storeData(context, queryId);
    } catch (JSPApiException e) {
      // ignore: nothing to do
    }

  }

  /*
   * LOGGING
   */
  private void log(int level, String msg) {
    // Levels 0 to 3 are printed to the console; this class logs only at level 1.
    if (level <= 3) {
      System.out.println("DomainsController: " + msg);
    }
  }
}
