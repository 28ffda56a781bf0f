package nus.dtn.api.fwdlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nus.dtn.util.Descriptor;

/**
 * Stand-in for the DTN middleware: keeps the (upper layer ID, user name) pairs of a forwarding
 * layer with their descriptors, the listeners of each descriptor and the broadcast address of
 * each upper layer. Lists it returns are copies.
 */
public class ForwardingLayerManager {
	/**
	 * @return false when the pair already has a descriptor
	 */
	public synchronized boolean addDescriptor(String upperLayerID, String user) {
		List<String> pair = Arrays.asList(upperLayerID, user);
		if (descriptors.containsKey(pair)) {
			return false;
		}
		Descriptor descriptor = new Descriptor();
		descriptors.put(pair, descriptor);
		pairs.put(descriptor, pair);
		listeners.put(descriptor, new ArrayList<MessageListener>());
		return true;
	}

	public synchronized Descriptor getDescriptor(String upperLayerID, String user) {
		return descriptors.get(Arrays.asList(upperLayerID, user));
	}

	public synchronized void removeDescriptor(Descriptor descriptor) {
		List<String> pair = pairs.remove(descriptor);
		if (pair != null) {
			descriptors.remove(pair);
		}
		listeners.remove(descriptor);
	}

	/**
	 * @return the user name of the descriptor, or null when it is unknown
	 */
	public synchronized String getUserName(Descriptor descriptor) {
		List<String> pair = pairs.get(descriptor);
		return (pair == null) ? null : pair.get(1);
	}

	/**
	 * @return the upper layer ID of the descriptor, or null when it is unknown
	 */
	public synchronized String getUpperLayerID(Descriptor descriptor) {
		List<String> pair = pairs.get(descriptor);
		return (pair == null) ? null : pair.get(0);
	}

	public synchronized void setBroadcastAddress(String upperLayerID, String broadcastAddress) {
		broadcastAddresses.put(upperLayerID, broadcastAddress);
	}

	public synchronized String getBroadcastAddress(String upperLayerID) {
		return broadcastAddresses.get(upperLayerID);
	}

	public synchronized boolean isUserOnThisPhone(String user, String upperLayerID) {
		return descriptors.containsKey(Arrays.asList(upperLayerID, user));
	}

	/**
	 * @return the users registered under the upper layer ID
	 */
	public synchronized List<String> getUserList(String upperLayerID) {
		List<String> users = new ArrayList<String>();
		for (List<String> pair: pairs.values()) {
			if (pair.get(0).equals(upperLayerID)) {
				users.add(pair.get(1));
			}
		}
		return users;
	}

	public synchronized List<MessageListener> getMessageListenerList(String upperLayerID, String user) {
		List<MessageListener> list = listeners.get(getDescriptor(upperLayerID, user));
		return (list == null) ? new ArrayList<MessageListener>() : new ArrayList<MessageListener>(list);
	}

	/**
	 * A listener for an unknown descriptor is not kept
	 */
	public synchronized void addMessageListener(Descriptor descriptor, MessageListener listener) {
		List<MessageListener> list = listeners.get(descriptor);
		if (list != null) {
			list.add(listener);
		}
	}

	public synchronized void removeMessageListener(Descriptor descriptor, MessageListener listener) {
		List<MessageListener> list = listeners.get(descriptor);
		if (list != null) {
			list.remove(listener);
		}
	}

	/**
	 * Forget every pair, listener and broadcast address
	 */
	public synchronized void discard() {
		descriptors.clear();
		pairs.clear();
		listeners.clear();
		broadcastAddresses.clear();
	}

	private Map<List<String>, Descriptor> descriptors = new HashMap<List<String>, Descriptor>();
	private Map<Descriptor, List<String>> pairs = new HashMap<Descriptor, List<String>>();
	private Map<Descriptor, List<MessageListener>> listeners = new HashMap<Descriptor, List<MessageListener>>();
	private Map<String, String> broadcastAddresses = new HashMap<String, String>();
}
