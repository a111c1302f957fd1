package calrevik.client;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import com.askonce.dlcc.ClusterManager;

import calrevik.data.Constraint;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.Query;
import calrevik.data.QueryImpl;
import calrevik.data.QueryInfo;
import calrevik.data.ScheduledQueryProperty;
import calrevik.services.cluster.ClusterAdapters;
import calrevik.services.cluster.ClusterController;

/**
 * The queries of one user session, with one of them current: most requests
 * apply to the current query, through its QueryControlImpl; starting,
 * stopping, deleting and saving go through the Clerk of the account.
 */
public class QuerySetManager
{
	private BasicClient client;
	private RmiClerk clerk;
	private QueryControlImpl current = null;

	/** clustering of the results of the current query */
	private ClusterController clusterClient = null;
	private String locale = "en";
	private String relevantAttributes = "";

	QuerySetManager(BasicClient client, RmiClerk clerk)
	{
		this.client = client;
		this.clerk = clerk;
		// the latest of the restored queries is current
		SortedMap map = getQueryMap();
		if(!map.isEmpty())
			loadQuery(((Long)map.lastKey()).longValue());
	}

	/**
	 * @return the current query, else a ClientException
	 */
	private QueryControlImpl current() throws ClientException
	{
		if(current == null || current.getStatus() == 10)
			throw new ClientException("No current query");
		return current;
	}

	/**
	 * @return the query of the set with the given id, or null
	 */
	private QueryControlImpl find(long id)
	{
		Vector list = clerk.queries;
		for(int i = 0; list != null && i < list.size(); i++)
		{
			QueryControlImpl qc = (QueryControlImpl)list.elementAt(i);
			if(qc.getStatus() != 9 && qc.getStatus() != 10 && qc.getQuery().getUid() == id)
				return qc;
		}
		return null;
	}

	// ---------------------------------------------------------------- the set of queries

	/**
	 * Creates a new query and makes it current.
	 *
	 * @throws ClientException if the account has reached its maximum of queries
	 */
	public void createQuery() throws ClientException
	{
		QueryControlImpl qc = (QueryControlImpl)clerk.createQuery(null);
		if(qc == null)
			throw new ClientException("Maximum number of queries reached");
		current = qc;
		resetClusters();
	}

	/**
	 * Makes a query of the set current.
	 *
	 * @return false if the query is not in the set
	 */
	public boolean loadQuery(long id)
	{
		QueryControlImpl qc = find(id);
		if(qc == null)
			return false;
		if(qc != current)
			resetClusters();
		current = qc;
		return true;
	}

	/**
	 * @return the queries of the set, by id
	 */
	public SortedMap getQueryMap()
	{
		SortedMap map = new TreeMap();
		Vector list = clerk.queries;
		for(int i = 0; list != null && i < list.size(); i++)
		{
			QueryControlImpl qc = (QueryControlImpl)list.elementAt(i);
			if(qc.getStatus() != 9 && qc.getStatus() != 10)
				map.put(new Long(qc.getQuery().getUid()), qc.getQueryInfo());
		}
		return map;
	}

	public QueryInfo getQueryInfo(long id)
	{
		QueryControlImpl qc = find(id);
		return (qc == null ? null : qc.getQueryInfo());
	}

	public String getQueryName(long id)
	{
		QueryControlImpl qc = find(id);
		return (qc == null ? null : qc.getName());
	}

	public void setQueryName(long id, String name)
	{
		QueryControlImpl qc = find(id);
		if(qc != null)
			qc.setName(name);
	}

	public boolean isScheduledQuery(long id)
	{
		QueryControlImpl qc = find(id);
		return (qc != null && qc.isQueryScheduled());
	}

	/**
	 * @return the id of the current query, or 0
	 */
	public long getCurrentQueryId()
	{
		return (current == null || current.getStatus() == 10 ? 0 : current.getQuery().getUid());
	}

	public boolean isCurrentQuery(long id)
	{
		return (id != 0 && id == getCurrentQueryId());
	}

	// ---------------------------------------------------------------- requests on the current query

	public void sendQuery() throws ClientException
	{
		clerk.requestStart(current());
		resetClusters();
	}

	public void stopQuery() throws ClientException
	{
		clerk.requestStop(current());
	}

	/**
	 * Deletes the current query, also from the server; no query is current afterwards.
	 * Waits at most 10 seconds for the Clerk to have done it.
	 */
	public void deleteQuery() throws ClientException
	{
		QueryControlImpl qc = current();
		clerk.requestDelete(qc);
		current = null;
		resetClusters();
		try
		{
			for(int i = 0; i < 100 && qc.getStatus() != 10; i++)
				Thread.sleep(100);
		} catch(InterruptedException e) {}
	}

