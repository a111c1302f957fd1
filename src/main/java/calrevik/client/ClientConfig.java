package calrevik.client;

/**
 * The settings an application gives the client library to find the search
 * server (RMI registry and binding name) and the shared account.
 */
public interface ClientConfig
{
	/** @return the host of the RMI registry of the search server */
	public String getRmiHost();

	/** @return the port of the RMI registry of the search server */
	public int getRmiPort();

	/** @return true if the RMI connection uses SSL sockets */
	public boolean isRmiSslEnabled();

	/** @return the key store holding the certificates trusted for SSL */
	public String getRmiSslKeyStore();

	/** @return the password of the SSL key store */
	public String getRmiSslKeyStorePassword();

	/** @return the name the search server is bound to in the registry */
	public String getAskOnceRmiName();

	/** @return the name of the shared (default) account */
	public String getDefaultLoginName();

	/** @return the password of the shared (default) account */
	public String getDefaultLoginPwd();

	/** @return the internal name of the domain shown by the web pages */
	public String getJspDomain();
}
