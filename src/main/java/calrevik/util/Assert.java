package calrevik.util;

/** Checks the consistency conditions of the code.
	A failed check is reported on the error output with the calling
	stack; the caller then goes on with its own fallback.
*/

public final class Assert {

	/** Report the given message if the condition does not hold.
		@param condition the condition expected to be true
		@param message the text reported when the condition is false
	*/
	public static void check(boolean condition, String message) {
		if (!condition) {
			new Throwable("Assertion failed: " + message).printStackTrace();
		}
	}
}
