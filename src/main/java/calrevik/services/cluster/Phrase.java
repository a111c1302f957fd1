/*
 * Read-only view of a cluster phrase: its text and coverage, with ordering through compareTo.
 */
package calrevik.services.cluster;

public interface Phrase extends Comparable {
  public String getString();

  public float getCoverage();

  public int compareTo(Object comparedTo);
}
