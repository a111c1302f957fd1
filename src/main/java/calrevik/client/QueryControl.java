package calrevik.client;

import java.util.Vector;

import calrevik.data.Query;

/**
 * A query of a client, with the state of its search: the query itself, its
 * status, its sources and the history of its searches.
 */
public interface QueryControl
{
  /**
   * Returns the underlying query (constraints, domain, results...).
   */
  public Query getQuery();

  /**
   * Returns the processing status of the query.
   */
  public int getStatus();

  /**
   * Returns the number of sources the query is run on.
   */
  public int getNbrSources();

  /**
   * Returns the time elapsed since the search started, in seconds.
   */
  public long getElapsedTime();

  /**
   * Returns the level of filtering of the results.
   */
  public int getFilteringLevel();

  /**
   * Returns the messages of the searches of the query.
   */
  public String getHistory();

  /**
   * Returns Vector of Attribute specifying the aggregate set of attributes
   * matching all domain backends.
   */
  public Vector getAttributes(boolean mergeLists, boolean noPattern, boolean result, boolean queryWise);
}
