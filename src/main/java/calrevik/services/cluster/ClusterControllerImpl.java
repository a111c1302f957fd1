/*
 * Implements ClusterController as a thin pass-through: each method forwards to the single
 * ClusterClient created in the constructor and returns its value unchanged. Only selectCluster
 * translates its argument, unwrapping this package's Cluster into the library cluster the client
 * takes. This class adds no checks of its own on call order or arguments, so any ordering rule
 * between start, addDocs, complete and the waits belongs to the client.
 */
package calrevik.services.cluster;

import com.askonce.dlcc.ClusterManager;
import com.askonce.dlcc.ui.ClusterClient;

import java.util.Iterator;

class ClusterControllerImpl implements ClusterController {
  /**
   * Created once per controller and never replaced, so every call on this controller reaches the
   * same client.
   */
  private ClusterClient clusterClient;
  
  public ClusterControllerImpl() {
    clusterClient = new ClusterClient();
  }

    /**
     * @see calrevik.services.cluster.ClusterController#reset()
     */
    public void reset() {
        clusterClient.reset();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#isStarted()
     */
    public boolean isStarted() {
        return clusterClient.isStarted();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#getClusterManager()
     */
    public ClusterManager getClusterManager() {
        return clusterClient.getClusterManager();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#start(ClusterManager, int)
     */
    public void start(ClusterManager clusterManager, int maxSize) {
        // maxSize is passed on unchanged, with no range check here.
        clusterClient.start(clusterManager, maxSize);
    }
    /**
     * @see calrevik.services.cluster.ClusterController#addDocs(Iterator)
     */
    public void addDocs(Iterator docs) {
        clusterClient.addDocs(docs);
    }
    /**
     * @see calrevik.services.cluster.ClusterController#complete()
     */
    public void complete() {
        clusterClient.complete();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#waitClusters()
     */
    public void waitClusters() throws InterruptedException {
        // Blocks inside the client; an interrupt reaches the caller as InterruptedException.
        clusterClient.waitClusters();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#getClusters()
     */
    public Iterator getClusters() {
        return clusterClient.getClusters();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#waitRefresh()
     */
    public void waitRefresh() throws InterruptedException {
        clusterClient.waitRefresh();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#refresh()
     */
    public void refresh() {
        clusterClient.refresh();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#getState()
     */
    public int getState() {
        return clusterClient.getState();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#selectCluster(Cluster)
     */
    public void selectCluster(Cluster cluster) {
        // A null cluster goes to the client as null instead of being unwrapped, since
        // unwrapCluster would cast and dereference it; non-null clusters must be ClusterAdapter
        // instances.
        com.askonce.dlcc.Cluster clust =
            cluster == null ? null :
            ClusterAdapters.unwrapCluster(cluster);
        clusterClient.selectCluster(clust);
    }
    /**
     * @see calrevik.services.cluster.ClusterController#getSelectedDocs()
     */
    public Iterator getSelectedDocs() {
        return clusterClient.getSelectedDocs();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#isSelectedCluster()
     */
    public boolean isSelectedCluster() {
        return clusterClient.isSelectedCluster();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#stop()
     */
    public void stop() {
        clusterClient.stop();
    }
    /**
     * @see calrevik.services.cluster.ClusterController#isCompleted()
     */
    public boolean isCompleted() {
        return clusterClient.isCompleted();
    }
}
