package nus.dtn.api.fwdlayer;

import nus.dtn.util.DtnMessage;

/**
 * Stand-in for the DTN middleware: an upper layer's listener for the messages of one user.
 */
public interface MessageListener {
	public void onMessageReceived(String source, String destination,
			DtnMessage message);
}
