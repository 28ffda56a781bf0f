/*
 * Serves a component's link layer calls from the radio phone found in its context, maps each
 * descriptor it hands out to a component name, and keeps the listeners it attaches so that
 * discard() can detach them.
 */
package nus.dtn.api.linklayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * Stand-in for the DTN middleware: a component's link layer on its phone, found through the
 * component context. discard() detaches the listeners added through it.
 */
public class LinkLayerProxy implements LinkLayerInterface {
	public LinkLayerProxy(ComponentContext context) {
		phone = (Radio.Phone) context.getService(Radio.SERVICE_NAME);
	}

	@Override
	public Descriptor getDescriptor(String componentName) {
		Descriptor descriptor = new Descriptor();
		components.put(descriptor, componentName);
		return descriptor;
	}

	@Override
	public void addConnectionListener(Descriptor descriptor,
			LinkLayerConnectionListener listener) {
		phone.connectionListeners.put(components.get(descriptor), listener);
		listeners.add(listener);
	}

	@Override
	public void addNeighbourListener(NeighbourListener listener) {
		phone.neighbourListeners.add(listener);
		listeners.add(listener);
	}

	@Override
	public String getBroadcastAddress() {
		return phone.radio.broadcastAddress;
	}

	@Override
	public List<String> getNeighbourList() {
		return phone.radio.getNeighbourList(phone.address);
	}

	@Override
	public LinkLayerConnection openConnection(Descriptor descriptor, String address) {
		return new LinkLayerConnection(phone, components.get(descriptor));
	}

	@Override
	public void sendMessage(LinkLayerConnection connection, DtnMessage message,
			String address, Map<String, String> parameters) {
		phone.radio.send(connection, message, address);
	}

	@Override
	public ReceivedMessage receiveMessage(LinkLayerConnection connection, int timeout)
			throws InterruptedException {
		DtnMessage message = connection.received.poll(timeout, TimeUnit.MILLISECONDS);
		return (message == null) ? null : new ReceivedMessage(message);
	}

	@Override
	public void closeConnection(LinkLayerConnection connection) {
		connection.closed = true;
	}

	/**
	 * Detach this component from the phone's link layer
	 */
	public void discard() {
		phone.neighbourListeners.removeAll(listeners);
		phone.connectionListeners.values().removeAll(listeners);
	}

	private Radio.Phone phone;
	private Map<Descriptor, String> components = new ConcurrentHashMap<Descriptor, String>();
	private List<Object> listeners = new ArrayList<Object>();
}