	/**
	 * Saves the current query on the server. The queries of a shared account are not saved.
	 */
	public void saveQuery() throws IOException
	{
		if(clerk.isSharedAccount())
			return;
		Vector list = new Vector(1);
		list.addElement(current());
		clerk.saveQueries(list);
	}

	/**
	 * @return true if the current query has not changed since it was saved
	 */
	public boolean isQuerySaved()
	{
		return (current == null || !current.needsFinalSaving());
	}

	/** Signals a change of the properties of the current query. */
	public void updateQuery()
	{
		current().modifiedProp();
	}

	/** Signals a change of the results (marks) of the current query. */
	public void storeResults()
	{
		current().flagAsModified();
	}

	public Query getQuery()
	{
		return (current == null ? null : current.getQuery());
	}

	public boolean isQueryDefined()
	{
		return (current != null && current.getStatus() != 0 && current.getStatus() != 10);
	}

	public boolean isQueryRunning()
	{
		int status = (current == null ? 0 : current.getStatus());
		return (status == 2 || status == 3 || status == 4 || status == 12);
	}

	public boolean isQueryEditable()
	{
		int status = (current == null ? 10 : current.getStatus());
		return (status == 0 || status == 1 || status == 5 || status == 6 || status == 8);
	}

	/**
	 * @return true if the current query is scheduled and holds its maximum number of results
	 */
	public boolean isFullQuery()
	{
		return (current != null && ((QueryImpl)current.getQuery()).isFull());
	}

	public Date getLastQueryDate()
	{
		return (current == null ? null : current.getLastQueryDate());
	}

	public int getNbrNewResults()
	{
		return (current == null ? 0 : current.getNbrNewResults());
	}

	public int getNbrResults()
	{
		return (current == null ? 0 : current.getNbrResults());
	}

	/**
	 * @return the state of each source of the current query
	 */
	public SourceInfo[] getQueryInfo()
	{
		return (current == null ? new SourceInfo[0] : current.getSourceInfos());
	}

	/**
	 * Waits at most timeout seconds for the search of the current query to end,
	 * then returns its results.
	 *
	 * @param sorter the sort criterion, or null to keep the order of arrival
	 */
	public Enumeration getResults(ResultSorter sorter, int timeout) throws ClientException
	{
		QueryControlImpl qc = current();
		long end = System.currentTimeMillis() + timeout * 1000L;
		try
		{
			while(isQueryRunning() && System.currentTimeMillis() < end)
				Thread.sleep(100);
		} catch(InterruptedException e) {}
		if(sorter != null)
			qc.sort(sorter);
		if(clusterClient == null || !clusterClient.isSelectedCluster())
			return qc.getQuery().getResults();
		// only the results of the selected cluster, in the sorted order
		Vector selected = new Vector();
		for(Enumeration en = ClusterAdapters.toResultEnumeration(clusterClient.getSelectedDocs()); en.hasMoreElements();)
			selected.addElement(en.nextElement());
		Vector kept = new Vector();
		for(Enumeration en = qc.getQuery().getResults(); en.hasMoreElements();)
		{
			Object result = en.nextElement();
			if(selected.contains(result))
				kept.addElement(result);
		}
		return kept.elements();
	}

	public void clearResults()
	{
		current().clearResults();
	}

	// ---------------------------------------------------------------- constraints and domains

	public Enumeration getConstraints()
	{
		return current().getQuery().getConstraints();
	}

	public void clearConstraints()
	{
		current().clearConstraints();
	}

	/**
	 * Adds constraints (Constraint objects) to the current query.
	 */
	public void addConstraints(Enumeration constraints)
	{
		QueryControlImpl qc = current();
		while(constraints.hasMoreElements())
		{
			Constraint c = (Constraint)constraints.nextElement();
			qc.addConstraint(c.getName(), c.getOp(), c.getValue());
		}
	}

	public int getFilteringLevel()
	{
		return (current == null ? 0 : current.getFilteringLevel());
	}

	public void setFilteringLevel(int level) throws DataException
	{
		current().setFilteringLevel(level);
	}

	/**
	 * @param mergeLists, noPattern, result, queryWise as QueryControlImpl.getAttributes
	 * @return the SelectionAttribute objects of the current query
	 */
	public Enumeration getSelectionAttributes(boolean mergeLists, boolean noPattern, boolean result, boolean queryWise)
	{
		return current().getAttributes(mergeLists, noPattern, result, queryWise).elements();
	}

	/**
	 * @return the domains of the current query
	 */
	public Enumeration getQueryDomains()
	{
		return (current == null ? null : current.getDomain());
	}

