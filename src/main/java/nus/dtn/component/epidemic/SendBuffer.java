/*
 * Buffers outgoing messages with their headers in insertion order and ages them by wall-clock
 * time; calling updateTimestamps before iterating purges entries whose age reached the timeout.
 */
package nus.dtn.component.epidemic;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import nus.dtn.util.DtnMessage;

class SendBuffer implements Iterable<SendBuffer.Entry> {

    private List<Entry> buffer;
    /**
     * Milliseconds, since age grows by currentTimeMillis differences; with timeout 5000 an entry
     * is dropped once its age reaches 5000.
     */
    private int timeout;
    private long currentTime;

    public SendBuffer(int timeout) {
        this.timeout = timeout;
        this.buffer = new LinkedList<Entry>();
        this.currentTime = System.currentTimeMillis();
    }

    public void addMessage(DtnMessage message, MessageHeader header) {
        buffer.add(new Entry(message, header));
    }

    public Iterator<Entry> iterator() {
        return buffer.iterator();
    }

    // Ages every buffered message by the time elapsed since the last call and drops those past the timeout.
    public void updateTimestamps() {
        long updatedTime = System.currentTimeMillis();
        int timeDifference = (int) (updatedTime - currentTime);
        currentTime = updatedTime;

        // Zero or negative elapsed time, such as a clock set back, leaves ages unchanged, though
        // currentTime was already moved to the new reading.
        if (timeDifference <= 0) {
            return;
        }

        Iterator<Entry> it = buffer.iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            entry.header.age += timeDifference;

            if (entry.header.age >= timeout) {
                // Removal through the iterator avoids ConcurrentModificationException while
                // walking the list.
                it.remove();
            }
        }
    }

    public class Entry {
        public DtnMessage message;
        public MessageHeader header;

        public Entry(DtnMessage message, MessageHeader header) {
            this.message = message;
            this.header = header;
        }
    }
}
