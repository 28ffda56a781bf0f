package nus.dtn.api.linklayer;

import java.util.List;
import java.util.Map;

import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * Stand-in for the DTN middleware: the link layer of a phone as a component uses it.
 */
public interface LinkLayerInterface {
	public Descriptor getDescriptor(String componentName);

	public void addConnectionListener(Descriptor descriptor,
			LinkLayerConnectionListener listener);

	public void addNeighbourListener(NeighbourListener listener);

	/**
	 * @return the address that reaches every neighbour at once, or null when there is none
	 */
	public String getBroadcastAddress();

	public List<String> getNeighbourList();

	public LinkLayerConnection openConnection(Descriptor descriptor, String address);

	public void sendMessage(LinkLayerConnection connection, DtnMessage message,
			String address, Map<String, String> parameters);

	/**
	 * @return the next message on the connection, or null when none came within timeout ms
	 */
	public ReceivedMessage receiveMessage(LinkLayerConnection connection, int timeout)
			throws InterruptedException;

	public void closeConnection(LinkLayerConnection connection);
}
