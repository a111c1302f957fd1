/*
 * Stand-in for the cluster interface of AskOnce's DLCC clustering library (com.askonce.dlcc), which is not
 * to be had: a labelled group of documents, with sub-clusters.
 */
package com.askonce.dlcc;

import java.util.Iterator;

public interface Cluster extends Comparable {
  /** Iterator of the labels (Phrase) of the cluster. */
  public Iterator getPhrases();

  /** Iterator of the documents (the Document objects that were clustered). */
  public Iterator getDocs();

  public int size();

  public float getScore();

  public boolean hasSubClusters();

  /** Iterator of the sub-clusters (Cluster). */
  public Iterator getSubClusters();

  public Cluster getSubCluster(int position);

  /** Bigger clusters, then better scored ones, come first. */
  public int compareTo(Object comparedTo);
}
