/*
 * Receives start and stop events, each with the object that raised it.
 */
package calrevik.util;

public interface TimerListener {

  public void onStart(Object tick);

  public void onStop(Object tick);

}
