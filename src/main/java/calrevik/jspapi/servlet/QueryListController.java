package calrevik.jspapi.servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.bean.QuerySetBean;

/**
 * Handles query list navigation. In details:
 * <ul>
 * <li/><i>Move right</i> shifts the query list right.
 * <li/><i>Move left</i> shifts the query list left.
 * <li/><i>New query</i> re-initializes query currently edited. 
 * <li/><i>Delete</i> deletes query currently selected and loads the 
 *     query returned by the deletion, if any.
 * <li/><i>Retrieve</i> retrieves query identified by the given parameter 
 *     `loadId` and updates edited query with retrieved one. 
 * </ul>
 * @see QuerySetBean
 */
public class QueryListController extends GenericController {

    /**
     * Action identifying queries to load.
     */
    public final static String QUERY_ID_ACTION = "loadId";
    /**
     * JSP page to be forwarded to once all Query List display data prepared.
     */
    public final static String QUERY_LIST_NAME = "queryList.jsp";

    /**
     * Handles querylist navigation.
     * @param request Actions and parameters from servlet request.
     * @param response Servlet response.
     * @param pageContext Page context of invoked jsp to share data between API and JSP.
     * @throws JSPApiException Cannot handle request.
     * @return String The JSP page to forward to.
     */
    @Override
    protected String getForwardPage(
        HttpServletRequest request,
        HttpServletResponse response,
        PageContext pageContext) throws JSPApiException {

        QuerySetBean querySetBean = getQuerySetBean(pageContext);
        String action = request.getParameter(ACTION_PARAMETER);
        int actionCode = getActionCode(action);
        String nextURL = null;

        // Shifts return queryList.jsp; all other actions return the frameset. Codes outside this
        // list throw "InternalError".
        switch (actionCode) {
            case NEW_QUERY:
                nextURL = newQuery(pageContext, querySetBean);
                break;

            case DELETE_QUERY:
                nextURL = deleteQuery(pageContext, querySetBean);
                break;

            case SHIFT_RIGHT:
                nextURL = moveQueryListRight(querySetBean);
                break;

            case SHIFT_LEFT:
                nextURL = moveQueryListLeft(querySetBean);
                break;

            case UNKNOWN_ACTION:
                nextURL = MAIN_FRAMESET;
                break;

            case LOAD_QUERY:
                nextURL = loadQuery(pageContext, querySetBean, request);
                break;

            default:
                throw new JSPApiDataException("InternalError", "unknown action value [" + actionCode + "].");
        }

        return nextURL;
    }

    @Override
    protected String getDisplayPage(PageContext pageContext) {
        return MAIN_FRAMESET;
    }

    private String moveQueryListRight(QuerySetBean querySetBean) {
        querySetBean.shiftRight();

        return QUERY_LIST_NAME;
    }

    private String moveQueryListLeft(QuerySetBean querySetBean) {
        querySetBean.shiftLeft();

        return QUERY_LIST_NAME;
    }

    private String newQuery(
        PageContext pageContext,
        QuerySetBean querySetBean) throws JSPApiException {        
        // The locale's English display name, for example "French (France)" for Locale.FRANCE,
        // whatever the user's language.
        String localeObject = getLocalizationBean(pageContext).getLocaleObject().getDisplayName(Locale.ENGLISH);

        querySetBean.newQuery(pageContext, localeObject);
        // Beans are reinitialized after every change of the current query so they reflect the
        // query now in effect.
        initializeBeans(pageContext, false);

        return MAIN_FRAMESET;
    }

    private String deleteQuery(
        PageContext pageContext,
        QuerySetBean querySetBean) throws JSPApiException {
        // The return value is the id of the query to show next. Zero means none, so nothing is
        // loaded, but the beans are still reinitialized.
        long newId = querySetBean.delete(pageContext, String.valueOf(querySetBean.getQueryId(pageContext)));

        if (newId != 0L) {
            querySetBean.load(pageContext, String.valueOf(newId));
        }
        initializeBeans(pageContext, false);

        return MAIN_FRAMESET;
    }

    private String loadQuery(
        PageContext pageContext,
        QuerySetBean querySetBean,
        HttpServletRequest request) throws JSPApiException {
        String loadId = request.getParameter(QUERY_ID_ACTION);
        // Record previously filled in user-interface
        getQueryServiceManagerBean(pageContext).storeQueryService(pageContext);
        // Runs after storeQueryService, which records the current form before load switches
        // queries.
        querySetBean.load(pageContext, loadId);
        initializeBeans(pageContext, false);

        return MAIN_FRAMESET;
    }
}
