package nus.dtn.api.linklayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import nus.dtn.util.DtnMessage;

/**
 * Stand-in for the radio: one end of a connection of a component on a phone. The end that opened
 * it knows the end made on each phone that it reached; a receiving end queues what comes in after
 * the first message.
 */
public class LinkLayerConnection {
	LinkLayerConnection(Radio.Phone phone, String component) {
		this.phone = phone;
		this.component = component;
	}

	Radio.Phone phone;
	String component;
	Map<Radio.Phone, LinkLayerConnection> peers = new HashMap<Radio.Phone, LinkLayerConnection>();
	BlockingQueue<DtnMessage> received = new LinkedBlockingQueue<DtnMessage>();
	volatile boolean closed = false;
}
