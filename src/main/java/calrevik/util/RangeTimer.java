/*
 * Raises a start event and a stop event to registered TimerListeners at given clock times, with a
 * one-day period. Scheduling builds two PeriodicTimer tasks with this object as their tick target;
 * onTick tells them apart by identity and notifies a snapshot of the listeners. A nonzero
 * millisPerDay shrinks each day to that many milliseconds, scaling both the first delay and the
 * period.
 */
package calrevik.util;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class RangeTimer implements TickListener {

  public static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

  private List listeners;
  private PeriodicTimer startTask = null;
  private PeriodicTimer stopTask = null;
  /**
   * Zero means real days; a positive value is the length of one simulated day in milliseconds.
   */
  private long periodScale;

  public RangeTimer(TimerListener listener) {
    this(listener, 0);
  }

  public RangeTimer(TimerListener listener, int millisPerDay) {
    listeners = new ArrayList(10);
    addListener(listener);
    periodScale = millisPerDay;
  }

  public RangeTimer(TimerListener listener, int startHH, int startMM, int stopHH, int stopMM) {
    this(listener, 0, startHH, startMM, stopHH, stopMM);
  }

  public RangeTimer(TimerListener listener, int millisPerDay, int startHH, int startMM, int stopHH, int stopMM) {
    this(listener, millisPerDay);
    reschedule(startHH, startMM, stopHH, stopMM);
  }

  public void schedule(int startHH, int startMM, int stopHH, int stopMM) {
    reschedule(startHH, startMM, stopHH, stopMM);
  }

  public synchronized void addListener(TimerListener listener) {
    if (listeners.contains(listener) == false) {
      listeners.add(listener);
    }
  }

  public synchronized void removeListener(TimerListener listener) {
    listeners.remove(listener);
  }

  public void onTick(Object tick) {
    if (tick == startTask) {
      Thread.currentThread().setName("RangeTimer - start");
      notifyListeners(true);
    } else if (tick == stopTask) {
      Thread.currentThread().setName("RangeTimer - stop");
      notifyListeners(false);
    }
  }

  /**
   * True only when a time scale is set; it does not say whether tasks are scheduled.
   */
  public boolean isActive() {
    return periodScale > 0;
  }

  public void dispose() {
    if (startTask != null) {
      startTask.cancel();
    }
    startTask = null;

    if (stopTask != null) {
      stopTask.cancel();
    }
    stopTask = null;

    listeners.clear();
    listeners = null;
  }

  private void reschedule(int startHH, int startMM, int stopHH, int stopMM) {
    GregorianCalendar start = atTime(new GregorianCalendar(), startHH, startMM);
    // Stop is placed relative to start, so it never precedes it. At 10:00 with 22:00 to 06:00,
    // start is today 22:00 and stop is tomorrow 06:00; with 09:00 to 17:00, both fall tomorrow.
    // Seconds are zeroed but milliseconds are kept.
    GregorianCalendar stop = atTime(start, stopHH, stopMM);

    long delay = start.getTime().getTime() - System.currentTimeMillis();
    long expiry = stop.getTime().getTime() - System.currentTimeMillis();

    // Rescheduling cancels any earlier task so that only one start timer and one stop timer run.
    if (startTask != null) {
      startTask.cancel();
    }
    startTask = createTask(delay);
    if (stopTask != null) {
      stopTask.cancel();
    }
    stopTask = createTask(expiry);
  }

  private GregorianCalendar atTime(GregorianCalendar now, int hh, int mm) {
    GregorianCalendar date = (GregorianCalendar) now.clone();
    date.set(GregorianCalendar.HOUR_OF_DAY, hh);
    date.set(GregorianCalendar.MINUTE, mm);
    date.set(GregorianCalendar.SECOND, 0);
    if (date.before(now)) {
      date.add(GregorianCalendar.DATE, 1);
    }
    return date;
  }

  private PeriodicTimer createTask(long duration) {
    long period = 1 * MILLIS_PER_DAY;
    if (periodScale > 0) {
      // a scaled "day" lasts periodScale milliseconds
      period = periodScale;
      // For a six-hour delay and a 60000 ms day: 21600000 × 60000 / 86400000 = 15000 ms.
      double scaledDuration = ((double) duration * periodScale) / MILLIS_PER_DAY;
      duration = (long) scaledDuration;
    }
    return new PeriodicTimer(duration, period, this);
  }

  private void notifyListeners(boolean isStart) {
    TimerListener listener;
    List current;
    synchronized (this) {
      // Callbacks run on a copy outside the lock, so listeners may add or remove listeners without
      // disturbing the iteration.
      current = new ArrayList(listeners);
    }
    for (Iterator it = current.iterator(); it.hasNext(); ) {
      listener = (TimerListener) it.next();
      if (isStart) {
        listener.onStart(this);
      } else {
        listener.onStop(this);
      }
    }
  }

}
