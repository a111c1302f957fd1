package calrevik.util;

/** Thrown when a configuration file or property can't be found or read.
*/

public class ConfigException extends Exception {

	public ConfigException(String msg) {
		super(msg);
	}

	/** @param msg the error message
		@param property the property or file in error
	*/
	public ConfigException(String msg, String property) {
		super(msg + " [" + property + "]");
	}

	/** @param msg the error message
		@param property the property or file in error
		@param cause the exception that caused the error
	*/
	public ConfigException(String msg, String property, Throwable cause) {
		this(msg, property);
		initCause(cause);
	}
}
