package nus.dtn.api.linklayer;

import nus.dtn.util.DtnMessage;

/**
 * Stand-in for the DTN middleware: a message received on a connection.
 */
public class ReceivedMessage {
	ReceivedMessage(DtnMessage message) {
		this.message = message;
	}

	public DtnMessage getMessage() {
		return message;
	}

	private DtnMessage message;
}
