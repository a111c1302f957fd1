package calrevik.client;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import calrevik.util.ResourceBundle;

/**
 * This class identifies a particular source in a query and keeps information
 * about this source and its state.
 */
public class SourceState implements SourceInfo, Cloneable {

	//attempts of search in the source so far
	private int attempts = 0;
	//progress of the search in the source
	private int progress = 0;
	//tally in the source
	private int tally = 0;
	//name of the source 
	private String name = null;
	//current state of the source
	private int state = 0;
	//delay code of the source, between 60 and 67
	private int delay = 60;

	/**
	 * Creates a new source state with the given name.
	 * 
	 * @param name name of the source.
	 */
	
	SourceState(String name) {
		// A new source starts in state 0 with delay 60 and zero counters.
		this.name = name;
	}
	
	/**
	 * Creates a new source state reading it from the data input.
	 * 
	 * @param in data input with the source description.
	 */ 
	
	SourceState(DataInput in) throws IOException {
		// Values are taken as read: the delay is not limited to 60 to 67 here, unlike in setDelay.
		readFrom(in);
	}
	
	/**
	 * Resets the counters for this source.
	 */
	 
	public void resetCounts() {
		// State and delay are left unchanged.
		attempts = 0;
		progress = 0;
		tally = 0;
	}

	/**
	 * Gets the name of the source for the state.
	 * 
	 * @return name of the source.
	 */
	
	public String getName() {
		return name;
	}

	/**
	 * Asks for the state of the source.
	 * 
	 * @return state of the source.
	 */

	public int getState() {
		return state;
	}

	/**
	 * Asks for the delay of the source.
	 * 
	 * @return the delay.
	 */

	public int getDelay() {
		return delay;
	}

	/**
	 * Notifies an attempt to start a search in the source. Only a source in
	 * state 0, 5 or 6 moves to state 3, and its counters are reset.
	 */

	protected void begin() {
		
		// In state 3 or 4 this does nothing and keeps the counters, so a running search is not
		// restarted.
		if ((state == 0) || (state == 5) || (state == 6)) {
			state = 3;
			attempts = 0;
			progress = 0;
			tally = 0;
		}
	}

	/**
	 * Notifies the progress of the search in the source, moving it to state 4
	 * only if the source is in state 3 or 4.
	 * 
	 * @param numberOfRecords number of records inspected from the source.
	 */

	protected void addProgress(int numberOfRecords) {

		// Progress accumulates across calls. For example, from state 3, adding 10 and then 5 gives
		// state 4 with progress 15. In any other state the records are ignored.
		if ((state == 3) || (state == 4)) {
			state = 4;
			progress = progress + numberOfRecords;
		}
	}

	/**
	 * Notifies the completion of the query in the source, moving to state 5
	 * only if the source is in state 3 or 4.
	 */

	protected void complete() {
		
		if ((state == 3) || (state == 4)) {
			state = 5;
		}
	}

	/**
	 * Restores the delay of the source to its default of 60. A source in
	 * state 3 moves to state 6.
	 */
	
	protected void restoreDelay() {
		// In state 3, setDelay moves the source to state 6. The assignment below then forces the
		// delay back to 60 in every state, and in state 4 the state does not change.
		if (state == 3) {
			setDelay(60);
		}
		delay = 60;
	}

	/**
	 * Tells the source to wait with the given delay. Delays outside 60 to 67
	 * are replaced by 60. A source in state 4 is completed instead; only a
	 * source in state 3 moves to state 6 and takes the new delay.
	 * 
	 * @param delay delay value for the source.
	 */

	protected void setDelay(int delay) {

		// Any value outside 60 to 67 becomes 60. For example, both 59 and 70 become 60.
		if ((delay != 61) && (delay != 62) && (delay != 63) && (delay != 64)
				&& (delay != 65) && (delay != 66) && (delay != 67) && (delay != 60)) {
			delay = 60;
		}

		// In state 4 the requested delay is discarded and the source completes to state 5. In
		// states other than 3 and 4, neither state nor delay changes.
		if (state == 4) {
			complete();
		} else if (state == 3) {
			state = 6;
			this.delay = delay;
		}
	}

  /**
   * Accepts a new progress value for the source; the value is ignored.
   * 
   * @param progress new progress value of the source.
   */
	
	protected void setProgress(int progress) {
	}

  /**
   * Changes the tally of the search in the source to the given one.
   * 
   * @param tally new tally value of the source.
   */
	
	protected void setTally(int tally) {
		this.tally = tally;
	}

  /**
   * Answers the progress of the query in the source.
   * 
   * @return an integer with the number of records visited so far.
   */

	public int getProgress() {
		// Goes through getCurrentProgress, so an override of that method also changes what this
		// returns.
		return getCurrentProgress();
	}

  /**
   * Answers the tally of the search in the source.
   * 
   * @return an integer with the current tally of the search in the source.
   */
	
	public int getTally() {
		return tally;
	}

  /**
   * Answers the number of records visited so far in the source.
   * 
   * @return the current progress value.
   */

	protected int getCurrentProgress() {
		return progress;
	}
	 
  /**
   * Answers the long representation of the state to be shown on screen. 
   */ 
	public String toString() {
		 // The state is shown as its number, not as a name.
		 return ResourceBundle.getCompoundMessage("SourceState.StringInfo", 
																							new String [] {name,
																														 String.valueOf(state),
																														 String.valueOf(progress),
																														 String.valueOf(tally)});
	}

	/**
	 * Creates an exact copy of this object.
	 * 
	 * @return a copy of this object.
	 */

	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Writes the state of the source to the stream given. Delay is also written. 
	 * 
	 * @param out stream where the source state has to be written.
	 * 
	 * @exception IOException if anything goes wrong with the stream.
	 */
	
	public void writeTo(DataOutput out) throws IOException {
		// The field order here must match readFrom exactly.
		out.writeUTF(name);	
		out.writeInt(attempts);
		out.writeInt(progress);
		out.writeInt(tally);
		out.writeInt(state);	
		out.writeInt(delay);
	}
	
	/**
	 * Checks whether this object is equal to the given one. Both objects have to
	 * have the same instance values. Using this method one of the two objects
	 * has to be a valid reference to a source state.
	 * 
	 * @return true if both objects are equally value and false otherwise.
	 */
	
	public boolean equals(Object anObject) {
		
		SourceState other = null;
		
		if ((anObject instanceof SourceState) == false) {
			return false;
		} else {
			other = (SourceState) anObject;
		}
		
		// The name must not be null here, or this throws NullPointerException.
		if (name.equals(other.name) == false) {
			return false;
		} else if (attempts != other.attempts) {
			return false;
		} else if (progress != other.progress) {
			return false;
		} else if (tally != other.tally) {
			return false;
		} else if (state != other.state) {
			return false;
		} else if (delay != other.delay) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Gets a hash code for this attribute. The hash code is the hash code of the
	 * name of the source state.
	 * 
	 * @return the integer hash code of this attribute.
	 */

	public int hashCode() {
		// Consistent with equals, because equal states always have equal names.
		return name.hashCode();
	}
	
	/**
	 * Reads the state of the source from the stream given. Delay is also read. 
	 * 
	 * @param in stream with the state.
	 * 
	 * @exception IOException if anything goes wrong with the stream. 
	 */
	 	
	private void readFrom(DataInput in) throws IOException {
		name = in.readUTF();
		attempts = in.readInt();
		progress = in.readInt();
		tally = in.readInt();
		state = in.readInt();
		delay = in.readInt();
	}
}
