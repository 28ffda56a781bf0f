package nus.dtn.component.epidemic;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nus.dtn.api.fwdlayer.ForwardingLayerException;
import nus.dtn.api.fwdlayer.ForwardingLayerInterface;
import nus.dtn.api.fwdlayer.ForwardingLayerManager;
import nus.dtn.api.fwdlayer.MessageListener;
import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerConnectionListener;
import nus.dtn.api.linklayer.LinkLayerInterface;
import nus.dtn.api.linklayer.NeighbourListener;
import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * Forwarding Layer Implementation Class
 */
public class EpidemicRoutingImpl implements ForwardingLayerInterface {
	
	/**
	 * Constructor<br>
	 * 
	 * @param linkLayer
	 *            Link Layer Interface
	 * @throws ForwardingLayerException
	 */
	public EpidemicRoutingImpl(ComponentConfiguration config,
			LinkLayerInterface linkLayer) throws ForwardingLayerException {
		// Steps run in order. Configuration comes first because the buffers and the purging thread
		// take the timeout when they are built. Any failure here is wrapped in a
		// ForwardingLayerException.
		try {
			// The timeout is passed by value, so it must be final before the buffers below are
			// created.
			setConfiguration(config);
			
			manager = new ForwardingLayerManager();
			
			sendBuffer = new SendBuffer(timeout);
			receiveBuffer = new ReceiveBuffer(timeout);
			
			this.linkLayer = linkLayer;
			linkDescriptor = linkLayer.getDescriptor("nus.dtn.component.epidemic");
			// Both listeners share this instance's manager and buffers. Every buffer access is
			// guarded by synchronizing on the buffer object itself.
			LinkLayerConnectionListener connectionListener = new FwdLayerConnectionListener(manager, sendBuffer, receiveBuffer, linkLayer, linkDescriptor);
			linkLayer.addConnectionListener(linkDescriptor, connectionListener);
			NeighbourListener neighbourListener = new FwdLayerNeighbourListener(manager, sendBuffer, linkLayer, linkDescriptor);
			linkLayer.addNeighbourListener(neighbourListener);
			
			// The purging thread starts last, so it only sees fully built buffers.
			purgingThread = new PurgingThread(timeout, sendBuffer, receiveBuffer);
			purgingThread.start();
		} catch (Exception e) {
			throw new ForwardingLayerException(
					"Unable to initialise Epidemic Fwd layer", e);
		}
	}
	
	/**
	 * Parse and store optional configuration properties. The following optional properties may be configured: <br/>
	 * messageTimeout: timeout period in milliseconds for buffered messages
	 * 
	 * 
	 * @param config
	 *            Configuration properties for the Activator
	 * 
	 */
	private void setConfiguration(ComponentConfiguration config)
			throws ForwardingLayerException {
		// A null config keeps the default timeout of 300000 ms.
		if (config == null) return;
		
		if (config.getStringValue("configName") == null)
			config.addProperty("configName", "any");
		
		// The current timeout is the fallback when messageTimeout is absent.
		timeout = config.getIntegerValue("messageTimeout", timeout);
		// Values below 1000 ms are rejected; 1000 itself is accepted.
		if (timeout < 1000) {
			throw new ForwardingLayerException("Message timeout incorrect, must be greater than 1 sec");
		}
	}
	
	/**
	 * Stop Forwarding Layer. Discard manager
	 */
	public void stop() {
		// Interrupting the purging thread ends its sleep with an InterruptedException, which ends
		// its loop. The buffers are not cleared.
		manager.discard();
		purgingThread.interrupt();
	}
	
	/**
	 * Allocate a descriptor for the given (Upper layer ID, User Name) tuple for
	 * all subsequent access to the Forwarding Layer<br>
	 * User Name is the name of the user on the device which must be unique
	 * within an upper layer ID
	 * 
	 * @param upperLayerID
	 *            ID of the upper layer
	 * @param myAddress
	 *            Name of the user on the upper layer
	 * 
	 * @return Descriptor instance containing the descriptor
	 * @throws ForwardingLayerException
	 */
	public Descriptor getDescriptor(String upperLayerID, String myAddress)
			throws ForwardingLayerException {
		// A false result from addDescriptor is reported as a duplicate tuple instead of returning
		// the existing descriptor.
		if (manager.addDescriptor(upperLayerID, myAddress)) {
			return manager.getDescriptor(upperLayerID, myAddress);
		} else {
			throw new ForwardingLayerException(
					"(Upper layer ID, User Name) tuple already exists");
		}
	}

	/**
	 * Release the descriptor after use<br>
	 * Also used when the Forwarding Layer discards an invalid descriptor
	 * 
	 * @param descriptor
	 *            Descriptor which is to be released
	 * @throws ForwardingLayerException
	 */
	public void releaseDescriptor(Descriptor descriptor)
			throws ForwardingLayerException {
		manager.removeDescriptor(descriptor);
	}

