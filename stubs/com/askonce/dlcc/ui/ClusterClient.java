/*
 * Stand-in for the clustering client of AskOnce's DLCC library (com.askonce.dlcc.ui.ClusterClient), which
 * is not to be had. It clusters the documents it is fed, on a thread of its own, and hands the clustering
 * itself on to Carrot2's Lingo algorithm (org.carrot2:carrot2-core), labels being phrases that two documents
 * at least share; a cluster of at least the manager's sub-cluster threshold is split again the same way.
 *
 * States, as calrevik.jspapi.bean.ClusterBean reads them: -1 not started; 0 started, no clusters yet;
 * 1 new clusters being built while older ones can be shown; 2 clusters built, more documents may come;
 * 3 completed without clusters; 4 completed, the last clusters taken by refresh(); 5 completed, the last
 * clusters not yet taken by refresh().
 */
package com.askonce.dlcc.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

import org.carrot2.clustering.lingo.LingoClusteringAlgorithm;

import com.askonce.dlcc.Cluster;
import com.askonce.dlcc.ClusterManager;
import com.askonce.dlcc.Document;
import com.askonce.dlcc.English;
import com.askonce.dlcc.Phrase;

public class ClusterClient {
  private int state = -1;
  private ClusterManager clusterManager;
  private int maxSize;
  private List docs = new ArrayList();
  private boolean completed;
  private boolean pending;
  private Thread worker;
  private List clusters;
  private List snapshot;
  private Cluster selected;

  /** Forgets the documents, the clusters and the selection; back to state -1. */
  public synchronized void reset() {
    worker = null;
    state = -1;
    clusterManager = null;
    docs = new ArrayList();
    completed = false;
    pending = false;
    clusters = null;
    snapshot = null;
    selected = null;
    notifyAll();
  }

  public synchronized boolean isStarted() {
    return state != -1;
  }

  public synchronized ClusterManager getClusterManager() {
    return clusterManager;
  }

  /**
   * Starts a new clustering (state 0).
   * @param maxSize the most documents clustered, no limit when 0 or less
   */
  public synchronized void start(ClusterManager clusterManager, int maxSize) {
    reset();
    this.clusterManager = clusterManager;
    this.maxSize = maxSize;
    state = 0;
    worker = new Thread(this::work, "ClusterClient");
    worker.setDaemon(true);
    worker.start();
  }

  /** Adds documents (Document) to cluster; the clusters are built again. */
  public synchronized void addDocs(Iterator docs) {
    while (docs.hasNext() && (maxSize <= 0 || this.docs.size() < maxSize)) {
      this.docs.add(docs.next());
      pending = true;
    }
    notifyAll();
  }

  /** No more documents come: the clusters are built on all of them, whatever their number. */
  public synchronized void complete() {
    completed = true;
    notifyAll();
  }

  /** Ends the clustering with the clusters built so far. */
  public synchronized void stop() {
    if (state == -1) {
      return;
    }
    worker = null;
    completed = true;
    finish();
  }

  public synchronized void waitClusters() throws InterruptedException {
    while (state == 0) {
      wait();
    }
  }

  public synchronized void waitRefresh() throws InterruptedException {
    while (state == 0 || state == 1) {
      wait();
    }
  }

  /** Takes the last clusters built as the ones getClusters() returns. */
  public synchronized void refresh() {
    snapshot = clusters;
    if (state == 5) {
      state = 4;
    }
  }

  /** Iterator of the clusters (Cluster) taken by the last refresh(). */
  public synchronized Iterator getClusters() {
    return snapshot == null ? Collections.EMPTY_LIST.iterator() : snapshot.iterator();
  }

  public synchronized int getState() {
    return state;
  }

  public synchronized boolean isCompleted() {
    return state >= 3;
  }

  /** Selects a cluster, or none with null. */
  public synchronized void selectCluster(Cluster cluster) {
    selected = cluster;
  }

  public synchronized boolean isSelectedCluster() {
    return selected != null;
  }

  /** Iterator of the documents of the selected cluster, or null when none is selected. */
  public synchronized Iterator getSelectedDocs() {
    return selected == null ? null : selected.getDocs();
  }

  private void finish() {
    state = (clusters == null || clusters.isEmpty()) ? 3 : (clusters == snapshot ? 4 : 5);
    notifyAll();
  }

