package calrevik.services.query;

import java.util.List;

import calrevik.client.ClientException;
import calrevik.data.Domain;
import calrevik.data.EditableQuery;
import calrevik.data.Query;

/**
 * This interface defines the methods which the calling object
 * has to provide to the query services.
 */
public interface WrapperBridge
{
	public EditableQuery createQuery()
		throws ClientException;
	
	public Domain getDomain(String domainName)
		throws ClientException;

	/**
	 * QueryServiceWrapper treats a null value as a missing property.
	 */
	public String getClientProperty(String key)
		throws ClientException;

	public List search(Query query,
		int timeout)
		throws ClientException;

	/**
	 * QueryServiceWrapper uses this to get the values of resultProperty as proposals.
	 */
	public List search(Query query,
		String property,
		int timeout)
		throws ClientException;

}
