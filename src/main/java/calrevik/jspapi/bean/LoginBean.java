package calrevik.jspapi.bean;

import java.io.Serializable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import calrevik.client.BasicClient;
import calrevik.data.Credential;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiLoginException;
import calrevik.jspapi.util.HtmlUtil;

/**
 * This bean logs the session into the X-Trim server: with the shared default
 * account until the user logs in with a personal account (or a single sign-on
 * credential), and with the shared account again at logout. A login may be
 * remembered by the browser in the authentication cookie.
 */
public class LoginBean implements BeanLifeCycle, Serializable {

    /**
     * Name of the cookie remembering a login: the login name and the
     * authentication cookie of the account, separated by ':'
     */
    public static final String AUTH_COOKIE = "aOId";

    private String loginName = null;

    private String loginPassword = null;

    private boolean forcedLogin = false;

    private boolean rememberedPwd = false;

    private Credential credential = null;


    public String getLoginName() {
        return loginName;
    }


    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }


    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }


    public void setForcedLogin(boolean forcedLogin) {
        this.forcedLogin = forcedLogin;
    }


    public void setRememberedPwd(boolean rememberedPwd) {
        this.rememberedPwd = rememberedPwd;
    }


    public void setCredential(Credential credential) {
        this.credential = credential;
    }


    /**
     * Connects the session with the shared account when no account is
     * connected.
     */
    public void initialize(PageContext context) throws JSPApiException {
        BasicClient client = JSPUtil.getBasicClient(context);
        if (client.getRmiSession() == null) {
            try {
                client.loginShared();
            } catch (Exception e) {
                throw JSPUtil.analyzeException(e, "InternalError",
                        "Failed to log into the shared account.");
            }
        }
        if (client.isSharedAccount()) {
            loginName = client.getUserId();
            context.getSession().setMaxInactiveInterval(
                    JSPUtil.getJSPConfig(context).getSharedAccountTimeout());
        }
    }


    public void clean() {
        loginName = null;
        loginPassword = null;
        forcedLogin = false;
        rememberedPwd = false;
        credential = null;
    }


    /**
     * @return true if the session is logged in with a personal account
     */
    public boolean isPersistentUser(PageContext context) throws JSPApiException {
        return !JSPUtil.getBasicClient(context).isSharedAccount();
    }


    /**
     * Logs in with the login name and password, or with the credential if
     * one is set. A failed login forgets the remembered one.
     */
    public void login(PageContext context) throws JSPApiException {
        BasicClient client = JSPUtil.getBasicClient(context);
        try {
            if (credential != null) {
                client.login(credential, credential.getUserName(), forcedLogin);
            } else {
                client.login(loginName, loginPassword, forcedLogin);
            }
        } catch (Exception e) {
            forgetCookie(context);
            throw JSPUtil.analyzeException(e, "InternalError", "Failed to log in as ["
                    + (credential != null ? credential.getUserName() : loginName) + "].", JSPUtil.EXCEPTION_TYPE_LOGIN);
        } finally {
            loginPassword = null;
        }
        loginName = client.getUserId();
        context.getSession().setMaxInactiveInterval(
                JSPUtil.getJSPConfig(context).getPersistentAccountTimeout());
        if (rememberedPwd && HtmlUtil.isTrue(client.getProperty(JSPDataConstants.ALLOW_AUTH_COOKIE))) {
            try {
                setCookie(context, HtmlUtil.safeEncode(loginName + ":" + client.getAuthCookie()), 365 * 24 * 3600);
            } catch (Exception e) {
                throw JSPUtil.analyzeException(e, "InternalError",
                        "Failed to get the authentication cookie.");
            }
        }
    }


    /**
     * Leaves the personal account for the shared one, and forgets the
     * remembered login.
     */
    public void logoutAndForgetCookie(PageContext context) throws JSPApiException {
        forgetCookie(context);
        if (isPersistentUser(context)) {
            try {
                JSPUtil.getBasicClient(context).loginShared();
            } catch (Exception e) {
                throw JSPUtil.analyzeException(e, "InternalError",
                        "Failed to log into the shared account.");
            }
        }
        initialize(context);
    }


    /**
     * Changes the password of the personal account.
     */
    public void changePassword(String oldPwd, String newPwd, PageContext context)
            throws JSPApiException {
        try {
            if (!JSPUtil.getBasicClient(context).changePassword(oldPwd, newPwd)) {
                throw new JSPApiLoginException("ChangePasswordError",
                        "The old password is wrong.");
            }
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "ChangePasswordError",
                    "Failed to change the password.", JSPUtil.EXCEPTION_TYPE_LOGIN);
        }
    }


    private void forgetCookie(PageContext context) {
        setCookie(context, "", 0);
    }


    private void setCookie(PageContext context, String value, int maxAge) {
        Cookie cookie = new Cookie(AUTH_COOKIE, value);
        cookie.setPath("/");
        cookie.setMaxAge(maxAge);
        ((HttpServletResponse) context.getResponse()).addCookie(cookie);
    }
}
