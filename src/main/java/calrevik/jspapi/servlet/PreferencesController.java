package calrevik.jspapi.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.bean.ConfigBean;
import calrevik.jspapi.bean.LinguisticConfigBean;
import calrevik.jspapi.util.HtmlUtil;

/**
 * Saves user preference settings.
 * <br/> See parameters constants for details on valid parameters.
 * @see ConfigBean
 */
public class PreferencesController extends GenericController {

    //
    // Servlet inputs
    //
    /**
     * Screen resolution request parameter.
     */
    public static final String SCREEN_RESOLUTION_PARAM = "screenSize";
    /**
     * Text size preference parameter.
     */
    public static final String TEXT_SIZE_PARAM = "textSize";
    /**
     * Results per page preference parameter.
     */
    public static final String RESULTS_PAGE_PARAM = "page";
    /**
     * Results per page preference parameter value .
     */
    public static final String NB_RESULTS_PAGE_PARAM = "resPage";
    /**
     * Descriptor length preference parameter.
     */
    public static final String BODY_SIZE_PARAM = "body";
    /**
     * Tooltip length preference parameter.
     */
    public static final String TOOLTIP_SIZE_PARAM = "tooltip";
    /**
     * Favorite query service preference parameter.
     */
    public static final String FAVORITE_SERVICE_PARAM = "favoriteServ";
    /**
     * Query service language preference parameter.
     */
    public static final String LANGUAGES_SERVICE_PARAM = "serviceLanguages";
    /**
     * Query service selection mode preference parameter.
     */
    public static final String SERVICE_DISPLAY_PARAM = "serviceDisplayed";
    /**
     * Cluster visibility preference parameter.
     */
    public static final String CLUSTER_DISPLAY_PARAM = "clustersDisplayed";
    /**
     * Cluster range preference parameter.
     */
    public static final String CLUSTER_RANGE_PARAM = "clusterRange";

    /**
     * Web assistant use preference parameter.
     */
    public static final String WA_USED_PARAM = "webAssistantUsed";
    /**
     * Web assistant target language preference parameter.
     */
    public static final String WA_TARGET_LANGUAGE_PARAM = "targetLanguage";
    /**
     * Web assistant specific target language preference parameter.
     */
    public static final String WA_TARGET_SPECIFIC_LANGUAGE_PARAM = "specificTargetLanguage";
    /**
     * Web assistant specific target language keyword.
     */
    public static final String WA_SPECIFIC_LANGUAGE = "specific";
    /**
     * Web assistant lexeme color preference parameter.
     */
    public static final String WA_LEXEME_COLOR_PARAM = "lexemeColor";
    /**
     * Web assistant idiom color preference parameter.
     */
    public static final String WA_IDIOM_COLOR_PARAM = "idiomColor";
    /**
     * Web assistant activation mouse button preference parameter.
     */
    public static final String WA_MOUSE_BUTTON_PARAM = "mouseButton";
    /**
     * Web assistant activation key modifier preference parameter.
     */
    public static final String WA_KEY_MODIFIER_PARAM = "keyModifier";

    /**
     * Handles the save preferences action.
     * <br> Unknown actions redirect to the entry point.
     * @param request The servlet request.
     * @param response The servlet response.
     * @param pageContext The page context to share data with JSP pages.
     * @return The name of the next page to display.
     * @throws JSPApiException Cannot process action.
     */
    @Override
    protected String getForwardPage(
        HttpServletRequest request,
        HttpServletResponse response,
        PageContext pageContext) throws JSPApiException {

        // Initialize session bean
        getSessionBean(pageContext).initialize(pageContext);
        // Default actions
        String action = request.getParameter(ACTION_PARAMETER);
        int actionCode = getActionCode(action);
        String nextPage = null;

        // SET_PREFERENCES and UNKNOWN_ACTION both save the form. Other recognized codes are logged
        // and return the frameset without saving anything.
        switch (actionCode) {
            case SET_PREFERENCES:
            case UNKNOWN_ACTION:
                nextPage = savePreferences(request, pageContext);
                break;

            default:
                logMessage(1, "Unknown action: redirect to entry point...");
                // Unknown actions redirect to entry point ...
                nextPage = MAIN_FRAMESET;
                break;
        }
        return nextPage;
    }

