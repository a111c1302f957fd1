package calrevik.util;

/**
 * Called on the timer thread while that thread holds the timer's monitor.
 */
public interface TickListener {
    
    /**
     * Method used to notify a listener of an occurence of a timer event.
     * @param caller the ticking timer.
     */
    void onTick(Object caller);
}
