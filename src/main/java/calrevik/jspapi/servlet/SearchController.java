/*
 * Handles the search screens by reading every request parameter, dispatching on the action code
 * and returning the page to forward to. Each handler works on the beans fetched from the page
 * context: domains, constraints, properties and the query set. The search paths create a query
 * when the id is rejected by isNonZeroQueryId, store domains, constraints and properties under
 * that id, run the search and then update cluster visibility. JSPApiDataException failures are
 * turned into request attributes by reportDataError, so the chosen page is still shown and the
 * error key reaches it.
 */
package calrevik.jspapi.servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.bean.ConfigBean;
import calrevik.jspapi.bean.LinguisticConfigBean;
import calrevik.jspapi.bean.QueryConstraintsBean;
import calrevik.jspapi.bean.QueryDomainsBean;
import calrevik.jspapi.bean.QueryPropertiesBean;
import calrevik.jspapi.bean.QueryServiceManagerBean;
import calrevik.jspapi.bean.QuerySetBean;
import calrevik.jspapi.util.HtmlUtil;

public class SearchController extends GenericController
{
  public static final String DOMAINS_PARAM = "stringDomains";
  public static final String EXPRESSION_PARAM = "expression";

  public static final String QUERY_ATTRIBUTE_PARAM = "selectedQueryableAttribute";
  public static final String QUERY_OPERATOR_PARAM = "selectedQueryableOperator";
  public static final String QUERY_EXPRESSION_PARAM = "queryableExpr";

  public static final String RESULT_ATTRIBUTE_PARAM = "selectedResultAttribute";
  public static final String RESULT_OPERATOR_PARAM = "selectedResultOperator";
  public static final String RESULT_EXPRESSION_PARAM = "resultExpr";

  public static final String TARGET_CONSTRAINT_PARAM = "targetCstrt";
  public static final String FILTERING_LEVEL_PARAM = "filteringLevel";
  public static final String IS_QUERY_TRANSLATED_PARAM = "queryTranslated";
  public static final String QUERY_LANGUAGE_PARAM = "queryLanguage";
  public static final String CONSTRAINT_REFINING_PARAM = "constraint";
  public static final String QUERY_NAME_PARAM = "queryName";
  /**
   * Only whether this parameter is present matters; its value is never read.
   */
  public static final String SAVE_QUERY_OPTIONS = "saveQueryOptions";

  /**
   * Request attribute under which reportDataError puts the "attribute:operator:value" description
   * of an invalid constraint.
   */
  public static final String COMPOUND_MSG_VALUE = "compoundMsgValue";

