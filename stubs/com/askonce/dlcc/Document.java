/*
 * Stand-in for the document interface of AskOnce's DLCC clustering library (com.askonce.dlcc), which is
 * not to be had: a document the clustering reads attribute values from, and which keeps its clusters.
 */
package com.askonce.dlcc;

import java.util.Iterator;

public interface Document {
  /** Value of the named attribute, or null. */
  public String getAttribute(String attributeName);

  /** Iterator of the names (String) of all the attributes of the document. */
  public Iterator getAllAttributeNames();

  public void setScore(int score);

  public int getScore();

  public Integer getLanguage();

  public void setLanguage(Integer language);

  /** Records a cluster the document was put in. */
  public void addCluster(Cluster cluster);

  public void clearClusters();

  /** Iterator of the clusters of the document, or null when it has none. */
  public Iterator getClusters();
}
