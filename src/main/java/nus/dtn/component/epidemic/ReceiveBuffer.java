package nus.dtn.component.epidemic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Maps each seen source and sequence number pair to the milliseconds it has been held. Callers
 * synchronize on the instance.
 */
class ReceiveBuffer {
	public ReceiveBuffer(int timeout) {
		this.timeout = timeout;
		buffer = new HashMap<ReceivedMessageMetadata, Integer>();
		currentTime = System.currentTimeMillis();
	}
	
	public boolean isReceived(ReceivedMessageMetadata message) {
		return buffer.containsKey(message);
	}
	
	public void addReceived(ReceivedMessageMetadata message) {
		// Adding a pair that is already present resets its time to 0.
		buffer.put(message, new Integer(0));
	}
	
	public void updateTimestamps() {
		long updatedTime = System.currentTimeMillis();
		// Elapsed time since the last update is added to every entry. With timeout 300000, an
		// entry at 590000 plus 15000 reaches 605000, which is at least 600000, so it is removed.
		int timeDifference = (int)(updatedTime - currentTime);
		currentTime = updatedTime; // store the updated current time
		// If the clock did not advance, currentTime still moves to the new reading and entries are
		// left unchanged.
		if (timeDifference <= 0) { return; }
		Set<Map.Entry<ReceivedMessageMetadata, Integer>> entrySet = buffer.entrySet();
		Iterator<Map.Entry<ReceivedMessageMetadata, Integer>> it = entrySet.iterator();
		while (it.hasNext()) {
			Map.Entry<ReceivedMessageMetadata, Integer> entry = it.next();
			Integer timeInBuffer = entry.getValue();
			int updatedTimeInBuffer = timeInBuffer.intValue() + timeDifference; // update time in buffer
			if (updatedTimeInBuffer < 2 * timeout) { // store till two timeout periods to be sure repeats are dropped
				entry.setValue(new Integer(updatedTimeInBuffer));
			} else {
				it.remove(); // remove element from buffer
			}
		}
	}
	
	/**
	 * Buffer for received messages
	 * Timestamp represents the time for which a message is in the buffer
	 * After two timeout periods, the entry is removed from the buffer
	 */
	private Map<ReceivedMessageMetadata, Integer> buffer;
	
	/**
	 * Timeout Period for buffered messages
	 */
	private int timeout;
	
	/**
	 * Record of time at which an action is taken, so that buffer entries can be timed out
	 */
	private long currentTime;
}