    @Override
    protected String getForwardPage(HttpServletRequest request,
        HttpServletResponse resp, PageContext context) throws JSPApiException
    {
      // Every parameter is read up front and may be null when absent; each handler uses only the
      // ones it needs.
      String queryId = resolveQueryId(request,context);
      String domains = request.getParameter(DOMAINS_PARAM);
      String selectedQueryableAttribute = request.getParameter(QUERY_ATTRIBUTE_PARAM);
      String selectedResultAttribute = request.getParameter(RESULT_ATTRIBUTE_PARAM);
      String selectedQueryableOperator = request.getParameter(QUERY_OPERATOR_PARAM);
      String selectedResultOperator = request.getParameter(RESULT_OPERATOR_PARAM);
      String expression = request.getParameter(EXPRESSION_PARAM);
      String queryableExpr = request.getParameter(QUERY_EXPRESSION_PARAM);
      String resultExpr = request.getParameter(RESULT_EXPRESSION_PARAM);
      String queryName = request.getParameter(QUERY_NAME_PARAM);
      String constraint = request.getParameter(CONSTRAINT_REFINING_PARAM);
      // This bean is initialized only in the two branches that run a search, just before the
      // search starts.
      QueryServiceManagerBean servBean = getQueryServiceManagerBean(context);

      // The action code decides both the handler here and, separately, the display page in
      // getDisplayPage.
      int actionCode = getActionCode(request.getParameter(ACTION_PARAMETER));
      switch (actionCode)
      {
        case REFINE_QUERY:
          return refineQuery(constraint,context,request);
        case STOP_QUERY:
          // Stopping goes through selectQuery, which stops the query and always lands on the
          // frameset.
          return selectQuery(queryId,context);
        case DISPLAY_ADVANCED_SEARCH:
          return displayAdvancedSearch(queryId,expression,domains,context,request);
        case DISPLAY_SIMPLE_SEARCH:
          return simpleSearch(queryId,domains,context,request);
        case EDIT_CONSTRAINT:
          return editConstraint(request.getParameter(TARGET_CONSTRAINT_PARAM),context,request);
        case DELETE_CONSTRAINT:
          return deleteConstraint(request.getParameter(TARGET_CONSTRAINT_PARAM),context,request);
        case ADD_RESULT_CONSTRAINT:
          return addResultAttribute(selectedResultAttribute, selectedResultOperator, resultExpr,context,request);
        case ADD_QUERYABLE_CONSTRAINT:
          return addQueryableConstraint(selectedQueryableAttribute, selectedQueryableOperator, queryableExpr,context,request);
        case REFRESH_ATTRIBUT:
          return refreshAttributeList(queryId,domains,context,request);
        case ADVANCED_SEARCH:{
          servBean.initialize(context);
          // The save-options checkbox counts as set whenever the parameter exists, even with an
          // empty value.
          String isSaveQueryOptions = request.getParameter(SAVE_QUERY_OPTIONS);
          return searchWithOptions(queryId,domains,request.getParameter(IS_QUERY_TRANSLATED_PARAM),
              request.getParameter(QUERY_LANGUAGE_PARAM),request.getParameter(FILTERING_LEVEL_PARAM),
              (isSaveQueryOptions!=null),context,request);
        }
        // A request with no recognised action is treated as a plain search.
        case UNKNOWN_ACTION: case SEARCH:
        {
          servBean.initialize(context);
          return search(queryId,expression,domains,context,request);
        }
        case SET_QUERY_NAME:
          return saveQueryName(queryId,queryName,context,request);
        default: break;
      }
      // Codes with no case here fall back to the frameset without touching any bean.
      return MAIN_FRAMESET;
    }

      @Override
      protected String getDisplayPage(PageContext context)
      {
        // The display page is chosen from the action code alone, not from the page getForwardPage
        // returned. For example, DISPLAY_ADVANCED_SEARCH forwards to advancedSearch.jsp here but
        // maps to MAIN_FRAMESET. SET_QUERY_NAME alone maps to BLANK_HEADER_CLOSE, and every other
        // code maps to BLANK_HEADER_REFRESH.
        switch (getActionCode(context.getRequest().getParameter(ACTION_PARAMETER)))
        {
          case UNKNOWN_ACTION: case SEARCH:
            return MAIN_FRAMESET;
          case STOP_QUERY:
            return MAIN_FRAMESET;
          case DISPLAY_ADVANCED_SEARCH:
            return MAIN_FRAMESET;
          case REFINE_QUERY:
            return MAIN_FRAMESET;
          case SET_QUERY_NAME:
            return BLANK_HEADER_CLOSE;
          default: return BLANK_HEADER_REFRESH;
        }
      }

    private String search(String queryId, String expression, String domains, PageContext context, HttpServletRequest request)
        throws JSPApiException
    {
      // A new query is named after the locale shown in English, so Locale.FRANCE gives "French
      // (France)". The returned value is turned into the id string that later calls use.
      QuerySetBean querySet = getQuerySetBean(context);
      if (!isNonZeroQueryId(queryId))
        queryId = String.valueOf(querySet.newQuery(context,
            getLocalizationBean(context).getLocaleObject().getDisplayName(Locale.ENGLISH)));
      try
      {
        // Order matters: domains and the advanced expression are applied first, then the
        // constraints are stored, and only then does the search run. Steps that succeeded before a
        // failure are not undone.
        applyAdvancedQuery(queryId,expression,domains,context);
        getQueryConstraintsBean(context).storeData(context,queryId);
        querySet.search(context,queryId);
        updateClusterVisibility(context);
      }
      catch (JSPApiDataException ex)
      {
        // Even on a data error the frameset is returned, with the error key set on the request.
        reportDataError(ex,request,context,"search form");
      }
      return MAIN_FRAMESET;
    }

    private String selectQuery(String queryId, PageContext context)
        throws JSPApiException
    {
      stopQuery(context,queryId);
      return MAIN_FRAMESET;
    }

