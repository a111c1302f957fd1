package calrevik.jspapi.servlet;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.data.DataConstants;
import calrevik.data.Result;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.bean.ProfileEntry;
import calrevik.jspapi.bean.ProfileKeywords;
import calrevik.jspapi.bean.QueryConstraintsBean;
import calrevik.jspapi.bean.QueryProfileBean;
import calrevik.jspapi.bean.QuerySetBean;
import calrevik.jspapi.bean.ResultsBean;
import calrevik.jspapi.bean.ResultsPropertiesBean;
import calrevik.jspapi.util.HtmlUtil;

/**
 * Handles auto-profile processing for selected/unselected hit.
 */
public class ProfileController extends GenericController {

    /**
     * Handles button clicks for dynamic profile, and stores accumulated attributes to
     * the results properties. The opposite of the actions (plus or minus) are removed
     * from the results properties.
     * <br/> Whenever "minus" or "plus" action is selected, the result list is refreshed 
     *      and profile ranking is performed.
     * <br/> When minus is sent, the hit is removed from "+" and added to "-".
     * <br/> When plus sent, the hit is added to "+" and removed from "-".
     * @param request The servlet request.
     * @param response The servlet response.
     * @param pageContext The page context to share data with JSP pages.
     * @return The name of the page to display.
     * @throws JSPApiException Cannot process action.
     */
    @Override
    protected String getForwardPage(
        HttpServletRequest request,
        HttpServletResponse response,
        PageContext pageContext)
        throws JSPApiException {
        String action = request.getParameter(ACTION_PARAMETER);
        String positive = request.getParameter("pos");
        String profileType = request.getParameter("type");
        String selected_seq = request.getParameter("elt");
        String nextPage = null;
        int actionCode = getActionCode(action);
        // An absent "pos" parameter means a negative (minus) entry.
        boolean isPositive = HtmlUtil.isTrue(positive);
        int selected = -1;

        // Profile type defaults to "Text".
        if (profileType == null) {
            profileType = "Text";
        }
        if (null != selected_seq) {
            // Without "elt", selected stays -1.
            selected = Integer.parseInt(selected_seq);
        }
        try {
        	
            // The profile bean is initialized before any action reads or changes it.
            getQueryProfileBean(pageContext).initialize(pageContext);
            switch (actionCode) {
                case UNKNOWN_ACTION:
                    nextPage = MAIN_FRAMESET;
                    break;

                // Each change is stored before the sort is recomputed, since the sort depends on
                // the entry count.
                case REMOVE_ENTRY:
                    removeProfileEntry(pageContext, selected, isPositive);
                    getQueryProfileBean(pageContext).storeData(pageContext);
                    updateResultsSort(request, pageContext);
                    nextPage = "profile.jsp";
                    break;

                case PROFILED_REFINE:
                    String boolConstraint = request.getParameter("constraint");
                    nextPage = runProfileSearch(pageContext, profileType, isPositive, boolConstraint);
                    break;

                case DISPLAY_PROFILE:
                    initializePage(pageContext);
                    nextPage = "profile.jsp";
                    break;

                // The entry of the opposite sign is removed first, so a hit is never in both the
                // plus and the minus lists.
                case ADD_ENTRY:
                    // Remove existing result profile entry
                    removeProfileEntry(pageContext, selected, !isPositive);
                    // Add result profile entry
                    addProfileEntry(pageContext, profileType, isPositive, selected);
                    getQueryProfileBean(pageContext).storeData(pageContext);
                    updateResultsSort(request, pageContext);
                    nextPage = "results.jsp";
                    break;

                case CLEAR_PROFILE:
                    QueryProfileBean profileBean = getQueryProfileBean(pageContext);
                    profileBean.clearProfile();
                    profileBean.storeData(pageContext);
                    updateResultsSort(request, pageContext);
                    nextPage = MAIN_FRAMESET;
                    break;

                default:
                    nextPage = MAIN_FRAMESET;
                    break;  // Should not get here
            }
        } catch (JSPApiDataException je) {
            // The page shown after a data error comes from getDisplayPage for the same action, not
            // from the normal flow.
            request.setAttribute("errorMessageKey", je.getMessageKey());
            nextPage = getDisplayPage(pageContext);
        }
        return nextPage;
    }

    @Override
    protected String getDisplayPage(PageContext pageContext) {
        // This is the page used after a data error. ADD_ENTRY normally goes to results.jsp but
        // goes to the frameset here; CLEAR_PROFILE normally goes to the frameset but goes to
        // profile.jsp here.
        int actionCode = getActionCode(pageContext.getRequest().getParameter(ACTION_PARAMETER));
        String nextPage = null;
        
        switch (actionCode) {
            case UNKNOWN_ACTION:
            case ADD_ENTRY:
            case DISPLAY_PROFILE:
                nextPage = MAIN_FRAMESET;
                break;

            case REMOVE_ENTRY:
            case PROFILED_REFINE:
            case CLEAR_PROFILE:
                nextPage = "profile.jsp";
                break;

            default:
                nextPage = MAIN_FRAMESET;
                break;
        }
        return nextPage;
    }