  private void work() {
    Thread me = Thread.currentThread();
    while (true) {
      List input;
      ClusterManager manager;
      synchronized (this) {
        try {
          while (worker == me && !(pending && (completed || docs.size() >= clusterManager.getClusterThreshold()))
              && !(completed && !pending)) {
            wait();
          }
        } catch (InterruptedException e) {
          return;
        }
        if (worker != me) {
          return;
        }
        if (!pending) {
          finish();
          return;
        }
        pending = false;
        input = new ArrayList(docs);
        manager = clusterManager;
        if (clusters != null && !clusters.isEmpty()) {
          state = 1;
        }
      }
      List built = cluster(input, manager, input.size());
      synchronized (this) {
        if (worker != me) {
          return;
        }
        for (Iterator i = input.iterator(); i.hasNext(); ) {
          ((Document) i.next()).clearClusters();
        }
        for (Iterator i = built.iterator(); i.hasNext(); ) {
          Cluster cluster = (Cluster) i.next();
          for (Iterator d = cluster.getDocs(); d.hasNext(); ) {
            ((Document) d.next()).addCluster(cluster);
          }
        }
        clusters = built;
        if (completed && !pending) {
          finish();
          return;
        }
        state = built.isEmpty() ? 0 : 2;
        notifyAll();
      }
    }
  }

  /** Clusters the documents with Lingo; sorted list of Group. */
  private static List cluster(List docs, ClusterManager manager, int total) {
    List groups = new ArrayList();
    if (docs.size() < 2) {
      return groups;
    }
    List inputs = new ArrayList();
    for (Iterator i = docs.iterator(); i.hasNext(); ) {
      inputs.add(new Input((Document) i.next(), manager.getRelevantAttributes()));
    }
    LingoClusteringAlgorithm lingo = new LingoClusteringAlgorithm();
    // a label is a phrase that two documents at least share
    lingo.preprocessing.phraseDfThreshold.set(2);
    List<org.carrot2.clustering.Cluster<Input>> found = lingo.cluster(inputs.stream(), English.components());
    for (org.carrot2.clustering.Cluster<Input> c : found) {
      List members = new ArrayList();
      for (Input input : c.getDocuments()) {
        members.add(input.doc);
      }
      if (members.isEmpty()) {
        continue;
      }
      Group group = new Group(c.getLabels(), members, c.getScore() == null ? 0 : c.getScore().floatValue(),
          (float) members.size() / total);
      if (members.size() >= Math.max(3, manager.getSubClusterThreshold())) {
        List subs = cluster(members, manager, members.size());
        for (Iterator s = subs.iterator(); s.hasNext(); ) {
          if (((Cluster) s.next()).size() == members.size()) {
            s.remove();
          }
        }
        if (subs.size() > 1) {
          group.subClusters = subs;
        }
      }
      groups.add(group);
    }
    Collections.sort(groups);
    return groups;
  }

  /** A document as Carrot2 reads it: the values of the relevant attributes. */
  private static class Input implements org.carrot2.clustering.Document {
    private Document doc;
    private String[] attributes;

    Input(Document doc, String[] attributes) {
      this.doc = doc;
      this.attributes = attributes;
    }

    public void visitFields(BiConsumer<String, String> fields) {
      Iterator names = English.attributeNames(doc, attributes);
      while (names.hasNext()) {
        String name = (String) names.next();
        String value = name == null ? null : doc.getAttribute(name);
        if (value != null) {
          fields.accept(name, value);
        }
      }
    }
  }

  private static class Group implements Cluster {
    private List phrases = new ArrayList();
    private List docs;
    private float score;
    private List subClusters = Collections.EMPTY_LIST;

    Group(List labels, List docs, float score, float coverage) {
      for (Iterator i = labels.iterator(); i.hasNext(); ) {
        phrases.add(new Label((String) i.next(), coverage));
      }
      this.docs = docs;
      this.score = score;
    }

    public Iterator getPhrases() {
      return phrases.iterator();
    }

    public Iterator getDocs() {
      return docs.iterator();
    }

    public int size() {
      return docs.size();
    }

    public float getScore() {
      return score;
    }

    public boolean hasSubClusters() {
      return !subClusters.isEmpty();
    }

    public Iterator getSubClusters() {
      return subClusters.iterator();
    }

    public Cluster getSubCluster(int position) {
      return (Cluster) subClusters.get(position);
    }

    public int compareTo(Object comparedTo) {
      Cluster other = (Cluster) comparedTo;
      return other.size() != size() ? other.size() - size() : Float.compare(other.getScore(), score);
    }
  }

  private static class Label implements Phrase {
    private String string;
    private float coverage;

    Label(String string, float coverage) {
      this.string = string;
      this.coverage = coverage;
    }

    public String getString() {
      return string;
    }

    public float getCoverage() {
      return coverage;
    }

    public int compareTo(Object comparedTo) {
      return Float.compare(((Phrase) comparedTo).getCoverage(), coverage);
    }
  }
}
