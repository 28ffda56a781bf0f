/*
 * Mutable record of one buffered message's routing fields; the forwarding code fills it when
 * buffering and writes every field except ageOffset into the outgoing Data header.
 */
package nus.dtn.component.epidemic;

class MessageHeader {
	public MessageHeader() {
		this.source = "";
		this.destination = "";
		this.upperLayerID = "";
		this.age = 0;
		this.ageOffset = 0;
		this.sequenceNumber = 0;
	}
	
	public MessageHeader(String src, String dest, String upperLayer, int currAge, int currAgeOffset, int seqNum) {
		this.source = src;
		this.destination = dest;
		this.upperLayerID = upperLayer;
		this.age = currAge;
		this.ageOffset = currAgeOffset;
		this.sequenceNumber = seqNum;
	}
	
	public String source;
	public String destination;
	public String upperLayerID;
	public int age;
	public int ageOffset;
	/**
	 * Random per message in sendMessage; paired with source, it keys the receive buffer's
	 * duplicate check.
	 */
	public int sequenceNumber;
}