    /**
     * Changes the sort attribute of the results properties according to the
     * attributes defined for the profile.
     *
     * @param request The servlet request.
     * @param pageContext The current page context.
     * @throws JSPApiException Cannot retrieve query properties.
     */
    private void updateResultsSort(
        HttpServletRequest request,
        PageContext pageContext)
        throws JSPApiException {

        ResultsPropertiesBean propertiesBean = getResultsPropertiesBean(pageContext);
        QueryProfileBean profileBean = getQueryProfileBean(pageContext);
        // Sorting is "byProfile" while the profile holds entries. An empty profile falls back to
        // the score sort.
        String sort = "byProfile";

        if (profileBean.countEntries() == 0) {
            sort = DataConstants.SCORE_ATTRIBUTE_LABEL;
        }
        propertiesBean.setSort(sort);
        // Stored under the query id resolved from the request.
        propertiesBean.storeData(pageContext, resolveQueryId(request, pageContext));
    }

    /**
     * Adds a hit entry to the user profile.
     * The hit entries are stored in a profile bean.
     *
     * @param pageContext The current page context
     * @param profileType The profile bean type
     * @param isPositive Positive or negative attribute
     * @param selected The result's sequence number
     */
    private void addProfileEntry(
        PageContext pageContext,
        String profileType,
        boolean isPositive,
        int selected) throws JSPApiException {
        // Get matching result
        ResultsBean resultBean = getResultsBean(pageContext);
        resultBean.initialize(pageContext);
        Result result = null;

        // A linear scan that stops at the first matching sequence number. With no match, result
        // holds the last result, or null if there are none, hence the recheck below.
        while (resultBean.hasMoreResults()) {
            result = resultBean.nextResult();

            if (result.getSequenceNumber() == selected) {
                break;
            }
        }
        // Add the hit entry to the user profile (a result not found gives no entry, which addEntry refuses)
        QueryProfileBean profileBean = getQueryProfileBean(pageContext);
        profileBean.addEntry(result != null && result.getSequenceNumber() == selected
            ? new ProfileEntry(profileType, isPositive, result) : null);
    }

    /**
     * Removes hit entry from the user profile.
     *
     * @param pageContext The current page context
     * @param selected The sequence number to remove
     * @param isPositive Positive or negative attribute to remove
     */
    private void removeProfileEntry(
        PageContext pageContext, int selected, boolean isPositive)
        throws JSPApiException {
        // Remove the hit entry from the user profile
        QueryProfileBean profileBean = getQueryProfileBean(pageContext);
        Enumeration profile = profileBean.getEntries();

        // Removes every entry with this sign and sequence number, not just the first one.
        while (profile.hasMoreElements()) {
            ProfileEntry entry = (ProfileEntry)profile.nextElement();

            if ((entry.isPositive() == isPositive) &&
                (entry.getResult().getSequenceNumber() == selected)) {
                profileBean.removeEntry(entry);
            }
        }
    }

    /**
     * Triggers a boolean search to refine query with ranking attributes.
     *
     * @param pageContext The current page context
     * @param profileType The profile bean type
     * @param isPositive Plus or minus profile query
     * @param query The boolean constraint to combine with profile terms.
     *              When null, the profile ranking keywords are used instead.
     */
    private String runProfileSearch(
        PageContext pageContext,
        String profileType,
        boolean isPositive,
        String query) throws JSPApiException {

        QueryConstraintsBean queryBean = getQueryConstraintsBean(pageContext);
        // A plus search intersects the query with the profile terms; a minus search excludes them.
        String operation = (isPositive ? " AND " : " ANDNOT ");

        // An explicit constraint is used as given. Otherwise the query is built from the profile's
        // ranking keywords.
        if (query != null) {
            queryBean.refineQuery(query, operation);
        } else {
            // Use the query attribute (found inside the profile Bean) to refine the current one
            final String openquery = "( ";
            final String orOperator = " OR ";
            final String closequery = " )";
            ProfileKeywords keywords = getQueryProfileBean(pageContext).getRankingKeys(profileType, isPositive);
            StringBuffer profileQuery = new StringBuffer();
            String[] attrValues = keywords.getProfileKeywords();

            // Builds an OR group. For example, the keywords java and "web server" give ( java OR
            // "web server" ).
            for (int i = 0; i < attrValues.length; i++) {
                if (profileQuery.length() == 0) {
                    profileQuery.append(openquery);
                } else {
                    profileQuery.append(orOperator);
                }
                appendKeyword(profileQuery, attrValues[i]);
            }

            // With no keywords the query is not refined, but the search below still runs.
            if (profileQuery.length() > 0) {
                profileQuery.append(closequery);
                queryBean.refineQuery(profileQuery.toString(), operation, false);
            }
        }
        // Run query
        getQueryServiceManagerBean(pageContext).initialize(pageContext);
        QuerySetBean querySetBean = getQuerySetBean(pageContext);
        // The constraints are stored under the current query id before searching that same id.
        String queryId = String.valueOf(querySetBean.getQueryId(pageContext));
        queryBean.storeData(pageContext, queryId);
        querySetBean.search(pageContext, queryId);
        updateClusterVisibility(pageContext);

        return MAIN_FRAMESET;
    }

    /**
     * Only a space after the first character triggers quoting: "web server" is quoted, " web" is
     * not. Quotes inside a keyword are passed through as they are.
     */
    private void appendKeyword(StringBuffer profileQuery, String keyword) {
        // Quote keywords containing a space
        if (keyword.indexOf(' ') > 0) {
            profileQuery.append('"').append(keyword).append('"');
        } else {
            profileQuery.append(keyword);
        }
    }
}
