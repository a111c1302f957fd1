/*
 * Adapts a Cluster to the ClusterInfo view by turning its Phrase objects into plain strings:
 * getName joins them, getTitle adds the cluster size, and getPhrases lists them one by one.
 */
package calrevik.jspapi.bean;

import java.util.Enumeration;
import java.util.Vector;

import calrevik.services.cluster.Cluster;
import calrevik.services.cluster.Phrase;

class ClusterInfoAdapter extends ClusterInfo {
  private Cluster cluster;

  ClusterInfoAdapter(Cluster cluster) {
    this.cluster = cluster;
  }
  
  public Cluster getCluster() {
    return cluster;
  }

  @Override
  public String getTitle() {
    // With phrases "a" and "b" and a cluster size of 3, the title is "a, b (3)".
    StringBuffer title = new StringBuffer();
    title.append(getName());
    title.append(" (");
    title.append(cluster.size());
    title.append(")");
    return title.toString();
  }

  @Override
  public String getName() {
    Enumeration en = cluster.getPhrases();
    StringBuffer name = new StringBuffer();
    while (en.hasMoreElements()) {
      Phrase p = (Phrase) en.nextElement();
      name.append(p.getString());
      // The separator is added only when another phrase follows, so there is no trailing comma; a
      // cluster with no phrases gives an empty name.
      if (en.hasMoreElements())
        name.append(", ");
    }
    return name.toString();
  }

  @Override
  public Enumeration getPhrases() {
    Vector v = new Vector();
    Enumeration en = cluster.getPhrases();
    while (en.hasMoreElements()) {
      Phrase p = (Phrase) en.nextElement();
      v.add(p.getString());
    }
    return v.elements();
  }
}
