package calrevik.jspapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Class of exceptions raised by the JSPApiWrapper. It contains :
 * <ul>
 * <li>The key of the message to send the end-user.
 * <li>A description of the specific reason that raised the error (String) for internal use.
 * </ul>
 */
public class JSPApiException
    extends Exception
{

    /**
     * Every constructor sets messageKey. Reason and originalException stay null when the matching
     * argument is not given.
     */
    protected String reason;
    protected Exception originalException;
    protected String messageKey;

    /**
     * Builds a new <i>JSPApiException</i> only containing the ID of the
     * message that is sent to the end-user. The reason is such case :
     * <ul>
     * <li> the error is caused by a problem of configuration in the server configuration file(s).
     * <li> the error is connected to an internal error of jspapi code.
     * </ul>
     */
    public JSPApiException(String messageKey) {
        // The detail message has two lines, the second naming the key, e.g. " The [InternalError]
        // message has been sent to the end-user."
        super("JSP API raised error." + '\n' + " The [" + messageKey + "] message has been sent to the end-user.");
        this.messageKey = messageKey;
    }

    /**
     * Builds a new <i>JSPApiException</i> containing the ID of the
     * message that is sent to the end-user and the description of the specific reason.<br>
     * The reason is a short description of the error mainly for internal usage.
     */
    public JSPApiException(String messageKey, String reason) {
        super("JSP API raised error with message [" + reason + "]." + '\n' + " The [" + messageKey + "] message has been sent to the end-user.");
        this.messageKey = messageKey;
        this.reason = reason;
    }

    /**
     * Builds a new <i>JSPApiException</i> containing the ID of the
     * message that is sent to the end-user, a description of the specific reason
     * that raised the error and a protected reference to the original exception.<br>
     * The reason is a short description of the error mainly for internal usage.
     * The exception can be the Java exception that initiates the error in the calling
     * mehtod and will provide extra information. For instance, a StringIndexOutOfBoundException.
     */
    public JSPApiException(String messageKey, String reason, Exception originalException) {
       // toString is called on originalException, so passing null throws NullPointerException.
       // Because it is set as the cause, initCause cannot be called again on this exception.
       super("JSP API raised error with message [" + reason + "] due to the Exception [" + originalException.toString() + "]. " + '\n' + " The [" + messageKey + "] message has been sent to the end-user.");
       this.messageKey = messageKey;
       this.reason = reason;
       this.originalException = originalException;

       // Sets the original exception as the cause
       initCause(originalException);
   }

    /**
     * Returns the reason description of the exception. This information in intented
     * for debug mode only and should not be sent to the end-user.
     */
    public String getReason() {
        return reason;
    }

    /**
     * Returns the initial exception at the origin of the crash. This
     * information is usually not present. The user should call the
     * <i>getAdditionalStackTrace()</i> method in order to get the exception trace.
     */
    public Exception getOriginalException() {
        return originalException;
    }

    /**
     * Returns the ID of the error message that can be sent to the web-user.<br>
     * This key must be interpreted by the <i>MessageBundles</i> class
     * to return the correct localized error message. The set of all possible
     * error messages is defined inside the server configuration file.
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Just returns some additional information that can be used for debugging
     * in development mode.<br>
     * More precisely, it sends the stack trace of the original exception that has
     * raised this current <i>jspapi.JSPApiException</i> exception and the current
     * stack trace.
     */
    public String getAdditionalStackTrace() {
      // Both traces are printed into one byte stream, which is copied into the buffer after each
      // trace.
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      PrintStream printStream = new PrintStream(byteStream);
      StringBuffer buffer = new StringBuffer();

      buffer.append("BEGIN of the JSPApiException trace: \n");
      printStackTrace(printStream);
      buffer.append(byteStream.toString());
      // Emptying the stream stops this exception's trace from being appended a second time along
      // with the original one.
      byteStream.reset();

      if (originalException != null) {
          buffer.append("Stack Trace of the original exception is: \n");
          originalException.printStackTrace(printStream);
          buffer.append(byteStream.toString());
      }

      try {
          byteStream.close();
          printStream.close();
      } catch(IOException e) {
          // Nothing can be done
      }

      // The result always begins with the BEGIN line and ends with the END line, even when there
      // is no original exception.
      buffer.append("END of the JSPApiException trace.\n");
      return buffer.toString();
    }
}
