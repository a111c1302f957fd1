/*
 * Query service that finds proposals for a word by running a search on a backend domain through
 * the caller's WrapperBridge and returning the values of a result property. The backend name,
 * query property, result property, timeout and a no-cache flag are read from client properties
 * named after the service, on the first lookup that misses the cache. Results go into a
 * time-limited cache shared by all instances and keyed by service name and word; autoFormat
 * returns each proposal unchanged.
 */
package calrevik.services.query;

import java.util.Iterator;
import java.util.List;

import calrevik.client.ClientException;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.EditableQuery;
import calrevik.rmiapi.QueryFactory;

public class QueryServiceWrapper extends calrevik.services.query.QueryServiceAbstract
{
	protected static final boolean DEBUG2 = false;

	/**
	 * A client property key is this prefix, the service name, then a suffix; for a service named X
	 * the backend key is calrevik.QUERYSERVICE.Wrapper.X.backend.
	 */
	private static String keyPrefix = "calrevik.QUERYSERVICE.Wrapper.";
	private String backend;
	private String queryProperty;
	private String resultProperty;
	private int timeout;
	private boolean noCache;
	
	// capacity 262144, entries kept one day
	private static calrevik.util.pattern.TimedCache sharedCache = new calrevik.util.pattern.TimedCache(262144, 86400);

	@Override
	public List getPropsWord(WrapperBridge bridge, String inputWord, Object args[])
		throws QueryException
	{
		trace(1, "getPropsWord(" + inputWord + ")");

		// Until loadProperties has run, noCache is false, so the first lookups always consult the
		// shared cache.
		List proposals =  noCache ? null : getCachedProposals(cacheKey(inputWord));
		if (proposals != null)
		{
			trace(1, "getPropsWord(" + inputWord + ") [cached] = " + proposals);
			return proposals;
		}
		try
		{
			// Properties are loaded while backend is still null; when backend is missing,
			// loadProperties throws and leaves it null, so the next call tries loading again.
			if (backend == null)
			{
				loadProperties(bridge);
			}
			Domain domain = bridge.getDomain(backend);
			EditableQuery query = bridge.createQuery();
			query.setDomain(domain);
			// The word is wrapped in double quotes before it becomes the value of the constraint
			// on queryProperty.
			query.addConstraint(QueryFactory.createConstraint(queryProperty, 
				1, "\""+inputWord+"\""));
			// timeout is passed through to the bridge; the returned list holds the values of
			// resultProperty.
			proposals = bridge.search(query, resultProperty, timeout);
			
		}catch(ClientException e){
			throw new QueryException("Unable to retrieve suggestions for ["
				+ inputWord + "], caught: " + e); 
		}catch(DataException e) {
			throw new QueryException("Unable to retrieve suggestions for ["
				+ inputWord + "], caught: " + e); 
		}
		if (!noCache)
		{
			cacheProposals(cacheKey(inputWord), proposals);
		}
		trace(1, "getPropsWord(" + inputWord + ") = " + proposals);

		return proposals;
	}

	@Override
	public String autoFormat(String inputWord)
	{
		trace(2, "autoFormat(" + inputWord + ")");

		return inputWord;
	}

	private void loadProperties(WrapperBridge bridge)
		throws QueryException
	{
		try
		{
			trace(2,"backend property = ["+keyPrefix + serviceName + ".backend]");
			backend = bridge.getClientProperty(keyPrefix + serviceName + ".backend");
			queryProperty = bridge.getClientProperty(keyPrefix + serviceName + ".query");
			resultProperty = bridge.getClientProperty(keyPrefix + serviceName + ".result");

			try
			{
				// A missing value is null, and parseInt throws NumberFormatException for null as
				// well as for non-numeric text, so both cases fall back to 20.
				timeout = Integer.parseInt(bridge
					.getClientProperty(keyPrefix + serviceName + ".timeout"));
			}
			catch (NumberFormatException nfe)
			{
				timeout = 20;
			}
      String nocache = bridge.getClientProperty(keyPrefix + serviceName + ".nocache");
      // The flag is true only for the text true in any letter case; an absent or different value
      // keeps caching on.
      noCache = nocache != null ? Boolean.parseBoolean(nocache) : false; 
		}catch(ClientException ex) {
			throw new QueryException("Unable to retrieve properties for service ["
				+ serviceName + "], caught: " + ex);
		}

		trace(2, "backend = " + backend);
		trace(2, "query   = " + queryProperty);
		trace(2, "result  = " + resultProperty);
		trace(2, "timeout = " + timeout);


		// timeout and nocache are optional; these three properties are required.
		if (backend == null || queryProperty == null || resultProperty == null)
		{
			throw new QueryException("Unable to retrieve properties for service ["
				+ serviceName + "]");
		}
	}
	private List getCachedProposals(String key)
	{
		// The cache is static, so every instance and thread synchronizes on it.
		synchronized (sharedCache)
		{
			return (List) sharedCache.get(key);
		}
	}

	@SuppressWarnings("unchecked")
	private void cacheProposals(String key, List proposals)
	{
		// The cost given to the cache is two bytes per char of each proposal; for essai and avance
		// that is 2*5 + 2*6 = 22.
		int memSize = 0;
		for (Iterator it = proposals.iterator(); it.hasNext();)
		{
			String s = (String) it.next();
			memSize += 2 * s.length(); // one char is two bytes
		}
		trace(1,"\tputProposalsInCache(" + key +")  = " + memSize + " bytes");
		synchronized (sharedCache)
		{
			try
			{
				sharedCache.put(key, proposals, memSize);
			}
			catch (IllegalArgumentException e)
			{
				// When put rejects the entry, the proposals are simply not cached and the caller
				// still receives them.
				trace(1,"Unable to store proposals in cache, caught " + e);
			}
		}
	}

	private String cacheKey(String inputWord)
	{
		// The service name keeps different services' proposals for the same word apart; service
		// spell and word test give the key spell-test.
		return serviceName + "-" + inputWord;
	}

	// Tracing is disabled.
	private void trace(int level, String str)
	{
	}
}