    @Override
    protected String getDisplayPage(PageContext pageContext) {
        return BLANK_HEADER_REFRESH;
    }

    /**
     * On save processes the user preferences parameters and stores them via
     * the appropriate beans' methods
     *
     * @param pageContext The current page context
     */
    private String savePreferences(
        HttpServletRequest request,
        PageContext pageContext) throws JSPApiException {
        ConfigBean configBean = getConfigBean(pageContext);
        LinguisticConfigBean linguisticBean = getLinguisticConfigBean(pageContext);
        // Only data exceptions return to preferences.jsp with an errorMessageKey. Other
        // JSPApiExceptions propagate.
        String nextPage = MAIN_FRAMESET;

        try {
            // Both beans are initialized before request values are applied to them.
            configBean.initialize(pageContext);
            linguisticBean.initialize(pageContext);
            // Config options are saved first. A data exception there skips the linguistic options
            // entirely.
            saveConfigOptions(request, pageContext, configBean);
            saveLinguisticOptions(request, pageContext, linguisticBean);
        } catch (JSPApiDataException je) {
            request.setAttribute("errorMessageKey", je.getMessageKey());
            nextPage = "preferences.jsp";

        }
        return nextPage;
    }

    /**
     * Saves configuration screen options.
     * @param request Servlet request.
     * @param pageContext The current page context.
     * @param configBean Configuration options bean.
     * @throws JSPApiException Properties cannot be retrieved.
     */
    private void saveConfigOptions(
        HttpServletRequest request,
        PageContext pageContext, ConfigBean configBean)
        throws JSPApiException {

        // Store new values for cluster options
        if (configBean.isClusteringSupported(pageContext)) {
            // An unchecked or absent checkbox posts nothing, which reads as false and hides the
            // clusters.
            boolean clustersDisplayed = HtmlUtil.isTrue(request.getParameter(PreferencesController.CLUSTER_DISPLAY_PARAM));
            // True when visibility toggles in either direction.
            boolean updateHitlist = clustersDisplayed != configBean.areClustersDisplayed();
            // True only when clusters go from displayed to hidden.
            boolean clusterSelectionReset = configBean.areClustersDisplayed() && updateHitlist;

            if (clusterSelectionReset) {
                // Deselect clusters for re-order
                getClusterBean(pageContext).unselect(pageContext);
            }
            configBean.setClustersDisplayed(clustersDisplayed);
            // Handle cluster range
            String clusterRange = request.getParameter(PreferencesController.CLUSTER_RANGE_PARAM);

            // storeClusterConfig runs only when a range is posted. Without a range, neither the
            // range nor the stored cluster config changes.
            if (clusterRange != null) {
                int range = 0;

                try {
                    range = Integer.parseInt(clusterRange);

                    // An unchanged range neither unselects clusters nor forces a refresh.
                    boolean clusterRangeUpdate = (range != configBean.getClusterRange());

                    if (clusterRangeUpdate) {
                        // A range change refreshes the hitlist only when clusters are displayed
                        updateHitlist = updateHitlist || clustersDisplayed;
                        configBean.setClusterRange(range);
                        getClusterBean(pageContext).unselect(pageContext);
                    }
                } catch (NumberFormatException nfe) {
                    // A non-integer range surfaces as a data exception, so the user returns to
                    // preferences.jsp with the "InternalError" key.
                    throw new JSPApiDataException("InternalError", "The cluster range post to PreferencesController is not an integer. The [InternalError] message was sent to the end user.");
                }
                configBean.storeClusterConfig(pageContext);
            }
            // Regenerate selected and rebuild clusters (on ON/OFF change or cluster re-order)
            if (updateHitlist) {
                // Runs after both visibility and range are applied, so a single refresh covers
                // both changes.
                updateClusterVisibility(pageContext);
            }
        }

        // Store new values for favorite query services options       
        String favQS = null;

        favQS = request.getParameter(
            PreferencesController.FAVORITE_SERVICE_PARAM);

        if (favQS != null) {
            configBean.setFavoriteQueryService(Integer.parseInt(favQS));
        }

        String queryServiceLanguages = null;
        queryServiceLanguages = request.getParameter(PreferencesController.LANGUAGES_SERVICE_PARAM);

        if (queryServiceLanguages != null) {
            configBean.setLanguageQueryService(queryServiceLanguages);
        }

        // Unlike the two service fields above, this flag is always overwritten; an absent
        // parameter means false.
        configBean.setQueryServiceDisplayed(HtmlUtil.isTrue(request.getParameter(PreferencesController.SERVICE_DISPLAY_PARAM)));

        // Stores query service options
        configBean.storeQueryServiceConfig(pageContext);

        // Store new values for other options
        String size = request.getParameter(PreferencesController.SCREEN_RESOLUTION_PARAM);

        // Screen and text size keep their current values unless posted.
        if (size != null) {
            configBean.setScreenSize(size);
        }

        size = request.getParameter(PreferencesController.TEXT_SIZE_PARAM);

        if (size != null) {
            configBean.setTextSize(size);
        }

        String displayResultPerPage = request.getParameter(PreferencesController.RESULTS_PAGE_PARAM);
        // Results per page is "0" unless the "page" flag is true. Then the resPage value is passed
        // as is, null included.
        String nbResultsPage = String.valueOf(0);

        if (HtmlUtil.isTrue(displayResultPerPage)) {
            nbResultsPage = request.getParameter(PreferencesController.NB_RESULTS_PAGE_PARAM);
        }
        configBean.setNbResultsPage(nbResultsPage);

        size = request.getParameter(PreferencesController.BODY_SIZE_PARAM);
        // Body and tooltip lengths are set even when absent, in which case null is passed.
        configBean.setBodyLength(size);

        size = request.getParameter(PreferencesController.TOOLTIP_SIZE_PARAM);
        configBean.setTooltipLength(size);

        // Stores screen options
        configBean.storeScreenOptions(pageContext);
    }

