/*
 * Stand-in for the phrase interface of AskOnce's DLCC clustering library (com.askonce.dlcc), which is not
 * to be had: one label of a cluster.
 */
package com.askonce.dlcc;

public interface Phrase extends Comparable {
  /** The label text. */
  public String getString();

  /** Share (0..1) of the clustered documents that the cluster of this phrase holds. */
  public float getCoverage();

  public int compareTo(Object comparedTo);
}
