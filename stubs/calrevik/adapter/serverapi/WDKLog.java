/*
 * Stand-in for the back-end adapter kit (WDK) of the search server (calrevik.adapter.serverapi.WDKLog),
 * which is not in this tree: the log the server gives the kit.
 */
package calrevik.adapter.serverapi;

import calrevik.data.Query;

public interface WDKLog {

	void errorMsg(String msg);

	void traceMsg(String msg);

	void stackTraceMsg(Throwable t);

	void wrapperErrorMsg(Query query, String msg, String nick);

	void wrapperTraceMsg(Query query, String msg, String nick);

	void wrapperStackTraceMsg(Query query, String msg, Throwable t);

	void wrapperLoadMsg(String nick, String msg);

	void handleError(Error e);
}