  private String displayAdvancedSearch(String queryId, String expression, String domains, PageContext context,
      HttpServletRequest request) throws JSPApiException
  {
    QuerySetBean querySet = getQuerySetBean(context);
    // Creates a query with the same English locale name as search when the id is not usable.
    if (!isNonZeroQueryId(queryId))
      queryId = String.valueOf(querySet.newQuery(context,
          getLocalizationBean(context).getLocaleObject().getDisplayName(Locale.ENGLISH)));
    // Domains and the expression are applied only when domains is non-empty. Otherwise the form
    // opens with the beans as they are.
    if ((domains!=null)&&(domains.length()>0))
    {
      try
      {
        applyAdvancedQuery(queryId,expression,domains,context);
      }
      catch (JSPApiDataException ex)
      {
        reportDataError(ex,request,context,"display advanced search");
        // On failure this returns the frameset rather than the advanced form.
        return MAIN_FRAMESET;
      }
    }
    return "advancedSearch.jsp";
  }

  /**
   * Prepares a simple search without running it. It stores the domains and re-initializes the
   * constraints and properties beans under the query id.
   */
  private String simpleSearch(String queryId, String domains, PageContext context, HttpServletRequest request)
        throws JSPApiException
  {
    QuerySetBean querySet = getQuerySetBean(context);
    QueryDomainsBean queryDomainsBean = getQueryDomainsBean(context);
    QueryConstraintsBean queryConstraintsBean = getQueryConstraintsBean(context);
    if (!isNonZeroQueryId(queryId))
      queryId = String.valueOf(querySet.newQuery(context,
          getLocalizationBean(context).getLocaleObject().getDisplayName(Locale.ENGLISH)));
    try
    {
      queryDomainsBean.setStringDomains(domains);
      queryDomainsBean.storeData(context,queryId);
      queryConstraintsBean.initialize(context);
      QueryPropertiesBean queryPropertiesBean = getQueryPropertiesBean(context);
      queryPropertiesBean.initialize(context);
    }
    catch (JSPApiDataException ex)
    {
      reportDataError(ex,request,context,"display simple search");
      // On a data error this forwards to the advanced form, the opposite of
      // displayAdvancedSearch's fallback.
      return "advancedSearch.jsp";
    }
    return MAIN_FRAMESET;
    }

    /**
     * Uses the query id as given, with no new query created. The constraints bean is
     * re-initialized after the new domains are stored.
     */
    private String refreshAttributeList(String queryId, String domains, PageContext context, HttpServletRequest request)
        throws JSPApiException
    {
      try
      {
        QueryDomainsBean queryDomainsBean = getQueryDomainsBean(context);
        queryDomainsBean.setStringDomains(domains);
        queryDomainsBean.storeData(context,queryId);
        getQueryConstraintsBean(context).initialize(context);
      }
      catch (JSPApiDataException ex)
      {
        reportDataError(ex,request,context,"refresh attribute list");
      }
      return "advancedSearch.jsp";
    }

    /**
     * Runs a search after applying the user's options: filtering level, translation flag and query
     * language. When asked, these options are also saved as the user's preferences.
     */
    private String searchWithOptions(String queryId, String domains, String queryTran, String queryLang,
       String filLevel, boolean saveQueryOpts, PageContext context, HttpServletRequest request)
          throws JSPApiException
    {
      QueryPropertiesBean queryPropertiesBean = getQueryPropertiesBean(context);
      try
      {
        try
        {
          // A null or non-numeric level makes Integer.parseInt throw. It is reported as the data
          // error "InvalidFilteringLevel" before anything is stored or searched.
          queryPropertiesBean.setFilteringLevel(Integer.parseInt(filLevel));
        }
        catch (NumberFormatException nfe)
        {
          throw new JSPApiDataException("InvalidFilteringLevel","The end-user wanted to set an invalid filtering level.["+filLevel+"]");
        }
        boolean isQueryTranslated = HtmlUtil.isTrue(queryTran);
        // Preferences are saved before the query properties are stored. Because filLevel has
        // already parsed, the reparse in saveFavoriteFilteringLevel succeeds.
        if (saveQueryOpts)
        {
          saveLinguisticConfig(isQueryTranslated,queryLang,context);
          saveFavoriteFilteringLevel(filLevel,context);
        }
        // A missing language keeps whatever language the properties bean already holds.
        if (queryLang!=null)
          queryPropertiesBean.setQueryLanguage(queryLang);
        queryPropertiesBean.setQueryTranslated(isQueryTranslated);
        // Properties, then domains, then constraints are stored under queryId before the search
        // reads them.
        getQueryPropertiesBean(context).storeData(context,queryId);
        QueryDomainsBean queryDomainsBean = getQueryDomainsBean(context);
        queryDomainsBean.setStringDomains(domains);
        queryDomainsBean.storeData(context,queryId);
        getQueryConstraintsBean(context).storeData(context,queryId);
        getQuerySetBean(context).search(context,queryId);
        updateClusterVisibility(context);
      }
      catch (JSPApiDataException ex)
      {
        reportDataError(ex,request,context,"advanced search action");
      }
      return MAIN_FRAMESET;
    }

