/*
 * Stand-in for the search server's handler of fatal errors (calrevik.server.TrimmerErrors), which is not
 * in this tree: the error is logged through TrimmerLog.
 */
package calrevik.server;

public final class TrimmerErrors {

	private TrimmerErrors() {
	}

	public static void handleError(Error e) {
		TrimmerLog.dumpException(e);
	}
}
