package calrevik.ui;

import java.io.IOException;
import java.net.URL;

import calrevik.client.QueryControlImpl;

/**
 * The user interface the client library reports to: messages, errors,
 * sounds, decisions and the properties of the application.
 */
public interface Calrevik
{
	/**
	 * Signals a result or an event of a source of a query.
	 *
	 * @param icon the icon of the query, or null
	 * @param source internal name of the source
	 */
	public void click(QueryIcon icon, String source);

	/** Shows an error message. */
	public void err(String msg);

	/** Shows a progress message. */
	public void msg(String msg);

	/** @return the base URL of the documents of the application */
	public URL getDocumentBase();

	/** Shows a document in the given target window. */
	public void showDocument(URL url, String target);

	/** @return the value of a property of the application, or null */
	public String getProperty(String key);

	/**
	 * Asks the user a question: 1 keep on trying to reconnect,
	 * 2 force the login into an account in use.
	 *
	 * @return the answer of the user
	 */
	public boolean getUserDecision(int question);

	/** Plays the sound of a query status. */
	public void playSound(int status);

	/** Reports a client error: 1 password, 2 settings, 4 account. */
	public void reportClientError(int error);

	/**
	 * Rebuilds the icon of a restored query.
	 *
	 * @return the icon, or null if it cannot be restored
	 */
	public QueryIcon restoreQueryIcon(byte[] icon, int format, QueryControlImpl query) throws IOException;

	/** Redraws the status of the queries. */
	public void updateStatus();
}
