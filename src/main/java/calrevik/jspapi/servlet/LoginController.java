package calrevik.jspapi.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiLoginException;
import calrevik.jspapi.bean.LoginBean;
import calrevik.jspapi.util.HtmlUtil;

/**
 * Handles default 'login' and 'logout' actions.
 */
public class LoginController extends GenericController {

    /**
     * input parameter for login name value.
     */
    public static final String LOGIN_NAME_PARAM = "loginName";
    /**
     * input parameter for login password value.
     */
    public static final String LOGIN_PASSWORD_PARAM = "loginPassword";
    /**
     * input parameter to enable forced login.
     */
    public static final String FORCED_LOGIN_PARAM = "forcedLogin";
    /**
     * input parameter to enable remember password.
     */
    public static final String REMEMBER_PASSWORD_PARAM = "rememberedPwd";

    /**
     * Handles login page and navigation to entry page.
     * <br/> Initializes <i>sessionBean</i>.
     * @param request The servlet request.
     * @param response The servlet response.
     * @param pageContext The page context to share data with JSP pages.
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

        // VALIDATE_LOGIN performs the login. UNKNOWN_ACTION is handled exactly like LOGOUT, so it
        // also clears the session beans. Any other recognized code returns a null next page.
        switch (actionCode) {
            case VALIDATE_LOGIN:
                nextPage = handleLogin(request, pageContext);
                break;

            case LOGOUT:
            case UNKNOWN_ACTION:
                nextPage = handleLogout(request, pageContext);
                break;

            default:
                // Unknown actions should get here
                break;
        }

        return nextPage;
    }

    @Override
    protected String getDisplayPage(PageContext pageContext) {
        return BLANK_HEADER_REFRESH;
    }

    /**
     * Handles login validation.
     */
    private String handleLogin(
        HttpServletRequest request,
        PageContext pageContext) throws JSPApiException {
        // Stays login.jsp unless every step below completes. A data or login exception keeps the
        // user on the login page with an errorMessageKey request attribute.
        String nextPage = "login.jsp";

        try {
            // The login itself runs inside readLoginForm. The query beans are cleaned only after
            // it returns, so a failed login leaves the previous query state untouched.
            readLoginForm(request, pageContext, getLoginBean(pageContext));
            getQuerySetBean(pageContext).clean();
            getQueryConstraintsBean(pageContext).clean();
            getQueryDomainsBean(pageContext).clean();
            getQueryPropertiesBean(pageContext).clean();
            getLinguisticConfigBean(pageContext).clean();
            initializePage(pageContext);
            nextPage = MAIN_FRAMESET;
        } catch (JSPApiDataException je) {
            request.setAttribute("errorMessageKey", je.getMessageKey());

        } catch (JSPApiLoginException ie) {
            // The "InvalidLogin" key is shown to the user as "WrongLogin". Every other login key
            // is passed through unchanged.
            if (ie.getMessageKey().equals("InvalidLogin")) {
                request.setAttribute("errorMessageKey", "WrongLogin");
            } else {
                request.setAttribute("errorMessageKey", ie.getMessageKey());
            }
        }
        return nextPage;
    }

    /**
     * Processes logout action.
     */
    private String handleLogout(
        HttpServletRequest request,
        PageContext pageContext) throws JSPApiException {
        // Logout always returns the frameset. Exceptions from the clean or initialize calls
        // propagate to the caller.
        String nextPage = MAIN_FRAMESET;

        // Logout on server
        LoginBean loginBean = getLoginBean(pageContext);
        // The login bean is cleared and its cookie forgotten before the session and localization
        // beans are reinitialized, so they start from a logged-out state.
        loginBean.clean();
        loginBean.logoutAndForgetCookie(pageContext);
        getQueryConstraintsBean(pageContext).clean();
        getQueryDomainsBean(pageContext).clean();
        getQueryPropertiesBean(pageContext).clean();
        getQuerySetBean(pageContext).clean();
        getClusterBean(pageContext).clean();
        getQueryProfileBean(pageContext).clean();
        // Re-run after all the query beans are cleaned, although getForwardPage already
        // initialized it for this request.
        getSessionBean(pageContext).initialize(pageContext);
        getLocalizationBean(pageContext).initialize(pageContext, true);
        initializeConfig(pageContext);
        // Just fill data model for queryDomain list before login
        getQueryDomainsBean(pageContext).initialize(pageContext);

        return nextPage;
    }

    /**
     * Reads request parameters for login action and activates login
     * sequence.
     */
    private void readLoginForm(
        HttpServletRequest request,
        PageContext pageContext, LoginBean loginBean)
        throws JSPApiException {

		String forcedLoginParam = null;

        loginBean.setLoginName(request.getParameter(LoginController.LOGIN_NAME_PARAM));
        loginBean.setLoginPassword(request.getParameter(LoginController.LOGIN_PASSWORD_PARAM));

        forcedLoginParam = request.getParameter(LoginController.FORCED_LOGIN_PARAM);

        // An absent or empty forcedLogin parameter means false. Only a non-empty value goes
        // through HtmlUtil.isTrue.
        if (forcedLoginParam != null && forcedLoginParam.length() > 0) {
            loginBean.setForcedLogin(HtmlUtil.isTrue(forcedLoginParam));
        } else {
            loginBean.setForcedLogin(false);
        }

        loginBean.setRememberedPwd(HtmlUtil.isTrue(request.getParameter(LoginController.REMEMBER_PASSWORD_PARAM)));
        // Runs last, once name, password and flags are all set. Its exceptions reach handleLogin.
        loginBean.login(pageContext);
    }
}