    /**
     * Saves linguistic screen options.
     * @param request Servlet request.
     * @param pageContext The current page context.
     * @param configBean Configuration options bean.
     * @throws JSPApiException Properties cannot be retrieved.
     */
    private void saveLinguisticOptions(
        HttpServletRequest request,
        PageContext pageContext, LinguisticConfigBean configBean)
        throws JSPApiException {

        // Store new values for Web assistant options       
        configBean.setWebAssistantUsed(HtmlUtil.isTrue(request.getParameter(PreferencesController.WA_USED_PARAM)));

        // Assistant fields are read only while it is enabled. When disabled they are left as they
        // were, but the linguistic config is still stored.
        if (configBean.isWebAssistantUsed()) {
            String targetLanguage = request.getParameter(PreferencesController.WA_TARGET_LANGUAGE_PARAM);

            // The keyword "specific", ignoring surrounding blanks, selects the free-text specific
            // language parameter instead.
            if (PreferencesController.WA_SPECIFIC_LANGUAGE.equals(targetLanguage.trim())) {
                targetLanguage = request.getParameter(PreferencesController.WA_TARGET_SPECIFIC_LANGUAGE_PARAM);
            }
            configBean.setTargetLanguage(targetLanguage);
            configBean.setLexemeColor(request.getParameter(PreferencesController.WA_LEXEME_COLOR_PARAM));
            configBean.setIdiomColor(request.getParameter(PreferencesController.WA_IDIOM_COLOR_PARAM));
            configBean.setMouseButton(request.getParameter(PreferencesController.WA_MOUSE_BUTTON_PARAM));
            configBean.setKeyModifier(request.getParameter(PreferencesController.WA_KEY_MODIFIER_PARAM));
        }
        // Stores linguistic options
        configBean.storeLinguisticConfig(pageContext);
    }

    /**
     * Log in debug mode if active.
     * @param logLevel Desired level of logging.
     * @param message Message to be logged.
     */
    private void logMessage(int logLevel, String message) {
        // Levels 3 and below are printed to standard output; this controller only logs at level 1.
        if (logLevel <= 3) {
            System.out.println("PreferencesController: " + message);
        }
    }
}
