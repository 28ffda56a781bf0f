package nus.dtn.component.epidemic;

import android.util.Log;

import java.util.List;

import nus.dtn.api.fwdlayer.ForwardingLayerManager;
import nus.dtn.api.fwdlayer.MessageListener;
import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerConnectionListener;
import nus.dtn.api.linklayer.LinkLayerInterface;
import nus.dtn.api.linklayer.ReceivedMessage;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * Listener for Link Layer Connection event
 */
class FwdLayerConnectionListener implements LinkLayerConnectionListener {
	/**
	 * Constructor<br>
	 * 
	 * @param manager
	 *            Manager class for descriptors and message listeners
	 * @param sendBuffer
	 *            Send buffer for messages
	 * @param receiveBuffer
	 *            Receive buffer for messages
	 * @param linkLayer
	 *            Link layer
	 * @param linkDescriptor
	 *            Descriptor for this forwarding layer
	 */
	public FwdLayerConnectionListener(ForwardingLayerManager manager, SendBuffer sendBuffer, ReceiveBuffer receiveBuffer, LinkLayerInterface linkLayer, Descriptor linkDescriptor) {
		this.manager = manager;
		this.sendBuffer = sendBuffer;
		this.receiveBuffer = receiveBuffer;
		this.linkLayer = linkLayer;
		this.linkDescriptor = linkDescriptor;
	}

	/**
	 * Invoked when a new connection is available from a remote peer
	 * 
	 * @param connection
	 *            Connection for sending and receiving messages
	 * @param neighbours
	 *            List of other peers connected to this peer
	 * @param firstMessage
	 *            If the protocol allows a message to be transmitted with the
	 *            connection request, this parameter contains the first message
	 *            received on the connection
	 */
	@Override
	public void onConnectionEvent(final LinkLayerConnection connection,
			final List<String> neighbours, final DtnMessage firstMessage) {
		// Only the first neighbour entry is used, and only for logging.
		final String neighbour = neighbours.get(0);
		Log.i("EpidemicRouting", "Received connection from " + neighbour);
		
		// For each connection request a new thread is spawned
		Thread eventThread = new Thread() {
			// Each connection is handled on its own thread. The thread reads until FIN or another
			// non-Data type, 10 s of silence, or an error, then closes the connection.
			@Override
			public void run() {
				try {
					DtnMessage message = firstMessage;
					// A null first message ends the loop at once, and the connection is closed.
					while (message != null) {
						Log.i("EpidemicRouting", "Analysing received message from "
								+ neighbour);
						message.switchToHeader();
						String type = message.readString(); // Data or FIN
						if (type.equals("Data")) {
							// The read order must match the header layout written by senders.
							String source = message.readString(), destination = message.readString(), upperLayerID = message.readString();
							int age = message.readInt(), sequenceNumber = message.readInt();
							Log.i("EpidemicRouting", "Received data message: Source: " + source + " Dest: " + destination + " UpperLayer: " + upperLayerID);
							// Listeners and the send buffer receive the payload without the
							// header.
							message.removeHeader(); // remove header
							
							boolean isReceived = false;
							// The check and the insert happen under one lock. Two connections
							// carrying the same source and sequence number therefore cannot both
							// pass.
							synchronized (receiveBuffer) {
								receiveBuffer.updateTimestamps(); // update timestamps
								ReceivedMessageMetadata receivedMessage = new ReceivedMessageMetadata(source, sequenceNumber);
								if (receiveBuffer.isReceived(receivedMessage)) {
									isReceived = true; // set flag
								} else {
									receiveBuffer.addReceived(receivedMessage); // add message to receive buffer
								}
							}
							
							// Duplicates are dropped entirely: neither delivered nor buffered
							// again.
							if (!isReceived) {
								boolean bufferingRequired = false;
								// The broadcast test comes first, so a broadcast address is never
								// treated as a local user. Broadcasts are delivered locally and
								// still buffered for further flooding. Unicasts for a local user
								// are delivered and not buffered.
								if (destination.equals(manager.getBroadcastAddress(upperLayerID))) {
									Log.i("EpidemicRouting", "Broadcast message, calling everyone's listeners");
									List<String> userList = manager.getUserList(upperLayerID); // get all users
									for (String user: userList) {
										List<MessageListener> listenerList = manager.getMessageListenerList(upperLayerID, user); // get message listener for each user
										for (MessageListener listener: listenerList) {
											listener.onMessageReceived(source, destination, message); // call user's message listener
										}
									}
									bufferingRequired = true;
								} else if (!manager.isUserOnThisPhone(destination, upperLayerID)) {
									Log.i("EpidemicRouting", "Unicast message, but user not on this phone");
									bufferingRequired = true;
								} else {
									Log.i("EpidemicRouting", "Unicast message, calling message listeners");
									List<MessageListener> listenerList = manager.getMessageListenerList(upperLayerID, destination);
									for (MessageListener listener: listenerList) {
										listener.onMessageReceived(source, destination, message);
									}
								}
								
								if (bufferingRequired) {
									// The received age is stored unchanged, with ageOffset 0.
									MessageHeader header = new MessageHeader(source, destination, upperLayerID, age, 0, sequenceNumber);
									synchronized (sendBuffer) {
										sendBuffer.updateTimestamps();
										sendBuffer.addMessage(message, header);
									}
								}
							}
						} else {
							Log.i("EpidemicRouting", "Message Type: " + type);
							break;
						}
						
						// Waits up to 10000 ms for the next message; a null result ends the loop.
						ReceivedMessage received = linkLayer.receiveMessage(connection, 10000);
						if (received != null) {
							message = received.getMessage();
						} else { break; }
					}
				} catch (Exception e) {
					Log.e("EpidemicRouting", "ConnectionListener: Unable to receive messages",
							e);
				} finally {
					// The connection is closed on every exit path, including errors.
					try {
						// close connection
						linkLayer.closeConnection(connection);
					} catch (Exception e) {
					}
				}
			}
		};
		eventThread.start();
	}
	
	/**
	 * Manager class
	 */
	private ForwardingLayerManager manager;
	
	/**
	 * Buffers
	 */
	private SendBuffer sendBuffer;
	private ReceiveBuffer receiveBuffer;
	
	/**
	 * Link layer
	 */
	private LinkLayerInterface linkLayer;
	
	/**
	 * Link layer descriptor
	 */
	private Descriptor linkDescriptor;
}