	/**
	 * Get the local address for this descriptor
	 */
	@Override
	public String getMyAddress(Descriptor descriptor)
			throws ForwardingLayerException {
		String myAddress = manager.getUserName(descriptor);
		if (myAddress == null) {
			throw new ForwardingLayerException("Descriptor does not exist");
		}
		return myAddress;
	}
	
	/**
	 * Set the broadcast address to be used for sending messages to everyone
	 * who is present in this Upper Layer ID<br>
	 * 
	 * @param upperLayerID
	 *            ID of the upper layer
	 * @param broadcastAddress
	 *            Broadcast address (used by upper layer to send Forwarding
	 *            Layer broadcast messages)
	 * @throws ForwardingLayerException
	 */
	public void setBroadcastAddress(String upperLayerID, String broadcastAddress)
			throws ForwardingLayerException {
		manager.setBroadcastAddress(upperLayerID, broadcastAddress);
	}

	/**
	 * Get the broadcast address for an upper layer ID
	 * 
	 * @param upperLayerID
	 *            ID of the upper layer
	 * 
	 * @return Broadcast address for specified upper layer ID
	 * @throws ForwardingLayerException
	 */
	public String getBroadcastAddress(String upperLayerID)
			throws ForwardingLayerException {
		return manager.getBroadcastAddress(upperLayerID);
	}
	
	/**
	 * Send a message to the Forwarding Layer which is destined for another user
	 * (identified by unique Destination Name) anywhere<br>
	 * upperLayerID and sourceID is automatically added<br>
	 * For sending a broadcast message, upper layer should use the broadcast
	 * address previously set up<br>
	 * 
	 * @param descriptor
	 *            Forwarder allocated descriptor to be used to access
	 *            Forwarding Layer
	 * @param message
	 *            Message to be sent
	 * @param destination
	 *            Address of the user on the device to whom message is to be
	 *            sent
	 * @param parameters
	 *            Optional delivery parameters; these are ignored
	 * @throws ForwardingLayerException
	 */
	@Override
	public void sendMessage(Descriptor descriptor, DtnMessage message,
			String destination, Map<String, String> parameters)
			throws ForwardingLayerException {
		// A destination with a user on this phone is delivered locally only. The broadcast address
		// is delivered to every local user and then flooded. Any other destination is only flooded
		// and buffered.
		try {
			String myAddress = manager.getUserName(descriptor);
			String upperLayerID = manager.getUpperLayerID(descriptor);
			if (myAddress == null || upperLayerID == null) {
				throw new ForwardingLayerException("Descriptor does not exist");
			}
			
			// The message is rewound before any listener or the link layer reads it.
			message.rewindAll();
			String allUsers = manager.getBroadcastAddress(upperLayerID);
			boolean sendAndBuffer = true;
			
			if (manager.isUserOnThisPhone(destination, upperLayerID)) {
				sendAndBuffer = false;
				List<MessageListener> listenerList = manager.getMessageListenerList(upperLayerID, destination);
				for (MessageListener listener: listenerList) {
					listener.onMessageReceived(myAddress, destination, message);
				}
			} else if (destination.equals(allUsers)) {
				List<String> userList = manager.getUserList(upperLayerID);
				for (String user: userList) {
					List<MessageListener> listenerList = manager.getMessageListenerList(upperLayerID, user);
					for (MessageListener listener: listenerList) {
						listener.onMessageReceived(myAddress, destination, message);
					}
				}
			}
			
			if (!sendAndBuffer) { return; }
			
			// The value lies in the range 0 to Integer.MAX_VALUE - 1. For example, 0.5 gives
			// 1073741823. Together with the source it identifies the message for duplicate
			// detection.
			int sequenceNumber = (int)(Math.random() * Integer.MAX_VALUE);
			// The message is recorded as received before flooding. Copies that neighbours flood
			// back are then dropped instead of being delivered and buffered again.
			synchronized(receiveBuffer) {
				receiveBuffer.updateTimestamps();
				receiveBuffer.addReceived(new ReceivedMessageMetadata(myAddress, sequenceNumber));
			}

			// Header layout is type, source, destination, upper layer ID, age, sequence number.
			// FwdLayerConnectionListener reads the fields in exactly this order. Age starts at 0.
			message.addHeader()
				   .writeString("Data")
				   .writeString(myAddress)
				   .writeString(destination)
				   .writeString(upperLayerID)
				   .writeInt(0)
				   .writeInt(sequenceNumber);
			
			// Query neighbours and send message
			DtnMessage fin = new DtnMessage();
			// FIN ends the stream on a connection. The receiver stops reading at any type other
			// than Data.
			fin.addHeader()
			   .writeString("FIN");
			// With a link broadcast address, one transmission covers all neighbours; otherwise
			// each neighbour gets its own connection. Send failures are logged per peer, and the
			// message is still buffered.
			String broadcastAddress = linkLayer.getBroadcastAddress();
			if (broadcastAddress != null) {
				LinkLayerConnection connection = null;
				try {
					connection = linkLayer.openConnection(linkDescriptor, broadcastAddress);
					linkLayer.sendMessage(connection, message, broadcastAddress, null);
					linkLayer.sendMessage(connection, fin, broadcastAddress, null);
				} catch (Exception e) {
					Log.e("EpidemicRouting", "sendMessage(): Unable to send message", e);
				} finally {
					try {
						// closeConnection also runs when openConnection failed and connection is
						// null. Any exception it throws is ignored.
						linkLayer.closeConnection(connection);
					} catch (Exception e) {}
				}
			} else {
				List<String> neighbourList = linkLayer.getNeighbourList();
				for (String neighbour: neighbourList) {
					LinkLayerConnection connection = null;
					try {
						connection = linkLayer.openConnection(linkDescriptor, neighbour);
						
						Log.i("EpidemicRouting", "Sending message to " + neighbour + ": Source: " + myAddress + ": Dest: " + destination);
						linkLayer.sendMessage(connection, message, neighbour, null);
						Log.i("EpidemicRouting", "Sending FIN message to " + neighbour);
						linkLayer.sendMessage(connection, fin, neighbour, null);
						Log.i("EpidemicRouting", "Sent FIN message to " + neighbour);
					} catch (Exception e) {
						Log.e("EpidemicRouting", "sendMessage(): Unable to send message", e);
					} finally {
						try {
							linkLayer.closeConnection(connection);
						} catch (Exception e) {}
					}
				}
			}
			
			// The buffered copy holds only the payload. FwdLayerNeighbourListener writes a fresh
			// header each time it forwards.
			message.removeHeader(); // remove header to buffer clean message
			MessageHeader header = new MessageHeader(myAddress, destination, upperLayerID, 0, 0, sequenceNumber);
			synchronized (sendBuffer) {
				sendBuffer.updateTimestamps();
				sendBuffer.addMessage(message, header); // store message
			}
		} catch (Exception e) {
			// Every failure, including an unknown descriptor, surfaces as a
			// ForwardingLayerException.
			throw new ForwardingLayerException("Unable to send message", e);
		}
	}
	
