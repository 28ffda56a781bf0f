package nus.dtn.component.epidemic;

import android.util.Log;

import java.util.Iterator;

import nus.dtn.api.fwdlayer.ForwardingLayerManager;
import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerInterface;
import nus.dtn.api.linklayer.NeighbourListener;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * Listener for Link Layer Neighbour event
 */
class FwdLayerNeighbourListener implements NeighbourListener {
	
	/**
	 * Constructor<br>
	 * 
	 * @param manager
	 *            Manager class for descriptors and message listeners
	 * @param sendBuffer
	 *            Send buffer for messages
	 * @param linkLayer
	 * 			  Link layer
	 * @param linkDescriptor
	 * 			  Descriptor for this forwarding layer
	 */
	public FwdLayerNeighbourListener(ForwardingLayerManager manager, SendBuffer sendBuffer, LinkLayerInterface linkLayer, Descriptor linkDescriptor) {
		this.manager = manager;
		this.sendBuffer = sendBuffer;
		this.linkLayer = linkLayer;
		this.linkDescriptor = linkDescriptor;
	}
	
	/**
	 * When a neighbour appears, the whole send buffer is pushed to it followed by FIN, on a new
	 * thread. Disappearance events do nothing.
	 */
	@Override
	public void onNeighbourEvent(String neighbour, boolean connectionStatus) {
		// Variables to be used inside thread should be final
		final String neighbourFinal = neighbour;
		final boolean connectionStatusFinal = connectionStatus;

		// For each neighbour event a new thread is spawned
		Thread eventThread = new Thread() {
			public void run() {
				try {
					// Only sending to new neighbour is required
					if (!connectionStatusFinal) { return; }
					
					DtnMessage fin = new DtnMessage();
					fin.addHeader()
					   .writeString("FIN");
					LinkLayerConnection connection = null;
					try {
						// Open connection
						connection = linkLayer.openConnection(linkDescriptor, neighbourFinal);
						
						// The lock is held for all sends. The buffer cannot change under the
						// iterator, and no other thread sees a message while it temporarily
						// carries a header.
						synchronized (sendBuffer) {
							sendBuffer.updateTimestamps(); // update timestamps
							Iterator<SendBuffer.Entry> it = sendBuffer.iterator();
							while (it.hasNext()) { // send all messages
								SendBuffer.Entry entry = it.next();
								MessageHeader header = entry.header;
								DtnMessage message = entry.message;
								// The header is rebuilt from the stored MessageHeader in the
								// standard layout. The age is sent as stored.
								message.addHeader()
									   .writeString("Data")
									   .writeString(header.source)
									   .writeString(header.destination)
									   .writeString(header.upperLayerID)
									   .writeInt(header.age)
									   .writeInt(header.sequenceNumber);
								// The finally block strips the header even when the send fails,
								// keeping the stored copy payload-only. An exception skips the
								// remaining messages and the FIN.
								try {
									// Send message to neighbour
									linkLayer.sendMessage(connection, message, neighbourFinal, null);
								} finally { message.removeHeader(); }
							}
						}
						// Send FIN at end of all messages
						linkLayer.sendMessage(connection, fin, neighbourFinal, null);
					} catch (Exception e) {
						Log.e("EpidemicRouting", "NeighbourListener: Unable to send buffer to neighbour", e);
					} finally {
						try {
							// close connection
							linkLayer.closeConnection(connection);
						} catch (Exception e) {}
					}
				} catch (Exception e) {
					Log.e("EpidemicRouting", "NeighbourListener: Exception stopping event thread", e);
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
	 * Send buffer
	 */
	private SendBuffer sendBuffer;
	
	/**
	 * Link layer
	 */
	private LinkLayerInterface linkLayer;

	/**
	 * Link layer descriptor
	 */
	private Descriptor linkDescriptor;
}
