package calrevik.jspapi.bean;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.servlet.jsp.PageContext;

import calrevik.client.AccountSettingManager;
import calrevik.client.BasicClient;
import calrevik.client.ClientException;
import calrevik.client.QuerySetManager;
import calrevik.data.DataException;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiError;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.JSPApiLoginException;
import calrevik.jspapi.JSPApiSynchroException;
import calrevik.rmiapi.ChangePwdException;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.RmiApiException;

/**
 * Base bean for JSPData, it contains accessors for most of useful information.
 */
public abstract class JSPUtil
{
    
    /**
     * the name of the session attribute holding the BasicClient used to perform the
     * remote call to the RMI object.
     */
    public static final String BASIC_CLIENT         = "basicClient";
    
    /**
     * the name of the attribute holding the controller used by the basicClient.
     */
    public static final String APPLICATION_CONTROLLER   = "applicationController";
    
    /**
     * the default exception type, generic type. This type should be<br>
     * only used for testing or when the real error should be displayed.
     */
    protected static final int EXCEPTION_TYPE_GENERAL = 0;
    /**
     * the type exception to generate JSPApiError exception.
     */
    protected static final int EXCEPTION_TYPE_ERROR   = 1;
    /**
     * the default exception type to generate JSPApiInternal exception.
     */
    protected static final int EXCEPTION_TYPE_INTERNAL = 2;
    /**
     * the type exception to generate JSPApiLogin exception.
     */
    protected static final int EXCEPTION_TYPE_LOGIN   = 3;
    /**
     * the type exception to generate JSPDataException exception.
     */
    protected static final int EXCEPTION_TYPE_DATA   = 4;
    /**
     * the type exception to generate JSPApiSynchroException exception.
     */
    protected static final int EXCEPTION_TYPE_SYNCHRO   = 5;

    /**
     * To access to the basic client data.
     * @see calrevik.client.BasicClient
     * @param pageContext    the current pageContext.
     * @return the BasicClient stored in the session, needed to access to all the data of the BasicClient.
     * @throws JSPApiException if pageContext provided is null or if the basicClient has not been stored into the HttpSession.
     */
    protected static BasicClient getBasicClient(PageContext pageContext) throws JSPApiException
    {
        // A null pageContext is reported as an internal error instead of failing with
        // NullPointerException in getAttribute.
        if(pageContext == null)
        {
            throw new JSPApiInternalException("JSPError", " Invalid (null) object 'pagecontext' (i.e. javax.servlet.jsp.PageContext) in the JSP page.");
        }
        else
        {
            // Looked up in session scope only; a client stored under BASIC_CLIENT in another scope
            // is not found.
            BasicClient basicClient    = (BasicClient)pageContext.getAttribute(BASIC_CLIENT,PageContext.SESSION_SCOPE);
            
            if(basicClient == null)
            {
                // There can be a delay between the session expiring and sending the requests
                // Throws an internal exception not to display twice an error to the user
                throw new JSPApiInternalException("JSPError",
                "Invalid (null) object 'BasicClient' (i.e. the controller). It should be stored into the 'session' (i.e. HttpSession).");
            }
            
            return basicClient;
        }
    }
    
    /**
     * Gets the {@link calrevik.client.QuerySetManager}.
     * @param pageContext    the current pageContext.
     * @return the QuerySetManager
     */
    protected static QuerySetManager getQuerySetManager(PageContext pageContext) throws JSPApiException
    {
        // getBasicClient throws first when there is no client, so this check only covers a client
        // whose manager is null.
        QuerySetManager manager = getBasicClient(pageContext).getQuerySetManager();
        if (manager == null)
            throw new JSPApiInternalException("JSPError","Invalid (null) object 'QuerySetManager'. It should be initialized by the controller.");
        return manager;
    }
    
    /**
     * Gets the {@link calrevik.client.AccountSettingManager}.
     * @param pageContext    the current pageContext.
     * @return the AccountSettingManager
     */
    protected static AccountSettingManager getAccountSettingManager(PageContext pageContext)  throws JSPApiException
    {
        AccountSettingManager accountSettingManager = getBasicClient(pageContext).getAccountSettingManager();
        if (accountSettingManager == null)
            throw new JSPApiInternalException("JSPError","Invalid (null) object 'AccountSettingManager'. It should be initialized by the controller.");
        return accountSettingManager;
    }
    