	/**
	 * Add message listener to specified descriptor<br>
	 * If any buffered messages are addressed to the newly registered username
	 * or to the broadcast address, then the messages are sent to the
	 * onMessageReceived() method of the messageListener<br>
	 * Buffered messages addressed to the user are removed from the buffer
	 * once delivered
	 * 
	 * @param descriptor
	 *            Forwarder allocated descriptor
	 * @param messageListener
	 *            Message Listener upper layer interface
	 * @throws ForwardingLayerException
	 */
	@Override
	public void addMessageListener(Descriptor descriptor,
			MessageListener messageListener) throws ForwardingLayerException {
		// The listener is registered before the descriptor is checked.
		manager.addMessageListener(descriptor, messageListener);
		String user = manager.getUserName(descriptor);
		String upperLayerID = manager.getUpperLayerID(descriptor);
		if (user == null || upperLayerID == null) {
			throw new ForwardingLayerException("Descriptor does not exist");
		}
		String broadcastAddress = manager.getBroadcastAddress(upperLayerID);
		synchronized (sendBuffer) {
			sendBuffer.updateTimestamps(); // update timestamps
			Iterator<SendBuffer.Entry> it = sendBuffer.iterator();
			while (it.hasNext()) {
				SendBuffer.Entry entry = it.next();
				MessageHeader header = entry.header;
				DtnMessage message = entry.message;
				// Broadcast and unicast entries must both match the listener's upper layer ID.
				if ((header.destination.equals(broadcastAddress) || header.destination.equals(user))
						&& header.upperLayerID.equals(upperLayerID)) {
					// Unicast entries are removed once delivered. Broadcast entries stay, so they
					// are still flooded to neighbours and delivered to later listeners.
					if (!header.destination.equals(broadcastAddress)) {
						it.remove();
					}
					// The listener is called while the sendBuffer lock is held.
					messageListener.onMessageReceived(header.source, header.destination, message);
				}
			}
		}
	}
	
	/**
	 * Delete message listener from specified descriptor
	 * 
	 * @param descriptor
	 *            Forwarder allocated descriptor
	 * @param messageListener
	 *            Message Listener upper layer interface
	 * @throws ForwardingLayerException
	 */
	public void removeMessageListener(Descriptor descriptor,
			MessageListener messageListener) throws ForwardingLayerException {
		manager.removeMessageListener(descriptor, messageListener);
	}

	/**
	 * Class to manage descriptors and associated MessageListeners
	 */
	private ForwardingLayerManager manager;

	/**
	 * Link Layer Interface
	 */
	private LinkLayerInterface linkLayer;
	/**
	 * Identifies this component to the link layer when connections are opened and listeners are
	 * added.
	 */
	private Descriptor linkDescriptor;
	
	/**
	 * Buffer for outgoing/in transit messages
	 */
	private SendBuffer sendBuffer;
	
	/**
	 * Buffer for received messages
	 */
	private ReceiveBuffer receiveBuffer;
	
	/**
	 * Purging thread
	 */
	private Thread purgingThread;
	
	/**
	 * Timeout period for buffered messages
	 */
	private int timeout = 300000; // default timeout value
}
