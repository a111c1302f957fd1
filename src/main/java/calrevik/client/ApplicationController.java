package calrevik.client;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import calrevik.data.DomainConfig;
import calrevik.rmiapi.ECIRmiSocketFactories;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.impl.RmiSslSettings;
import calrevik.util.ResourceBundle;

/**
 * The connection of one application with the search server, shared by all
 * its clients: it finds the server in the RMI registry named by the
 * ClientConfig, and keeps the domain hierarchy and the client properties
 * the server serves.
 */
public class ApplicationController
{
	private ClientConfig config;
	private RmiApi api = null;
	private Properties properties = null;
	private long domainsTimeStamp = Long.MIN_VALUE;

	/**
	 * @param config the settings naming the server and the shared account
	 */
	public ApplicationController(ClientConfig config)
	{
		this.config = config;
	}

	/**
	 * @return the settings of the application
	 */
	public ClientConfig getConfig()
	{
		return config;
	}

	/**
	 * Looks the server up in the RMI registry on first use.
	 *
	 * @return the remote interface of the search server
	 * @throws Exception if the registry or the binding cannot be reached
	 */
	public synchronized RmiApi getRmiApi() throws Exception
	{
		if(api == null)
		{
			RmiApi found;
			if(config.isRmiSslEnabled())
			{
				// the SSL sockets of the RMI objects take their keys and trusted certificates from the key store
				System.setProperty(RmiSslSettings.SSL_ENABLED_KEY, "true");
				System.setProperty("javax.net.ssl.keyStore", config.getRmiSslKeyStore());
				System.setProperty("javax.net.ssl.keyStorePassword", config.getRmiSslKeyStorePassword());
				System.setProperty("javax.net.ssl.trustStore", config.getRmiSslKeyStore());
				System.setProperty("javax.net.ssl.trustStorePassword", config.getRmiSslKeyStorePassword());
				found = (RmiApi)LocateRegistry.getRegistry(config.getRmiHost(), config.getRmiPort(),
						ECIRmiSocketFactories.access().getClientFactory()).lookup(config.getAskOnceRmiName());
			}
			else
				found = (RmiApi)Naming.lookup("//" + config.getRmiHost() + ":" + config.getRmiPort()
						+ "/" + config.getAskOnceRmiName());
			properties = found.getClientProperties();
			// the messages of the client library come from the server
			if(!ResourceBundle.isInitialized())
				ResourceBundle.init(found.getResourceManager(ResourceBundle.DEFAULT_LOCALE_OBJ));
			api = found;
		}
		return api;
	}

	/**
	 * @return the client properties served by the server
	 */
	public Properties getProperties() throws Exception
	{
		getRmiApi();
		return properties;
	}

	/**
	 * @return the domain configuration received from the server
	 */
	public synchronized DomainConfig getDomains() throws Exception
	{
		// the hierarchy registers itself as the domain configuration 0 when received
		long stamp = getRmiApi().getDomainsTimeStamp();
		if(stamp != domainsTimeStamp)
		{
			api.getDomainHierarchy();
			domainsTimeStamp = stamp;
		}
		return DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG);
	}
}
