/*
 * Receives the text and the start and end offsets of each match.
 */
package calrevik.util;

public interface MatchCallback {

  public void onMatch(String group, int start, int end);

}
