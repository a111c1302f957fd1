/*
 * Read-only view of a clustering result: its phrases and result documents, size, score and nested
 * sub-clusters, with ordering through compareTo.
 */
package calrevik.services.cluster;

import java.util.Enumeration;

public interface Cluster extends Comparable {
  public Enumeration getPhrases();

  public Enumeration getResults();

  public int size();
   
  public float getScore();
  
  public boolean hasSubClusters();
  
  public Enumeration getSubClusters( );
  
  public Cluster getSubCluster(int position);
  
  public int compareTo(Object comparedTo);
}
