/*
 * Declares the calls an upper layer makes on a forwarding layer, each of which may throw
 * ForwardingLayerException.
 */
package nus.dtn.api.fwdlayer;

import java.util.Map;

import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * Stand-in for the DTN middleware: the forwarding layer as upper layers (apps) reach it.
 */
public interface ForwardingLayerInterface {
	public Descriptor getDescriptor(String upperLayerID, String myAddress)
			throws ForwardingLayerException;

	public void releaseDescriptor(Descriptor descriptor)
			throws ForwardingLayerException;

	public String getMyAddress(Descriptor descriptor)
			throws ForwardingLayerException;

	public void setBroadcastAddress(String upperLayerID, String broadcastAddress)
			throws ForwardingLayerException;

	public String getBroadcastAddress(String upperLayerID)
			throws ForwardingLayerException;

	public void sendMessage(Descriptor descriptor, DtnMessage message,
			String destination, Map<String, String> parameters)
			throws ForwardingLayerException;

	public void addMessageListener(Descriptor descriptor,
			MessageListener messageListener) throws ForwardingLayerException;

	public void removeMessageListener(Descriptor descriptor,
			MessageListener messageListener) throws ForwardingLayerException;
}
