/*
 * Keeps one ConstraintContainer per criterion of the current query, and a table of active query
 * services keyed by integer id. init fills the containers; getProposals hands all of them to the
 * chosen service, which records each term in them; getCorrectedConstraints has that service apply
 * the accepted proposals and then returns every container's constraint; resetValues puts each
 * container back to its original constraint. Services are created from a class name in
 * activateService and must be active before any per-service call, because getService throws for an
 * unknown id.
 */
package calrevik.services.query;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import calrevik.data.Constraint;
import calrevik.data.DataException;

public class QueryServiceManagerImpl implements QueryServiceManager
{

	protected static final boolean DEBUG = false;

	/**
	 * One container per criterion, in the order init received them; the services change these
	 * containers in place.
	 */
	private List containers;

	/**
	 * Maps Integer service ids to active QueryService instances.
	 */
	private Hashtable services;

	/**
	 * constructor
	 */
	public QueryServiceManagerImpl()
	{
		containers = new ArrayList(5);
		services = new Hashtable();

	}

	public List getProposals(WrapperBridge callerBridge, int serviceId, Object args[])
		throws QueryException
	{
		trace(2, "BEGIN QueryServiceManagerImpl.getProposal");
		QueryService service = getService(serviceId);

		List result = null;
		try
		{

			result = service.getProposals(callerBridge, containers, args);

		}
		catch (Exception e)
		{
			// Any failure from the service, a QueryException included, is rewrapped here, so only
			// its message is kept.
			throw new QueryException("QueryServiceManagerImpl.getProposals :" + e.getMessage());
		}

		trace(1, "getProposals() = " + result);
		trace(2, "END QueryServiceManagerImpl.getProposal");
		return result;
	}



	/**
	 * Apply proposals to the constraints and return the resulting constraints.
	 */
	public Iterator getCorrectedConstraints(int serviceId, List proposals)
		throws QueryException
	{
		trace(2, "BEGIN QueryServiceManagerImpl.getCorrectedConstraint interaction");
		QueryService service = getService(serviceId);

		trace(1, "getCorrectedConstraints(): applying " + proposals);
		try
		{
			service.modifyConstraints(proposals);
		}
		catch (DataException e)
		{
			throw new QueryException("getCorrectedConstraint: " + e.getMessage());
		}

		trace(2, "QueryServiceManagerImpl.getCorrectedConstraint interaction");
		// Returns the constraints of all containers, changed or not; getConstraints does not use
		// serviceId.
		return getConstraints(serviceId);

	}

	public Iterator getConstraints(int serviceId)
	{
		trace(2, "BEGIN QueryServiceManagerImpl.getCorrectedConstraint no interaction");
		Constraint cnstr;
		ArrayList modifiedCriteria = new ArrayList();
		ConstraintContainer container;

		// Collects each container's current constraint, so updated and untouched criteria come
		// back together in init order.
		for (Iterator it = containers.iterator(); it.hasNext();)
		{
			container = (ConstraintContainer) it.next();
			cnstr = container.getConstraint();
			trace(1, "getCorrectedConstraint(): adding constraint " + cnstr);
			modifiedCriteria.add(cnstr);
		}

		trace(2, "END QueryServiceManagerImpl.getCorrectedConstraint interaction");
		return modifiedCriteria.iterator();
	}

	/**
	 * Create a constraint container for each criterion.
	 */
	public void init(Enumeration criteria)
	{
		trace(2, "BEGIN QueryServiceManagerImpl.init");
		ConstraintContainer container;
		// Clearing first drops the containers of a previous query, with any terms and replacements
		// they held.
		containers.clear();
		for (; criteria.hasMoreElements();)
		{
			// Each element must be a Constraint, or the cast throws ClassCastException.
			container = new ConstraintContainer((Constraint) criteria.nextElement());
			containers.add(container);
		}
		trace(2, "END QueryServiceManagerImpl.init");
	}

	public void activateService(int serviceId, String serviceName, String servicePath)
		throws QueryException
	{
		trace(2, "BEGIN QueryServiceManagerImpl.activateService(" + serviceId + ", "
			+ serviceName + ", " + servicePath + ")");

		// Activating an id that is already active does nothing: the existing instance and its
		// state are kept.
		if (!isActive(serviceId))
		{
			QueryService queryService = buildQueryService(servicePath);
			services.put(new Integer(serviceId), queryService);
			try
			{
				// Services activated here are always marked interactive.
				queryService.initialization(serviceId, serviceName, true);
			}
			catch (Exception e)
			{
				throw new QueryException("QueryServiceManagerImpl.activateService :"
					+ e.getMessage());
			}
		}
		trace(2, "END QueryServiceManagerImpl.activateService");
	}

	public void deactivateService(int serviceId)
	{

		trace(2, "BEGIN QueryServiceManagerImpl.desactivatService");

		// Removing an id that is not active has no effect.
		services.remove(new Integer(serviceId));

		trace(2, "END QueryServiceManagerImpl.desactivatService");
	}

	public Iterator getActiveServiceIds()
	{
		return services.keySet().iterator();
	}

	public String getServiceName(int serviceId)
	{
		QueryService queryService = (QueryService) services.get(new Integer(serviceId));
		// Returns null for an inactive id instead of throwing, unlike getService.
		if (queryService == null)
			return null;
		else
			return queryService.getName();
	}

	public boolean isInteraction(int serviceId)
		throws QueryException
	{
		trace(2, "BEGIN QueryServiceManagerImpl.isInteraction");

		QueryService service = getService(serviceId);

		trace(2, "END QueryServiceManagerImpl.isInteraction");
		return service.isInteraction();
	}

	/**
	 * Tells if a service is active.
	 */
	public boolean isActive(int serviceId)
	{
		return services.containsKey(new Integer(serviceId));
	}

	/**
	 * Build a QueryService object from its class name.
	 */
	private QueryService buildQueryService(String servicePath)
		throws QueryException
	{
		trace(2, "BEGIN buildQueryService()");
		if (servicePath == null)
			throw new QueryException(
				"QueryServiceManagerImpl: servicePath should not be null when calling builQueryServ()");
		try {
			// servicePath must be a fully qualified class name with an accessible no-argument
			// constructor, and the class must implement QueryService; a failure to load, build or
			// cast is rethrown as QueryException.
			java.lang.Class modelClass = java.lang.Class.forName(servicePath);
	    QueryService queryService = (QueryService)modelClass.newInstance();
	    return queryService;
		}catch(Exception e) {
			throw new QueryException("QueryServiceManagerImpl: unable to build query service, caught: " + e.getMessage());
		}
	}

	/**
	 * Get an active QueryService object.
	 */
	public QueryService getService(int serviceId)
		throws QueryException
	{
		trace(2, "getQueryServ()");

		QueryService queryService = (QueryService) services.get(new Integer(serviceId));
		if (queryService == null)
		{
			throw new QueryException("Query service not found : " + serviceId);
		}
		return queryService;
	}

	public List getConstraintContainers()
	{
		// Returns the live list rather than a copy, so callers see and cause changes to the
		// managed containers.
		return containers;
	}

	public void resetValues()
		throws QueryException
	{
		trace(2, "BEGIN resetValue()");

		// Each container gets back its original constraint and terms, and the replacements from
		// accepted proposals are discarded.
		for (Iterator it = containers.iterator(); it.hasNext();)
		{
			ConstraintContainer container = (ConstraintContainer) it.next();
			container.restoreOriginalQueryTerms();
		}
		trace(2, "END resetValue()");

	}

	// Tracing is disabled.
	private void trace(int level, String str)
	{
	}
}
