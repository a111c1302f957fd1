package calrevik.services;

import java.util.Properties;

/**
 * A service of the linguistic server, opened by the ServiceFactory.
 * The parameters of a request name the service to run
 * (<code>calrevik.CLIR.service</code>) and carry its input.
 */
public interface Service
{
	/**
	 * Runs a request on the service.
	 * @param params the request: the service name and its parameters
	 * @return the answer of the service, a String
	 * @throws ServiceException if the service fails
	 */
	public Object execute(Properties params) throws ServiceException;
}
