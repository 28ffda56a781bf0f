package nus.dtn.api.linklayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.util.DtnMessage;

/**
 * Stand-in for the radio: the phones of one process, which pairs of them are in range, and the
 * messages that they send each other. Each phone that a message reaches gets its own copy. The
 * radio may have a link broadcast address that reaches every phone in range at once. No listener
 * is called while the radio holds its lock.
 */
public class Radio {
	/**
	 * @param broadcastAddress
	 *            link broadcast address, or null for none
	 */
	public Radio(String broadcastAddress) {
		this.broadcastAddress = broadcastAddress;
	}

	/**
	 * Put a phone with the address on the radio; its link layer joins the phone's context
	 */
	public synchronized void addPhone(String address, ComponentContext context) {
		Phone phone = new Phone(address);
		phones.put(address, phone);
		context.registerService(SERVICE_NAME, phone);
	}

	/**
	 * Put two phones in range or out of range; each is told of the other when that changes
	 */
	public void setInRange(String address1, String address2, boolean inRange) {
		Phone phone1, phone2;
		boolean changed;
		synchronized (this) {
			phone1 = phones.get(address1);
			phone2 = phones.get(address2);
			Set<String> pair = new HashSet<String>(Arrays.asList(address1, address2));
			changed = inRange ? inRangePairs.add(pair) : inRangePairs.remove(pair);
		}
		if (changed) {
			for (NeighbourListener listener: phone1.neighbourListeners) {
				listener.onNeighbourEvent(address2, inRange);
			}
			for (NeighbourListener listener: phone2.neighbourListeners) {
				listener.onNeighbourEvent(address1, inRange);
			}
		}
	}

	synchronized List<String> getNeighbourList(String address) {
		List<String> neighbours = new ArrayList<String>();
		for (String other: phones.keySet()) {
			if (inRangePairs.contains(new HashSet<String>(Arrays.asList(address, other)))) {
				neighbours.add(other);
			}
		}
		return neighbours;
	}

	/**
	 * Give a copy of the message to the neighbour with the address, or to every neighbour at the
	 * link broadcast address. A connection's first message on a phone opens the other end there.
	 */
	void send(LinkLayerConnection connection, DtnMessage message, String address) {
		if (connection.closed) {
			throw new IllegalStateException("Connection closed");
		}
		List<Phone> targets = new ArrayList<Phone>();
		synchronized (this) {
			for (String neighbour: getNeighbourList(connection.phone.address)) {
				if (neighbour.equals(address) || address.equals(broadcastAddress)) {
					targets.add(phones.get(neighbour));
				}
			}
		}
		for (Phone target: targets) {
			DtnMessage copy = transmit(message);
			LinkLayerConnection peer = connection.peers.get(target);
			if (peer == null) {
				peer = new LinkLayerConnection(target, connection.component);
				connection.peers.put(target, peer);
				LinkLayerConnectionListener listener = target.connectionListeners.get(connection.component);
				if (listener != null) {
					listener.onConnectionEvent(peer, Arrays.asList(connection.phone.address), copy);
				}
			} else if (peer.closed) {
				throw new IllegalStateException("Connection closed by " + target.address);
			} else {
				peer.received.add(copy);
			}
		}
	}

	/**
	 * The copy that goes over the air, read from its start
	 */
	private static DtnMessage transmit(DtnMessage message) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(message);
			out.close();
			return (DtnMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to transmit message", e);
		}
	}

	/**
	 * The link layer of one phone, as it stands in the phone's context
	 */
	class Phone {
		Phone(String address) {
			this.address = address;
		}

		Radio radio = Radio.this;
		String address;
		List<NeighbourListener> neighbourListeners = new CopyOnWriteArrayList<NeighbourListener>();
		Map<String, LinkLayerConnectionListener> connectionListeners = new ConcurrentHashMap<String, LinkLayerConnectionListener>();
	}

	/**
	 * Name of a phone's link layer in its context
	 */
	static final String SERVICE_NAME = "linkLayer";

	String broadcastAddress;
	private Map<String, Phone> phones = new HashMap<String, Phone>();
	private Set<Set<String>> inRangePairs = new HashSet<Set<String>>();
}
