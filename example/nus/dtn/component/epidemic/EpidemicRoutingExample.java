/*
 * Runs a three-phone scenario under Robolectric and prints what users receive. Each phone gets a
 * context on one shared Radio, an EpidemicRoutingActivator with a 60000 ms message timeout, and
 * the forwarding layer that it publishes. Range changes then decide which phones can exchange
 * buffered messages. Each Thread.sleep(500) gives the routing threads time to finish an exchange
 * before the next change.
 */
package nus.dtn.component.epidemic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nus.dtn.api.fwdlayer.ForwardingLayerInterface;
import nus.dtn.api.fwdlayer.MessageListener;
import nus.dtn.api.linklayer.Radio;
import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * Does the middleware's part: three phones A, B and C on the radio stand-in, each with Epidemic
 * Routing started on it. alice on A reaches carol on C through B, over contacts that never
 * overlap, then her broadcast reaches bob and carol.
 */
@RunWith(RobolectricTestRunner.class)
public class EpidemicRoutingExample {
	@Test
	public void run() throws Exception {
		Radio radio = new Radio(null);
		String[] phones = { "A", "B", "C" };
		ComponentContext[] contexts = new ComponentContext[3];
		EpidemicRoutingActivator[] activators = new EpidemicRoutingActivator[3];
		ForwardingLayerInterface[] fwdLayers = new ForwardingLayerInterface[3];
		for (int i = 0; i < 3; i++) {
			contexts[i] = new ComponentContext();
			radio.addPhone(phones[i], contexts[i]);
			ComponentConfiguration config = new ComponentConfiguration();
			// 60000 ms outlasts the whole run, so no buffered copy expires between contacts.
			config.addProperty("messageTimeout", "60000");
			activators[i] = new EpidemicRoutingActivator();
			activators[i].startComponent(contexts[i], config);
			// With no configName in the configuration, the layer is published under "any".
			fwdLayers[i] = (ForwardingLayerInterface) contexts[i].getService("any");
			fwdLayers[i].setBroadcastAddress("chat", "everyone");
		}
		Descriptor alice = fwdLayers[0].getDescriptor("chat", "alice");
		fwdLayers[1].addMessageListener(fwdLayers[1].getDescriptor("chat", "bob"), printer("bob"));
		fwdLayers[2].addMessageListener(fwdLayers[2].getDescriptor("chat", "carol"), printer("carol"));

		System.out.println("A and B in range: alice sends carol a message");
		radio.setInRange("A", "B", true);
		// B has no carol, so it keeps the copy it gets from A and carries it on.
		fwdLayers[0].sendMessage(alice, new DtnMessage().writeString("Hello carol"), "carol", null);
		Thread.sleep(500);
		System.out.println("A and B apart, then B and C in range");
		radio.setInRange("A", "B", false);
		// A leaves before B meets C, so carol can only get her message from the copy that B
		// carries.
		radio.setInRange("B", "C", true);
		Thread.sleep(500);

		System.out.println("A alone: alice sends a broadcast, then A meets B and C");
		// Sent while A has no neighbour, so the broadcast waits in A's buffer until the contacts
		// that follow.
		fwdLayers[0].sendMessage(alice, new DtnMessage().writeString("Hello everyone"), "everyone", null);
		radio.setInRange("A", "B", true);
		radio.setInRange("A", "C", true);
		Thread.sleep(500);

		for (int i = 0; i < 3; i++) {
			activators[i].stopComponent(contexts[i]);
		}
	}

	/**
	 * A listener that prints each message that the user gets
	 */
	private static MessageListener printer(final String user) {
		return new MessageListener() {
			@Override
			public void onMessageReceived(String source, String destination, DtnMessage message) {
				System.out.println(user + " received from " + source + ": " + message.readString());
			}
		};
	}
}
