package calrevik.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Thread that calls each listener at startTime+delay and then once every period after that, on a
 * fixed schedule. It starts itself in the constructor.
 */
public class PeriodicTimer extends Thread {

    /**
     * The time span before the first timer tick.
     */
    protected  long delay;
    
    /**
     * Flag set to <code>true</code> when the timer is cancelled.
     */
    protected  boolean cancelled = false;
    
    /**
     * List of listeners (these listeners will be called on each timer
     * tick).
     */
    protected  List listeners;

    /**
     * The starting time of the timer.
     */
    protected  long startTime;

    /**
     * The number of elapsed times since the starting of timer.
     */
    protected  long tickCount;
    
    /**
     * The elapsed time between two timer ticks.
     */
    protected  long period;
    
    /**
     * Constructor.
     * <br>Starts the timer.
     * @param delay the time span before entering the timer.
     * @param period the elapsed time between two time ticks.
     */
    public PeriodicTimer(long  delay, long period, TickListener listener, int priority) {
	super("Timer ("+period+")");

	// The schedule is anchored here, so the delay counts from construction, not from when the
	// thread first runs.
	startTime = System.currentTimeMillis();
	this.delay = delay;
	this.period = period;		
	listeners = new ArrayList(10);
	if (listener!=null) listeners.add(listener);
	
	try {
	    // A priority outside MIN_PRIORITY..MAX_PRIORITY, or a change that is denied, throws and is
	    // reported through Assert.
	    setPriority(priority);
	} catch (Exception e) {
	    Assert.check(false, 
			 "Unable to set timer's thread priority. Caught:"+e);
	};
		
	// Started last so that every field above is set before run reads it.
	start();
    }
  
    
    /**
     * Constructor.
     * <br>Starts the timer
     * @param period the time span before entering the timer and the
     * elapsed time between two time ticks.
     */
    public PeriodicTimer(long period, TickListener listener, int priority) {
	this(period, period, listener, priority);
    }
    
    /**
     * Constructor.
     * <br>Starts the timer.
     * <br>The thread priority is set to <code>Thread.NORM_PRIORITY</code>.
     * @param delay the time span before entering the timer.
     * @param period the elapsed time between two time ticks.
     */
    public PeriodicTimer(long delay, long period, TickListener listener) {
	this(delay, period, listener, Thread.NORM_PRIORITY);
    }
    
    /**
     * Constructor.
     * <br>Starts the timer
     * <br>The thread priority is set to <code>Thread.NORM_PRIORITY</code>.
     * @param period the time span before entering the timer and the
     * elapsed time between two time ticks.
     */
    public PeriodicTimer(long period,TickListener listener) {
	this(period, period, listener, Thread.NORM_PRIORITY);
    }
    
    /**
     * Adds a listener to the list a listeners.
     * <br>A listener <code>l</code> is notified of a timer tick 
     * through the method <code>l.onTick(this)</code>.
     * <br>If the listener has already been added <code>this</code> method is no-op.
     * @param listener the listener
     */
    public synchronized void addListener(TickListener listener) {
	// Duplicates are detected with equals, so a listener is called at most once per tick.
	if (!listeners.contains(listener))
	    listeners.add(listener);
    }

    /**
     * Removes a listener from the list of listeners.
     * <br>This method remove only one element in the list of listeners.
     * <br>Removing a listener which has not been added has no effect.
     * @param listener the listener
     */
    public synchronized void removeListener(TickListener listener) {
	listeners.remove(listener);
    }


    /**
     * @see java.lang.Runnable#run
     */
    @Override
    public synchronized void run() {

	// run holds the monitor while ticking and wait releases it. Add, remove and cancel calls from
	// other threads therefore go through only between ticks.
	try {
			
	    long initialWait = startTime+delay - System.currentTimeMillis();
	    // wait(0) would block until notified, so a wait that is not positive is skipped.
	    if (initialWait > 0) wait(initialWait);

	    tickCount = 0;

	    while(!cancelled) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
		    TickListener l = (TickListener) it.next();
		    l.onTick(this);				
		}
				
		long wl;
		// Slot n is startTime+delay+n*period, so a late tick does not shift later ones, and slots
		// already past are skipped. Example: start 0, delay 100, period 50, now 260 gives n=4,
		// slot 300, wait 40.
		do {
		    wl = startTime+delay+(++tickCount)*period - System.currentTimeMillis();
		} while (wl<0);
		// A wait of exactly 0 ticks at once rather than blocking until notified.
		if (wl>0) wait(wl);
	    }
	} catch (InterruptedException e) {};
	releaseListeners();
    }
    
    /**
     * This method is used to stop definitely the current timer.
     * <br>Once an instance of timer has been cancelled, 
     * it cannot be re-used
     */
    synchronized public void cancel() {
	cancelled = true;
	// Wakes a pending wait so the loop sees the flag without waiting out the period.
	notifyAll();
    }
    
    /**
     * Called to release the list of listeners and to nullify it.
     */
    protected void releaseListeners () {
	// Runs once, when run ends; the list is dropped afterwards.
	listeners.clear();
	listeners = null;
    }
}
