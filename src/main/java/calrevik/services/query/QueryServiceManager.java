package calrevik.services.query;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Coordinates active services and the constraint containers they all share.
 */
abstract public interface QueryServiceManager
{

	/**
	 * Get the proposals of the given service for the terms of the held constraints, as a list of OriginalExpression objects, each holding
	 * the proposals for one expression of the user query.
	 * 
	 * @see OriginalExpression
	 */
	abstract public List getProposals(WrapperBridge bridge, int serviceId, Object[] args)
		throws QueryException;;

	/**
	 * Apply proposals to the constraints and return the resulting constraints.
	 */
	abstract public Iterator getCorrectedConstraints(int serviceId, List proposition)
		throws QueryException;

	/**
	 * Returns the active constraints
	 */
	abstract public Iterator getConstraints(int serviceId);

	/**
	 * Create a constraint container, used to apply the corrections.
	 */
	abstract public void init(Enumeration criteria);

	/**
	 * Activates a service; caches the service in the activated services list.
	 */
	abstract public void activateService(int serviceId, String serviceName, String servicePath)
		throws QueryException;

	/**
	 * Removes the service from the active set. An unknown id is ignored.
	 */
	abstract public void deactivateService(int serviceId);

	/**
	 * Returns the ids of the active services.
	 */
	abstract public Iterator getActiveServiceIds();

	/**
	 * Returns the name of a service.
	 */
	abstract public String getServiceName(int serviceId);

	/**
	 * Tells if a service is interactive.
	 * 
	 * @throws QueryException
	 */
	abstract public boolean isInteraction(int serviceId)
		throws QueryException;

	/**
	 * Tells if a service is active.
	 */
	abstract public boolean isActive(int serviceId);

	/**
	 * to get the container list hold by the QueryServiceManager
	 */
	abstract public List getConstraintContainers();

	/**
	 * get the QueryService object
	 */
	abstract public QueryService getService(int serviceId)
		throws QueryException;

	/**
	 * Reset
	 * 
	 * @throws QueryException
	 */

	abstract public void resetValues()
		throws QueryException;
}
