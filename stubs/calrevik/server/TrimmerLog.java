/*
 * Stand-in for the search server's log (calrevik.server.TrimmerLog), which is not in this tree: the
 * messages go to java.util.logging, logger "calrevik.server".
 */
package calrevik.server;

import java.util.logging.Level;
import java.util.logging.Logger;

import calrevik.data.Query;

public final class TrimmerLog {

	private static final Logger log = Logger.getLogger("calrevik.server");

	private TrimmerLog() {
	}

	public static void errorMsg(String msg) {
		log.severe(msg);
	}

	public static void traceMsg(String msg) {
		log.fine(msg);
	}

	public static void dumpException(Throwable t) {
		log.log(Level.SEVERE, String.valueOf(t), t);
	}

	public static void wrapperErrorMsg(Query query, String msg, String nick) {
		log.severe("[" + nick + "] " + msg);
	}

	public static void wrapperTraceMsg(Query query, String msg, String nick) {
		log.fine("[" + nick + "] " + msg);
	}

	public static void wrapperStackTraceMsg(Query query, String msg, Throwable t) {
		log.log(Level.SEVERE, msg, t);
	}

	public static void wrapperLoadMsg(String nick, String msg) {
		log.info("[" + nick + "] " + msg);
	}
}
