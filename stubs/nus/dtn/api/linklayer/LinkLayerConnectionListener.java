package nus.dtn.api.linklayer;

import java.util.List;

import nus.dtn.util.DtnMessage;

/**
 * Stand-in for the DTN middleware: told when a peer opens a connection, with the connection's
 * first message.
 */
public interface LinkLayerConnectionListener {
	public void onConnectionEvent(LinkLayerConnection connection,
			List<String> neighbours, DtnMessage firstMessage);
}
