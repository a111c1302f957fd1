/*
 * Implements Cluster by delegating each call to a wrapped library cluster. Returned iterators are
 * turned into Enumerations of adapters through ClusterAdapters, so callers see only this package's
 * types.
 */
package calrevik.services.cluster;

import java.util.Enumeration;

class ClusterAdapter implements Cluster {
  private com.askonce.dlcc.Cluster cluster;
  
  public ClusterAdapter(com.askonce.dlcc.Cluster cluster) {
    this.cluster = cluster;
  }

  /**
   * @see calrevik.services.cluster.Cluster#getPhrases()
   */
  public Enumeration getPhrases() {
    return ClusterAdapters.toPhraseEnumeration(cluster.getPhrases());
  }

  /**
   * @see calrevik.services.cluster.Cluster#getResults()
   */
  public Enumeration getResults() {
    return ClusterAdapters.toResultEnumeration(cluster.getDocs());
  }

  /**
   * @see calrevik.services.cluster.Cluster#size()
   */
  public int size() {
    return cluster.size();
  }

  public float getScore() {
    return cluster.getScore();
  }  

  public boolean hasSubClusters() {
    return cluster.hasSubClusters();
  }

  public Enumeration getSubClusters() {
    return ClusterAdapters.toClusterEnumeration(cluster.getSubClusters());
  }
  
  public Cluster getSubCluster(int position) {
    // Each call builds a new adapter, so two lookups of the same position give distinct wrapper
    // objects.
    return new ClusterAdapter(cluster.getSubCluster(position));
  }

  public int compareTo(Object comparedTo) {
    // The argument must be a ClusterAdapter, because unwrapCluster casts it; any other Cluster
    // implementation throws ClassCastException.
    return cluster.compareTo(ClusterAdapters.unwrapCluster((Cluster) comparedTo));
  }
  
  protected com.askonce.dlcc.Cluster getCluster() {
    return cluster;
  }
}
