/*
 * Stand-in for the settings object of AskOnce's DLCC clustering library (com.askonce.dlcc), which is not
 * to be had: what a com.askonce.dlcc.ui.ClusterClient is started with.
 */
package com.askonce.dlcc;

public class ClusterManager {
  private String[] relevantAttributes;
  private int clusterThreshold;
  private int subClusterThreshold;

  /**
   * @param relevantAttributes comma separated names of the document attributes to cluster on
   *        (all attributes when null or empty)
   * @param clusterThreshold number of documents needed before clusters are built while documents still
   *        come in (once the input is complete, all documents are clustered whatever their number)
   * @param subClusterThreshold size from which a cluster is split into sub-clusters
   */
  public ClusterManager(String relevantAttributes, int clusterThreshold, int subClusterThreshold) {
    this.relevantAttributes = English.attributeNames(relevantAttributes);
    this.clusterThreshold = clusterThreshold;
    this.subClusterThreshold = subClusterThreshold;
  }

  /** The attribute names to cluster on, or null for all. */
  public String[] getRelevantAttributes() {
    return relevantAttributes;
  }

  public int getClusterThreshold() {
    return clusterThreshold;
  }

  public int getSubClusterThreshold() {
    return subClusterThreshold;
  }
}