	/**
	 * Selects the sources of the current query.
	 *
	 * @param domains internal names of the selected domains
	 * @param backends for each domain, the internal names of its backends to use, or null for all
	 */
	public void selectDomains(String[] domains, Vector[] backends)
	{
		DomainConfig config = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG);
		Vector selection = new Vector();
		for(int i = 0; i < domains.length; i++)
		{
			Domain domain = config.getDomain(domains[i]);
			if(domain == null)
				continue;
			if(backends[i] == null || backends[i].size() >= domain.getNbrBackends())
				selection.addElement(domain);
			else
			{
				for(Enumeration en = backends[i].elements(); en.hasMoreElements();)
				{
					Domain backend = config.getDomain((String)en.nextElement());
					if(backend != null)
						selection.addElement(backend);
				}
			}
		}
		current().setDomain(selection);
	}

	/**
	 * @return true if the current query uses a backend the server does not know anymore
	 */
	public boolean hasDomainsError()
	{
		if(current == null || current.getStatus() == 10)
			return false;
		DomainConfig config = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG);
		for(Enumeration en = current.getBackendsEnum(); en.hasMoreElements();)
			if(config.getDomain(((Domain)en.nextElement()).getInternalName()) == null)
				return true;
		return false;
	}

	// ---------------------------------------------------------------- properties

	/**
	 * @return the property of the current query, or null
	 */
	public String getProperty(String key) throws ClientException
	{
		return (String)getObject(key);
	}

	/**
	 * @return the object stored in the current query under the key, or null
	 */
	public Object getObject(String key) throws ClientException
	{
		if(current == null)
			return null;
		try
		{
			return current.getProp(key);
		} catch(IOException e)
		{
			throw new ClientException(e.toString());
		}
	}

	public void setProperty(String key, Serializable value) throws ClientException
	{
		current().setProp(key, value);
		current.modifiedProp();
	}

	public void setObject(String key, Object value)
	{
		setProperty(key, (Serializable)value);
	}

	public void removeProperty(String key)
	{
		current().removeProp(key);
		current.modifiedProp();
	}

	public ScheduledQueryProperty getScheduledQueryProperty()
	{
		return (current == null ? null : current.getScheduledQueryProp());
	}

	public void setScheduledQueryProperty(ScheduledQueryProperty property)
	{
		current().setScheduledQueryProp(property);
	}

	/** Signals a change of the scheduling of the current query. */
	public void updateScheduling()
	{
		current().modifiedScheduledQueryProp();
	}

	// ---------------------------------------------------------------- clustering and profile

	public boolean isClusteringSupported()
	{
		return !"false".equalsIgnoreCase(client.getProperty("calrevik.CLUSTER.isSupported"));
	}

	public boolean isProfileRankingSupported()
	{
		return !"false".equalsIgnoreCase(client.getProperty("calrevik.profile.isSupported"));
	}

	/**
	 * @return the clustering of the results of the current query, or null if clustering is not supported
	 */
	public ClusterController getClusterClient()
	{
		if(clusterClient == null && isClusteringSupported())
			clusterClient = ClusterAdapters.createController();
		return clusterClient;
	}

	/** Sets the locale of the attribute names given to the clustering. */
	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	/**
	 * @return the attributes the results are clustered on, separated by commas
	 */
	public String getRelevantAttributes()
	{
		return relevantAttributes;
	}

	public void setRelevantAttributes(String attributes)
	{
		relevantAttributes = (attributes == null ? "" : attributes);
	}

	/**
	 * Clusters the results of the current query.
	 *
	 * @param pruning true to apply the cluster thresholds of the client properties
	 */
	public void processCluster(boolean pruning) throws Exception
	{
		QueryControlImpl qc = current();
		ClusterController cc = getClusterClient();
		if(cc == null)
			throw new ClientException("Clustering not supported");
		int threshold = 0;
		int subThreshold = 0;
		if(pruning)
		{
			threshold = intProperty("calrevik.CLUSTER.clusterThreshold", 5);
			subThreshold = intProperty("calrevik.CLUSTER.subClusterThreshold", 5);
		}
		cc.reset();
		cc.start(new ClusterManager(relevantAttributes, threshold, subThreshold), qc.getNbrResults());
		cc.addDocs(ClusterAdapters.toDocumentIterator(qc.getQuery().getResults(), client.getResourceBundle(locale)));
		cc.complete();
	}

	/** Forgets the clusters and the selected cluster: the results of the current query are clustered again. */
	private void resetClusters()
	{
		if(clusterClient != null)
			clusterClient.reset();
	}

	private int intProperty(String key, int defaultValue)
	{
		try
		{
			return Integer.parseInt(client.getProperty(key).trim());
		} catch(Exception e)
		{
			return defaultValue;
		}
	}
}