    /**
     * To get the JSPConfig bean.
     * @see JSPConfig
     * @param pageContext    the current pageContext.
     * @return the jspConfig there should never be retuen null value from this method,
     * an exception is thrown instead.
     * @throws JSPApiException if the JSPConfig has not been stored into the application scope.
     */
    protected static JSPConfig getJSPConfig(javax.servlet.jsp.PageContext pageContext) throws JSPApiException
    {
        // Read from application scope, so one JSPConfig is shared by all sessions.
        JSPConfig jspConfig    = (JSPConfig)pageContext.getAttribute(JSPDataConstants.JSPCONFIG,PageContext.APPLICATION_SCOPE);
        
        if(jspConfig == null)
        {
            throw new JSPApiInternalException("JSPError",
                "Invalid (null) object 'JSPConfig'. It should be initialized by SessionBean.");
        }
        
        return jspConfig;
    }
    
    /**
     * To verify that the provided id corresponds to the current query id managed by the query set manager.
     * @see calrevik.client.QuerySetManager#isCurrentQuery(long)
     * @param pageContext    the current pageContext.
     * @param idString    the id to verify, if null, an exception is thrown, this id must be converted to a long first.
     * @return true if the provided id == current query id.
     * @throws JSPApiException if pageContext provided is null or if idString provided cannot be parsed.
     */
    protected static boolean isCurrentQueryId(PageContext pageContext, String idString) throws JSPApiException
    {
        // The manager is fetched before parsing, so a missing client or manager is reported before
        // a bad id.
        QuerySetManager querySetManager = getQuerySetManager(pageContext);
        long id;
        try
        {
            // Long.parseLong also throws NumberFormatException for null, so a null idString ends
            // in the same internal exception.
            id = Long.parseLong(idString);
        }
        catch (NumberFormatException e)
        {
            throw new JSPApiInternalException("InternalError","Failed to parse the id ["+ idString +"] from the JSP to verify that it corresponds to the current client query.",e);
        }
        
        return querySetManager.isCurrentQuery(id);
    }
    
    /**
     * To verify that the provided id corresponds to the current user id managed by the basic client.
     * @see calrevik.client.BasicClient#getUserId()
     * @param pageContext    the current pageContext.
     * @param id    the id to verify.
     * @return true if the provided id == current user id containes in the basicClient.
     * @throws JSPApiException if pageContext provided is null or if the basicClient is missing.
     */
    protected static boolean isCurrentUserId(javax.servlet.jsp.PageContext pageContext, String id) throws JSPApiException
    {
        BasicClient basicClient = getBasicClient(pageContext);
        // Compared with equals on the stored id, so a null id gives false rather than an exception
        // when a user id is set.
        return (basicClient.getUserId().equals(id));
    }
    
    /** Analyze a exception to return a JSPApiException, UNKNOWN ERROR.
     * @see calrevik.jspapi.JSPApiError#JSPApiError(String, String, Throwable)
     * @see JSPApiInternalException
     * @param exception        the internal exception to analyze.
     * @param msg    the original message, could be used by the client to pass
     *                localization parameters.
     * @return JSPApiException describing to error either a JSPApiError or a JSPApiInternalException
     *         .
     */
    protected static JSPApiException analyzeException(Exception exception, String msg)
    {
        // Defaults to an internal exception with the reason "No message" when the caller gives
        // none.
        return analyzeException(exception,msg, "No message", EXCEPTION_TYPE_INTERNAL);
    }
    
    /**
     * Analyze a exception to return a JSPApiException, UNKNOWN ERROR.
     * @see calrevik.jspapi.JSPApiError#JSPApiError(String, String, Throwable)
     * @see JSPApiInternalException
     * @param exception    the internal exception to analyze.
     * @param msg    the original message, could be used by the client to pass
     *                localization parameters.
     * @param exceptionReason    the reason of the exception (not the messageID)
     * @return          JSPApiException describing to error either a JSPApiError or a JSPApiInternalException
     */
    protected static JSPApiException analyzeException(Exception exception, String msg, String exceptionReason)
    {
        // Uses the same default type as the two-argument form.
        return analyzeException(exception,msg, exceptionReason, EXCEPTION_TYPE_INTERNAL);
    }
    