  /**
   * Works only on the constraints bean, without a query id. The frameset is returned whether or
   * not refining fails.
   */
  private String refineQuery(String constraint, PageContext context, HttpServletRequest request)
        throws JSPApiException
    {
      try
      {
        QueryConstraintsBean queryConstraintsBean = getQueryConstraintsBean(context);
        queryConstraintsBean.refineQuery(constraint);
        return MAIN_FRAMESET;
      }
      catch (JSPApiDataException ex)
      {
        reportDataError(ex,request,context,"refine query action");
      }
      return MAIN_FRAMESET;
    }

  /**
   * Adds the constraint to the bean and returns to the advanced form whether or not the add fails.
   */
  private String addQueryableConstraint(String attribute, String operator, String expression, PageContext context,
      HttpServletRequest request) throws JSPApiException
  {
    try
    {
      QueryConstraintsBean queryConstraintsBean = getQueryConstraintsBean(context);
      queryConstraintsBean.addConstraint(attribute, operator, expression);
      return "advancedSearch.jsp";
    }
    catch (JSPApiDataException ex)
    {
      reportDataError(ex,request,context,"add queryable constraint");
    }
    return "advancedSearch.jsp";
  }

  /**
   * Goes through the same addConstraint call as addQueryableConstraint, with the result-side
   * parameters.
   */
  private String addResultAttribute(String attribute, String operator, String expression, PageContext context,
       HttpServletRequest request) throws JSPApiException
  {
    try
    {
      QueryConstraintsBean queryConstraintsBean = getQueryConstraintsBean(context);
      queryConstraintsBean.addConstraint(attribute,operator,expression);
      return "advancedSearch.jsp";
    }
    catch (JSPApiDataException ex)
    {
      reportDataError(ex,request,context,"add result attribute");
    }
    return "advancedSearch.jsp";
  }

  /**
   * Turns a non-numeric level into an internal error rather than a data error. From
   * searchWithOptions the level has already parsed, so that branch is not reached there.
   */
  private void saveFavoriteFilteringLevel(String filteringLevel, PageContext context)
      throws JSPApiException
  {
    ConfigBean configBean = getConfigBean(context);
    try
    {
      configBean.setFavoriteFilteringLevel(Integer.parseInt(filteringLevel));
      configBean.storeFavoriteFilteringLevel(context);
    }
    catch (NumberFormatException nfe)
    {
      throw new JSPApiInternalException("InternalError","The end-user wanted to save an invalid filtering level.["+filteringLevel+"]");
    }
  }

  /**
   * The language is stored as received, so a null queryLang is passed on to the bean unchanged.
   */
  private void saveLinguisticConfig(boolean isQueryTranslated, String queryLanguage, PageContext context)
       throws JSPApiException
  {
    LinguisticConfigBean linConfBean = getLinguisticConfigBean(context);
    linConfBean.setQueryTranslated(isQueryTranslated);
    linConfBean.setFavoriteQueryLanguage(queryLanguage);
    linConfBean.storeLinguisticConfig(context);
  }

  private String editConstraint(String constraintToEdit, PageContext context,
      HttpServletRequest request) throws JSPApiException
  {
    try
    {
      QueryConstraintsBean queryConstraintsBean = getQueryConstraintsBean(context);
      // Marks the target constraint as the selected attribute, so the advanced form can show it
      // for editing.
      queryConstraintsBean.setSelectedAttribute(constraintToEdit);
    }
    catch (JSPApiDataException ex)
    {
      reportDataError(ex,request,context,"edit constraint action");
    }
    return "advancedSearch.jsp";
  }

