package calrevik.jspapi.bean;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import calrevik.client.ApplicationController;
import calrevik.client.BasicClient;
import calrevik.data.DataFactory;
import calrevik.data.EmbeddedObjectReference;
import calrevik.jspapi.util.HtmlUtil;
import calrevik.rmiapi.InvalidRmiSessionException;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiSession;
import calrevik.util.codec.Base64Decoder;
import calrevik.util.codec.Base64FormatException;

/**
 * This bean is used to retrieve embedded contents using a simple RMI producer.
 * 
 * It uses an RmiEmbeddedObjectReceiverImpl as a receiver to retrieve the
 * content from the FS2 backend. This receiver writes to the output stream
 * created by the subclass. This can be used either to query the back-end
 * processsor or to query the front-end processor.
 */
public abstract class EmbeddedObjectAccess
{
    /** used for exporting the object */
    protected OutputStream outputStream = null;

    /** temporary store the request handled */
    protected HttpServletRequest request = null;

    /** temporary store the response to send */
    protected HttpServletResponse response = null;

    protected abstract void createOutputStream();

    protected abstract byte[] getResult();

    public abstract void initialize(String type, int size);

    public abstract void setHttpError(Exception ex);

    public abstract void setFileName(String filename);

    /**
     * Main call get the embeded content from the FS2 server
     * 
     * @param context servlet context to work with
     * @param filenameFrag URL fragment referencing the embedded object
     * @param request the current http request handled
     * @param response the response to be written to
     * @throws ServletException content hasn't managed to be retrieved or
     *             response can't be sent correctly
     */
    public byte[] getEmbededDoc(ServletContext context, String filenameFrag, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {

        // Only level 0 or below reaches the console, so calls at levels 1 and 2 print nothing.
        logDebug(1, "getEmbededDoc(urlFragment: " + filenameFrag + ")");
        // get input parameters :
        String urlFragment = filenameFrag;
        RmiEmbeddedObjectReceiverImpl embObject = null;
        this.request = request;
        this.response = response;
        try
        {
            // Passing false only looks up an existing session, so a request without one never gets
            // a session as a side effect.
            HttpSession httpSession = request.getSession(/* not create */false);
            if (null == httpSession)
            {
                // no session yet: create one and ask for authentication
                httpSession = request.getSession(/* create */true);
                // The session is created before the 401 challenge, so the retried request that
                // carries credentials finds a session and moves on to the credential check.
                sendUnauthorized(context, response);
                return null;
            }
            // if there is a current session then
            // retrieve objects managed by the session middleware
            RmiSession rmiSession = null;
            String loginName = null;
            String loginPassword = null;
            // An RMI session held by the "basicClient" session attribute takes precedence. Header
            // credentials are read only when there is none.
            rmiSession = getRmiSession(httpSession);
            if (null == rmiSession)
            {
                if ((null == loginName) || (null == loginPassword))
                {
                    loginName = getLoginName(request);
                    loginPassword = getLoginPassword(request);
                }
                // Both name and password must be present. Without a colon in the decoded header,
                // both come back null and the client is challenged again.
                if ((null == loginName) || (null == loginPassword))
                {
                    sendUnauthorized(context, response);
                    return null;
                }
            }
            // get the necessary JSP info
            RmiApi api = null;
            try
            {
                // Failing to reach the RMI API gives a 500 rather than a 401, because credentials
                // are not the cause.
                api = getRmiApi(context);
            } catch (Exception e)
            {
                handleException(e, context, response);
                return null;
            }
            // get the specific object link system
            EmbeddedObjectReference docRef = DataFactory.unpackageEmbeddedRefFromUrl(urlFragment);
            // get the type
            String filename = null;
            // The file name is the text after the last '/'. For "x/y/report.pdf" it is
            // "report.pdf". Without a slash it stays null and the type stays "text/plain".
            int idx = urlFragment.lastIndexOf('/');
            if (idx >= 0)
            {
                filename = urlFragment.substring(idx + 1);
            }

            String contentType = "text/plain";
            if (null != filename && filename.length() > 0)
            {
                filename = HtmlUtil.safeDecode(filename);
                // getMimeType returns null for an unknown extension, so contentType may be null
                // from here on.
                contentType = context.getMimeType(filename);
            }

            // This must run before the receiver is built, because the receiver is handed the
            // outputStream field this call assigns.
            createOutputStream();

            // response to reply to :
            // preparing a receiver object (callback)
            embObject = new RmiEmbeddedObjectReceiverImpl(this, contentType, filename, outputStream);

            // The monitor on this is needed to call wait(). wait() releases it while blocking, so
            // other code holding this bean can enter synchronized blocks on it.
            synchronized (this)
            {
                try
                {
                    // now process the request
                    if (null != rmiSession)
                    {
                        try
                        {
                            logDebug(2, "api.getEmbeddedObject(ref, rcvr, rmiSession)");
                            api.getEmbeddedObject(docRef, embObject, rmiSession);
                        } catch (InvalidRmiSessionException e)
                        {
                            // The stale RMI session is released before challenging, so it is not
                            // offered again with the next request.
                            context.log("Invalid RMI Session when getting embedded object", e);
                            releaseRmiSession(httpSession);
                            sendUnauthorized(context, response);
                            return null;
                        }
                    } else
                    {
                        // no RMI session found so
                        // use the basic authentication credentials
                        try
                        {
                            logDebug(2, "api.getEmbeddedObject(ref, rcvr, userName, userPassword)");
                            api.getEmbeddedObject(docRef, embObject, loginName, loginPassword);
                        } catch (LoginException e)
                        {
                            context.log("Login exception when getting embedded object", e);
                            sendUnauthorized(context, response);
                            return null;
                        }
                    }
                } catch (Exception ex)
                {
                    // Other failures are handed to the receiver, and the method still goes on to
                    // wait.
                    embObject.handleException(ex);
                } // catch exc

                // maximum of 5 minutes to write to the output stream
                long end = System.currentTimeMillis() + 5l * 60l * 1000l;
                // The deadline is 5 * 60 * 1000 = 300000 ms from now, the same span given to
                // wait().
                try
                {
                    wait(/* 5 min */5l * 60l * 1000l);
                    // wait() returns the same way on notify and on timeout, so the clock decides.
                    // Returning at or past the deadline counts as a time-out.
                    if (System.currentTimeMillis() >= end)
                        throw new InterruptedException("time-out");
                } catch (InterruptedException ex)
                {
                    // A time-out reports a 500, but only if the response is not yet committed.
                    handleException(new Exception("Embedded object request not processed by server: time-out. Discarding it"), context,
                            response);
                    return null;
                }
            }
        } catch (Exception ex)
        {
            /* box in and re-launch */
            ServletException se;
            // Any other failure, including a RuntimeException, leaves the method as a
            // ServletException.
            se = new ServletException("Unable to process embedded object request", ex);
            throw se;
        } finally
        {
            // This runs on every exit once the receiver exists, including the early returns above.
            if (embObject != null) // shield from failure at embObject
                embObject.cleanUp();
        }
        // EmbeddedObjectAccessDirect returns null here. EmbeddedObjectAccessQV returns the
        // buffered bytes, or null when suppressed.
        return getResult();
    } // end of getEmbededDoc()

    /**
     * looks for the RmiApi.
     * 
     * @param context JSP context to look for info
     * @return the RmiApi object
     * @throws Exception when failing to get the RmiApi
     */
    private RmiApi getRmiApi(ServletContext context) throws Exception
    {
        // The configuration is re-read from the context init parameters on every call.
        JSPConfig constants = new JSPConfig();
        constants.initialize(context);
        // The controller is cached as a servlet context attribute, so later requests reuse the
        // instance created here.
        ApplicationController appCtrl = (ApplicationController) context.getAttribute("applicationController");
        if (null == appCtrl)
        {
            appCtrl = new ApplicationController(new ClientSettings(context, constants));
            context.setAttribute("applicationController", appCtrl);
        }
        return appCtrl.getRmiApi();
    }

    /**
     * Simple private implementation for getting the RMI session of the
     * basic client stored in the HTTP session.
     * 
     * @param httpSession
     */
    private RmiSession getRmiSession(HttpSession httpSession)
    {
        BasicClient bc = (BasicClient) httpSession.getAttribute("basicClient");
        if (null == bc)
            return null;
        return bc.getRmiSession();
    }

    /**
     * Simple private implementation for releasing the RMI session of the
     * basic client stored in the HTTP session.
     * 
     * @param httpSession
     */
    private void releaseRmiSession(HttpSession httpSession)
    {
        BasicClient bc = (BasicClient) httpSession.getAttribute("basicClient");
        if (null != bc)
            bc.releaseRmiSession();
    }

    /**
     * Make a careful analysis of the HTTP header authentication.
     * 
     * @return login name or null
     */
    private String getLoginName(HttpServletRequest request)
    {
        String credentials = getBasicAuthCredentials(request);
        if (null == credentials)
            return null;// on error or no login
        // The split is at the first colon, so a password may contain colons. "bob:a:b" gives name
        // "bob".
        int idx = credentials.indexOf(":");
        if (idx >= 0)
        {
            return credentials.substring(0, idx);
        }
        return null;
    }

    /**
     * Make a careful analysis of the HTTP header authentication.
     * 
     * @return login password or null
     */
    private String getLoginPassword(HttpServletRequest request)
    {
        String credentials = getBasicAuthCredentials(request);

        if (null == credentials)
            return null;// on error or no login
        int idx = credentials.indexOf(":");
        if (idx >= 0)
        {
            // "bob:a:b" gives password "a:b". "bob:" gives an empty password, which is not null
            // and so passes the presence check.
            return credentials.substring(idx + 1, credentials.length());
        }
        return null;
    }

    /**
     * private method to get the Basic authentication from the request
     */
    private String getBasicAuthCredentials(HttpServletRequest request)
    {
        String auth = request.getHeader("Authorization");
        if (null != auth)
        {
            // The header is expected as "<scheme> <token>". The scheme token is skipped without
            // being checked.
            StringTokenizer st = new StringTokenizer(auth, " ", false);
            if (st.countTokens() >= 2)
            {
                st.nextToken(); // should contain "Basic"
                String password = st.nextToken();
                Base64Decoder b64 = new Base64Decoder(password);
                String ret = null;
                try
                {
                    ret = b64.processString();
                } catch (Base64FormatException ex)
                {/* not deciphered */
                    // A token that is not valid Base64 is treated like a missing header.
                    return null;
                }
                return ret;
            }
        }
        return null;
    }

    private void sendUnauthorized(ServletContext context, HttpServletResponse response)
    {
        // The challenge header makes browsers prompt for a login and resend with Basic
        // credentials.
        response.setHeader("WWW-Authenticate", "Basic realm=embeddedObject");
        try
        {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized access: please use a valid FS2 login/password");
        } catch (IOException ex)
        {
            handleException(ex, context, response);
        }
    }

    protected void handleException(Exception ex, ServletContext context, HttpServletResponse response)
    {
        // sendError cannot be used on a committed response, so once content has been flushed the
        // error is only dropped.
        if ((null != response) && (!response.isCommitted()))
        {
            try
            {
                context.log("Error while accesing embedded content", ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Caught exception:" + ex);
            } catch (IOException ex1)
            {
                context.log("Error while trying to send error back to the client", ex1);
            }
        }
    }

    private void logDebug(int level, String info)
    {
        if (level <= 0)
            System.out.println("EmbeddedObjectAccess: " + info);
    }
} // end of the bean