    /**
     * Analyze a exception to return a JSPApiException, UNKNOWN ERROR.
     * @see calrevik.jspapi.JSPApiError#JSPApiError(String, String, Throwable)
     * @see JSPApiInternalException
     * @param exception
     *            the internal exception to analyze.
     * @param messageId
     *            the original message, could be used by the client to pass
     *            localization parameters.
     * @param messageReason
     *            the reason of the exception (not the messageID).
     * @param exceptionType
     *            the type to set the default exception returned,
     *            one of the EXCEPTION_TYPE_* values.
     * @return JSPApiException describing to error either a JSPApiError or a JSPApiInternalException
     */
    protected static JSPApiException analyzeException(Exception exception, String messageId, String messageReason, int exceptionType)
    {
        // An exception that was already converted is returned as is, so nested callers that each
        // analyze the same failure don't wrap it again.
        if(exception instanceof JSPApiException)
        {
            return ((JSPApiException)exception);
        }
        // The message id is always ExpiredSession here, whatever messageId was given; only
        // messageReason is passed on.
        if(exception instanceof RmiApiException)
        {
            return new JSPApiError("ExpiredSession", messageReason, exception);
        }
        // ConnectException errors (connection)
        if(exception instanceof ConnectException)
        {
            return new JSPApiError("ConnectError", messageReason, exception);
        }
        // AccessException and ConnectException extend RemoteException, and both RemoteException
        // and MalformedURLException extend IOException. This test must stay after the
        // ConnectException one and before the IOException group. Otherwise connection failures
        // become CommunicationError, and these errors become ExpiredSession internal errors.
        if(exception instanceof NotBoundException ||
           exception instanceof AccessException ||
           exception instanceof RemoteException ||
           exception instanceof MalformedURLException)
        {
            return new JSPApiError("CommunicationError", messageReason, exception);
        }
        else if (exception instanceof LoginException)
        {
            // The login error code comes from the exception's reason id, not from messageId.
            String errorMessage = getLoginErrorCode((LoginException) exception);
            return new JSPApiLoginException(errorMessage, messageReason, exception);
        }
        else if(exception instanceof ClientException ||
                exception instanceof DataException ||
                exception instanceof IOException)
        {
            // these errors are only displayed as an expired session.
            return new JSPApiInternalException("ExpiredSession", messageReason, exception);
        }
        // special case for the ChangePwdException
        else if (exception instanceof ChangePwdException){
        	// Unlike the other matched classes, ChangePwdException keeps the caller's messageId.
        	return new JSPApiLoginException(messageId, messageReason, exception);
        }
        else
        {
            //Check the parameter for the default exception returned.
            switch(exceptionType)
            {
                // Reached only when no class above matched. exceptionType then picks the wrapper,
                // and an unknown value yields a plain JSPApiException, the same as
                // EXCEPTION_TYPE_GENERAL.
                case EXCEPTION_TYPE_GENERAL:
                    return new JSPApiException(messageId,messageReason, exception);
                case EXCEPTION_TYPE_ERROR:
                    return new JSPApiError(messageId,messageReason, exception);
                case EXCEPTION_TYPE_LOGIN:
                    return new JSPApiLoginException(messageId, messageReason, exception);
                case EXCEPTION_TYPE_DATA:
                    return new JSPApiDataException(messageId, messageReason, exception);
                case EXCEPTION_TYPE_SYNCHRO:
                    return new JSPApiSynchroException(messageId, messageReason, exception);
                case EXCEPTION_TYPE_INTERNAL:
                    return new JSPApiInternalException(messageId,messageReason, exception);
                default:
                    return new JSPApiException(messageId,messageReason, exception);
            }
        }
    }
    
    
   // Maps the reason id of a LoginException to a localized error code.
   private static String getLoginErrorCode(LoginException se){
     
        String errorCode = "InternalError";
    
        // Reason ids 2 and 5 both give LoginInUsed. Id 4 and any id not listed fall back to
        // InternalError, the initial value.
        switch (se.getReasonId()) {
            case 1:
                errorCode = "InvalidLogin";
                break;
            case 2:
                errorCode = "LoginInUsed";
                break;
            case 3:
                errorCode = "LicenseLoginError";
                break;
            case 4:
                errorCode = "InternalError";
                break;
            case 5:
                errorCode = "LoginInUsed";
                break;
            default:
                errorCode = "InternalError";
                break;
        }
        return errorCode;
  }
    

}
