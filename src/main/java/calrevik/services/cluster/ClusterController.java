/*
 * Contract for driving a clustering run: start with a manager and a maximum size, feed documents,
 * complete, wait for and read clusters, refresh, then select a cluster and read its documents.
 * getState reports one of the state constants below.
 */
package calrevik.services.cluster;

import com.askonce.dlcc.ClusterManager;

import java.util.Iterator;

public interface ClusterController {
  /**
   * The state codes are distinct ints, with ERROR_STATE negative and the others counting up from
   * 0.
   */
  public static final int ERROR_STATE = -1;
  public static final int IDLE_STATE = 0;
  public static final int STARTED_STATE = 1;
  public static final int CLUSTERING_STATE = 2;
  public static final int COMPLETED_STATE = 3;
  public static final int REFRESHING_STATE = 4;
  public static final int SELECTED_STATE = 5;



  public void reset();

  public boolean isStarted();

  public ClusterManager getClusterManager();

  public void start(ClusterManager clusterManager, int maxSize);

  public void addDocs(Iterator docs);

  public void complete();

  public void waitClusters() throws InterruptedException; 

  public Iterator getClusters();

  public void waitRefresh() throws InterruptedException; 

  public void refresh();

  public int getState();
  
  public void selectCluster(Cluster cluster);
  
  public Iterator getSelectedDocs();
  
  public boolean isSelectedCluster();
  
  public void stop();
  
  public boolean isCompleted();
}
