package calrevik.services;

import java.util.Properties;

import calrevik.services.xelda.XeldaService;

/**
 * Opens the services used by the web application.
 */
public class ServiceFactory
{
	/** The linguistic services: language guessing and translation */
	public static final int LINGUISTIC = 1;

	/**
	 * Opens a service.
	 * @param kind the kind of service, LINGUISTIC
	 * @param config its configuration: <code>calrevik.CLIR.xelda.server</code>,
	 * <code>calrevik.CLIR.xelda.typeConnection</code>, <code>calrevik.CLIR.strategy</code>
	 * @throws ServiceException if the kind is unknown or the service can't be opened
	 */
	public static Service init(int kind, Properties config) throws ServiceException
	{
		if (kind != LINGUISTIC)
			throw new ServiceException("Unknown kind of service: " + kind);
		return new XeldaService(config);
	}
}
