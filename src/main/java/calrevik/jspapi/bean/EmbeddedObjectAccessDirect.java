package calrevik.jspapi.bean;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Simple embedded object access redirection from the middleware server. Use an
 * output stream provided by the HTTP service to directly send what is coming
 * from the back-end side.
 */
public class EmbeddedObjectAccessDirect extends EmbeddedObjectAccess
{
    /**
     * Create an access to the current HTTP output stream
     */
    @Override
    protected void createOutputStream()
    {
        logDebug(1, "createOutputStream");
        try
        {
            // Bytes from the receiver go straight to the client response, with no buffering. On
            // IOException, outputStream keeps its previous value.
            outputStream = response.getOutputStream();
        } catch (java.io.IOException ex)
        {
        }
    }

    /**
     * There is no specific result to return
     */
    @Override
    protected byte[] getResult()
    {
        logDebug(1, "getResult");
        // The content has already been written to the response, so there is nothing to hand back.
        return null;
    }

    @Override
    public void setFileName(String name)
    {
        // The header is set only for a non-empty name, and the name is inserted without quotes.
        if (null != name && name.length() > 0)
            response.setHeader("Content-Disposition", "inline;filename=" + name + "");
    }

    /**
     * Set the HTTP response in relation with the object content description
     */
    @Override
    public void initialize(String contentType, int len)
    {
        logDebug(1, "initialize");
        // A null type leaves the container's default content type in place.
        if (null != contentType)
        {
            response.setContentType(contentType);
        }
        // The declared length must match the bytes later written.
        response.setContentLength(len);
    }

    /**
     * Set an HTTP error
     */
    @Override
    public void setHttpError(Exception ex)
    {
        logDebug(1, "setHttpError");
        // Once the response is committed no status can be sent, and the error is dropped.
        if ((null != response) && (!response.isCommitted()))
        {
            try
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Caught exception:" + ex);
            } catch (IOException ex1)
            {
            }
        }
    }

    private void logDebug(int level, String info)
    {
        if (level <= 0)
            System.out.println("EmbeddedObjectAccessDirect: " + info);
    }

}
