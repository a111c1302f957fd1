package calrevik.jspapi.bean;

import java.io.ByteArrayOutputStream;

/**
 * Simple embedded object access redirection from the front end server. Use an
 * internal buffer to fulfill the request.
 */
public class EmbeddedObjectAccessQV extends EmbeddedObjectAccess
{
    /**
     * Set for non-HTML content or after an error. Once set, getResult returns null, and nothing
     * here resets it.
     */
    private boolean resultSuppressed = false;

    String contentType = null;

    /**
     * We do not have an output stream yet, prepare it ...
     * 
     */
    @Override
    protected void createOutputStream()
    {
        logDebug(1, "EmbeddedObjectAccessQV createOutputStream");
        // The whole object is held in memory until getResult copies it out.
        outputStream = new ByteArrayOutputStream();
    }

    @Override
    protected byte[] getResult()
    {
        logDebug(1, "EmbeddedObjectAccessQV getResult");
        if (false == resultSuppressed)
        {
            // This cast holds because createOutputStream always assigns a ByteArrayOutputStream.
            ByteArrayOutputStream bos = (ByteArrayOutputStream) outputStream;
            byte[] b = bos.toByteArray();
            return b;
        }
        return null;
    }

    /**
     * Implemented method for starting the object writing. Stores the content
     * type and suppresses the result for non HTML content.
     */
    @Override
    public void initialize(String contentType, int embObjectSize)
    {
        logDebug(1, "EmbeddedObjectAccessQV initialize");
        this.contentType = contentType;
        if ((null != contentType))
        {
            // This is a substring test, so "text/html; charset=UTF-8" keeps the result. A null
            // type also keeps it.
            if (contentType.indexOf("text/html") == -1)
            {
                resultSuppressed = true;
            }
        }
    }

    /**
     * Set an HTTP error : only suppresses the result.
     */
    @Override
    public void setHttpError(Exception ex)
    {
        logDebug(1, "EmbeddedObjectAccessQV setHttpError");
        // Only the result is dropped. No HTTP status is set from here.
        resultSuppressed = true;
    }

    @Override
    public void setFileName(String filename)
    {
        // not used
    }

    public String getContentType()
    {
        logDebug(1, "EmbeddedObjectAccessQV setHttpError");
        return contentType;
    }

    private void logDebug(int level, String info)
    {
        if (level <= 0)
            System.out.println("EmbeddedObjectAccessQV: " + info);
    }

}
