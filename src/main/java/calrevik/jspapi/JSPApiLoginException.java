package calrevik.jspapi;

/**
 * Class of exceptions raised by the jspapi API. This kind of exception is used
 * to signal login errors to the end-user.
 * The exception contains :
 * <ul>
 * <li>the ID of the message that is sent to the end-user.
 * <li>the context-specific reason of the error.
 * </ul>
 */
public class JSPApiLoginException
    extends JSPApiException
{

    /**
     * Builds a new <i>JSPApiLoginException</i> only containing the ID of the
     * message that is sent to the end-user. The reason can be :
     * <ul>
     * <li> the error is caused by a problem of configuration in the server configuration file(s).
     * <li> the error is connected to an internal error of JSPApi code.
     * </ul>
     */
    public JSPApiLoginException(String messageKey) {
        // Only the key is passed on, so getReason and getOriginalException return null.
        super(messageKey);
    }


   /**
     * Builds a new <i>JSPApiLoginException</i> containing the ID of the
     * message that is sent to the end-user and the description of the specific reason.<br>
     * The reason is a short description of the error mainly for internal usage.
     */
    public JSPApiLoginException(String messageKey, String reason) {
        // The reason appears in the detail message and is also kept for getReason.
        super(messageKey, reason);
    }


   /**
     * Builds a new <i>JSPApiLoginException</i> containing the ID of the
     * message that is sent to the end-user, a description of the specific reason
     * that raised the error and a protected reference to the original exception.<br>
     * The reason is a short description of the error mainly for internal usage.
     * The exception can be the Java exception that initiates the error in the calling
     * mehtod and will provide extra informations. For instance, a StringIndexOutOfBoundException.
     */
    public JSPApiLoginException(String messageKey, String reason, Exception originalException) {
        // originalException must not be null: the base constructor calls toString on it and makes
        // it the cause.
        super(messageKey, reason, originalException);
    }
}
