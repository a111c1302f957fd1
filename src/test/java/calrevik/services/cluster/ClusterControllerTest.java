package calrevik.services.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.askonce.dlcc.ClusterManager;

import calrevik.data.Attribute;
import calrevik.data.AttributeImpl;
import calrevik.data.Result;
import calrevik.data.ResultImpl;

/**
 * Drives ClusterController through ClusterAdapters with a real ClusterManager.
 */
public class ClusterControllerTest {

  private static Result result(String title, String body) {
    return new ResultImpl("web", new Attribute[] { new AttributeImpl("title", title), new AttributeImpl("body", body) });
  }

  /**
   * The results as a set, so they compare regardless of order.
   */
  private static Set set(Enumeration results) {
    Set set = new HashSet();
    while (results.hasMoreElements()) {
      set.add(results.nextElement());
    }
    return set;
  }

  /** Clusters the results to the end and takes the clusters with refresh(). */
  private static ClusterController cluster(Vector results) throws InterruptedException {
    ClusterController controller = ClusterAdapters.createController();
    // The state is -1 before start().
    assertEquals(-1, controller.getState());
    // "title,body" names the two attributes that result() fills.
    controller.start(new ClusterManager("title,body", 5, 5), 0);
    controller.addDocs(ClusterAdapters.toDocumentIterator(results.elements(), null));
    // No more documents follow, so the refresh covers every result added.
    controller.complete();
    controller.waitRefresh();
    controller.refresh();
    return controller;
  }

  @Test
  public void clustersHoldTheResultsThatShareWordsAndSelectingOneGivesItsResults() throws Exception {
    Vector solar = new Vector();
    solar.add(result("Solar energy report", "Solar panels convert sunlight into electricity."));
    solar.add(result("Solar power plants", "Large solar power plants feed the cities."));
    solar.add(result("Solar roofs", "Solar panels on the roofs of houses."));
    Vector results = new Vector(solar);
    results.add(result("Coffee brewing", "How to brew coffee with a French press."));
    results.add(result("Coffee beans", "Arabica coffee beans from Ethiopia."));
    results.add(result("Wind farms", "Offshore wind turbines."));

    ClusterController controller = cluster(results);
    assertTrue(controller.isCompleted());
    // The state is 4 once clusters were found, against 3 when there were none.
    assertEquals(4, controller.getState());
    Cluster solarCluster = null;
    Cluster coffeeCluster = null;
    for (Iterator i = controller.getClusters(); i.hasNext(); ) {
      Cluster cluster = ClusterAdapters.wrapCluster((com.askonce.dlcc.Cluster) i.next());
      // A cluster's first phrase is its label; the match ignores case.
      Phrase phrase = (Phrase) cluster.getPhrases().nextElement();
      if (phrase.getString().equalsIgnoreCase("solar")) {
        solarCluster = cluster;
      } else if (phrase.getString().equalsIgnoreCase("coffee")) {
        coffeeCluster = cluster;
      }
    }
    // coffeeCluster is not asserted here; were it null, the compareTo below would throw.
    assertNotNull(solarCluster);
    // the larger cluster, and its label's larger coverage, come first
    assertTrue(solarCluster.compareTo(coffeeCluster) < 0);
    assertTrue(((Phrase) solarCluster.getPhrases().nextElement()).compareTo(coffeeCluster.getPhrases().nextElement()) < 0);
    assertEquals(set(solar.elements()), set(solarCluster.getResults()));
    // Only the 3 solar results, none of the other three.
    assertEquals(3, solarCluster.size());

    controller.selectCluster(solarCluster);
    assertTrue(controller.isSelectedCluster());
    assertEquals(set(solar.elements()), set(ClusterAdapters.toResultEnumeration(controller.getSelectedDocs())));
    // null clears the selection.
    controller.selectCluster(null);
    assertFalse(controller.isSelectedCluster());
  }

  @Test
  public void resultsSharingNoWordsEndWithoutClusters() throws Exception {
    Vector results = new Vector();
    results.add(result("Solar energy", "Panels convert sunlight."));
    results.add(result("Coffee brewing", "A French press."));
    results.add(result("Mountain hiking", "Boots and maps."));

    ClusterController controller = cluster(results);
    // Three results sharing no words end in state 3 with no cluster.
    assertEquals(3, controller.getState());
    assertFalse(controller.getClusters().hasNext());
  }
}