  private String deleteConstraint(String constraintToDelete, PageContext context, HttpServletRequest request)
      throws JSPApiException
  {
    try
    {
      QueryConstraintsBean queryConstraintsBean = getQueryConstraintsBean(context);
      queryConstraintsBean.removeConstraint(constraintToDelete);
    }
    catch (JSPApiDataException ex)
    {
      reportDataError(ex,request,context,"delete constraint action");
    }
    return "advancedSearch.jsp";
  }

  /**
   * Domains are stored before the constraints bean is initialized, and the expression is set
   * afterwards on the freshly initialized bean. Data errors propagate to the caller, which reports
   * them.
   */
  private void applyAdvancedQuery(String queryId, String expression, String domains, PageContext context)
        throws JSPApiException
    {
      QueryDomainsBean queryDomainsBean = getQueryDomainsBean(context);
      queryDomainsBean.setStringDomains(domains);
      queryDomainsBean.storeData(context,queryId);
      QueryConstraintsBean queryConstraintsBean = getQueryConstraintsBean(context);
      queryConstraintsBean.initialize(context);
      queryConstraintsBean.setAdvancedExpression(expression,context);
      QueryPropertiesBean queryPropertiesBean = getQueryPropertiesBean(context);
      queryPropertiesBean.initialize(context);
    }

  private String saveQueryName(String queryId, String queryName, PageContext context, HttpServletRequest request)
           throws JSPApiException
  {
    // A null or whitespace-only name skips storing and reports "EmptyQueryName". A name like "
    // Report " is stored as "Report".
    if ((queryName!=null)&&(queryName.trim().length()!=0))
    {
      try
      {
        getQueryPropertiesBean(context).setQueryName(queryName.trim());
        getQueryPropertiesBean(context).storeData(context,queryId);
        // The query set is re-initialized after the name is stored. Success forwards with
        // close=true.
        getQuerySetBean(context).initialize(context);
        return "queryName.jsp?close=true";
      }
      catch (JSPApiDataException ex)
      {
        // Errors here set only the message key, not the compound constraint description.
        request.setAttribute("errorMessageKey",ex.getMessageKey());
        return "queryName.jsp";
      }
    }
    request.setAttribute("errorMessageKey","EmptyQueryName");
    return "queryName.jsp";
  }

  /**
   * Stores the error message key and, when an invalid constraint is known,
   * a translated description of it in the request.
   */
  private void reportDataError(JSPApiDataException ex,HttpServletRequest request,PageContext context,String errorSituation)
  {
    request.setAttribute("errorMessageKey",ex.getMessageKey());
    String compoundMsgString=null;
    // Any JSPApiException raised while reading or translating the invalid constraint is swallowed,
    // so the message key set above is still reported.
    try
    {
      String invalidConstraintAttribute = getQueryConstraintsBean(context).
          getInvalidConstraintAttribute();
          String invalidConstraintOperator = getQueryConstraintsBean(context).
              getInvalidConstraintOperator();
              String invalidConstraintValue = getQueryConstraintsBean(context).
                  getInvalidConstraintValue();

                  // All three parts must be non-empty to build the description. For example,
                  // attribute and operator translations "Title" and "contains" with value "abc"
                  // give "Title:contains:abc".
                  if ( (invalidConstraintAttribute!=null)&&
                       (invalidConstraintAttribute.length()>0) &&
                       (invalidConstraintOperator!=null)&&
                       (invalidConstraintOperator.length()>0) &&
                       (invalidConstraintValue!=null)&&
                       (invalidConstraintValue.length()>0)
                      )
                  {
                    compoundMsgString = getLocalizationBean(context).getTranslation("attribute",invalidConstraintAttribute)+":"+
                                        getLocalizationBean(context).getTranslation("operator",invalidConstraintOperator)+":"+
                                        invalidConstraintValue;
                  }

    } catch (JSPApiException ex1) {}
    // The compound attribute is set only when a description was built.
    if ( (compoundMsgString!=null)&&(compoundMsgString.length()>0) )
    request.setAttribute(COMPOUND_MSG_VALUE,compoundMsgString);

  }

}
