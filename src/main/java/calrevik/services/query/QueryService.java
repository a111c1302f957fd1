package calrevik.services.query;

import java.util.List;

import calrevik.data.DataException;

/**
 * Implementations are built by class name and need a public no-argument constructor.
 * initialization runs right after creation.
 */
public interface QueryService
{
	/**
   * Initialize the query service. Called after the creation of the class.
   * @param serviceId the id which is given to the query service.
   * @param serviceName the name which is given to the query service.
   * @param interaction The client should interact with a user for query suggestions.
   */
	abstract public void initialization(int serviceId, String serviceName, boolean interaction)
      throws Exception;

	/**
   * Return the name of the service.
   * @return Name of the service
   */
	abstract public String getName();

	/**
   * Return a List of OriginalExpressions, each corresponding to a modifiable term from the user query and holding its Proposals.
   */
	abstract public List getProposals(WrapperBridge bridge, List containers, Object args[]) throws QueryException;

	/**
   * Modify the Constraint objects by applying the given proposals.
   */
	abstract public void modifyConstraints(List proposals) throws DataException;

  /**
   * Indicates if the service is interactive, that is if the user has to accept or refuse the proposals.
   * @return true if the service is interactive false otherwise.
   */
  public boolean isInteraction();
}
