package calrevik.jspapi.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiLoginException;
import calrevik.jspapi.bean.LoginBean;

/**
 * Handles change password action.
 */
public class PasswordController extends GenericController {

    /**
     * Old password request parameter.
     */
    public static final String OLD_PASSWORD_PARAM = "oldPassword";
    /**
     * New password request parameter.
     */
    public static final String NEW_PASSWORD_PARAM = "newPassword";
    /**
     * Password confirmation request parameter.
     */
    public static final String CONFIRM_PASSWORD_PARAM = "confirmPassword";

    /**
     * Invokes method to change password action.
     * @param request The servlet request.
     * @param response The servlet response.
     * @param pageContext The page context to share data with JSP pages.
     * @return The name of the next page to be displayed.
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

        // Only CHANGE_PASSWORD is accepted. Any other code, UNKNOWN_ACTION included, throws a data
        // exception with the "UnknownAction" key.
        switch (actionCode) {
            case CHANGE_PASSWORD:
                nextPage = handlePasswordChange(request, pageContext);
                break;

            default:
                // Unknown actions should not get here
                throw new JSPApiDataException("UnknownAction", "Unknown action in [" + request.getParameter(ACTION_PARAMETER) + "] in PasswordController.");
        }

        return nextPage;
    }

    @Override
    protected String getDisplayPage(PageContext pageContext) {
        return BLANK_HEADER_REFRESH;
    }

    /**
     * Handles password change: reads parameters and changes the password on server.
     */
    private String handlePasswordChange(
        HttpServletRequest request,
        PageContext pageContext) throws JSPApiException {
        // Every failure below switches to password.jsp and sets an errorMessageKey. The frameset
        // is kept only when changePassword returns normally.
        String nextPage = MAIN_FRAMESET;
        String oldPassword = request.getParameter(PasswordController.OLD_PASSWORD_PARAM);
        String newPassword = request.getParameter(PasswordController.NEW_PASSWORD_PARAM);
        String passwordConfirmation = request.getParameter(PasswordController.CONFIRM_PASSWORD_PARAM);
        LoginBean loginBean = getLoginBean(pageContext);
        // Checked first: a non-persistent user gets "WriteSharedAccountError" whatever the fields
        // contain.
        boolean iswritable = loginBean.isPersistentUser(pageContext);

        if (iswritable) {

            // All three fields must be present and non-empty; otherwise the key is
            // "EmptyPasswords".
            if ((oldPassword != null) && (oldPassword.length() != 0) &&
                (newPassword != null) && (newPassword.length() != 0) &&
                (passwordConfirmation != null) && (passwordConfirmation.length() != 0)) {

                // A case-sensitive match, checked before any server call, so a mismatch never
                // reaches changePassword.
                if (newPassword.equals(passwordConfirmation)) {

                    try {
                        loginBean.changePassword(oldPassword, newPassword, pageContext);
                    } catch (JSPApiDataException je) {
                        nextPage = "password.jsp";
                        request.setAttribute("errorMessageKey", je.getMessageKey());
                    } catch (JSPApiLoginException ie) {
                        nextPage = "password.jsp";
                        request.setAttribute("errorMessageKey", ie.getMessageKey());
                    }
                } else {
                    nextPage = "password.jsp";
                    request.setAttribute("errorMessageKey", "WrongConfirmPassword");
                }
            } else {
                nextPage = "password.jsp";
                request.setAttribute("errorMessageKey", "EmptyPasswords");
            }
        } else {
            nextPage = "password.jsp";
            request.setAttribute("errorMessageKey", "WriteSharedAccountError");
        }
        return nextPage;
    }
}
