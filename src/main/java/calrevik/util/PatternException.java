package calrevik.util;

/** Thrown when a regular expression can't be compiled.
*/

public class PatternException extends Exception {

	/** @param pattern the pattern in error
		@param message the reason of the error
	*/
	public PatternException(String pattern, String message) {
		super("Invalid pattern [" + pattern + "]: " + message);
	}
}
