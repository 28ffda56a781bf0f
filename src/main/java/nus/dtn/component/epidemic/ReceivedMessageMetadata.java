/*
 * Identifies a seen message by its source and sequence number. equals and hashCode use only that
 * pair, so two copies of ("alice", 1) make one key. A null source makes both methods throw.
 */
package nus.dtn.component.epidemic;

/**
 * Source and sequence number of a seen message, the key of ReceiveBuffer. Two records of the same
 * pair are equal.
 */
class ReceivedMessageMetadata {
	public ReceivedMessageMetadata(String src, int seqNum) {
		this.source = src;
		this.sequenceNumber = seqNum;
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ReceivedMessageMetadata)) { return false; }
		ReceivedMessageMetadata metadata = (ReceivedMessageMetadata) other;
		return source.equals(metadata.source) && sequenceNumber == metadata.sequenceNumber;
	}
	
	@Override
	public int hashCode() {
		return 31 * source.hashCode() + sequenceNumber;
	}
	
	public String source;
	public int sequenceNumber;
}
