/*
 * Drives Epidemic Routing end to end: each test starts instances on phones of a shared Radio,
 * switches range between phones, and checks what reaches user listeners (Inbox) and what goes over
 * the air to sniffer phones that run no component. Delivery happens on other threads, so results
 * are polled with await and awaitEquals, which ignore order. A plain assertEquals right after a
 * send marks delivery that must already have happened. Every started activator is recorded and
 * stopped after the test.
 */
package nus.dtn.component.epidemic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nus.dtn.api.fwdlayer.ForwardingLayerException;
import nus.dtn.api.fwdlayer.ForwardingLayerInterface;
import nus.dtn.api.fwdlayer.MessageListener;
import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerProxy;
import nus.dtn.api.linklayer.Radio;
import nus.dtn.api.linklayer.ReceivedMessage;
import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

/**
 * Each phone gets its own context on the radio stand-in and Epidemic Routing started through the
 * activator, as the middleware does it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpidemicRoutingTest {
	/**
	 * The sniffers and the raw peer X register under this link-layer component name, so they share
	 * connections with Epidemic Routing.
	 */
	private static final String COMPONENT = "nus.dtn.component.epidemic";

	/**
	 * Shared by every phone of a test; job5 replaces it once per link broadcast address.
	 */
	private Radio radio = new Radio(null);
	/**
	 * Identity keys, so stopAll stops each activator with the context it was started in, whatever
	 * its equals does.
	 */
	private Map<EpidemicRoutingActivator, ComponentContext> started = new IdentityHashMap<EpidemicRoutingActivator, ComponentContext>();

	@After
	public void stopAll() throws Exception {
		for (Map.Entry<EpidemicRoutingActivator, ComponentContext> entry: started.entrySet()) {
			entry.getKey().stopComponent(entry.getValue());
		}
	}

	/**
	 * A 999 ms timeout is refused before anything is published, while job10 starts with 1000.
	 * Getting alice again after the restart works only because stopping dropped the old
	 * descriptors, since job2 shows that a pair in use is refused.
	 */
	@Test
	public void job1_startPublishesTheLayerAndStopEndsIt() throws Exception {
		ComponentContext context = new ComponentContext();
		radio.addPhone("A", context);
		EpidemicRoutingActivator activator = new EpidemicRoutingActivator();
		started.put(activator, context);
		ComponentConfiguration tooShort = new ComponentConfiguration();
		tooShort.addProperty("messageTimeout", "999");
		assertThrows(ForwardingLayerException.class, () -> activator.startComponent(context, tooShort));
		assertNull(context.getService("any"));

		activator.startComponent(context, new ComponentConfiguration());
		((ForwardingLayerInterface) context.getService("any")).getDescriptor("chat", "alice");
		activator.stopComponent(context);
		assertNull(context.getService("any"));
		// Checks that stopping ends the instance's purging thread within the await window.
		assertTrue(await(() -> purgingThreads() == 0));

		activator.startComponent(context, new ComponentConfiguration());
		assertNotNull(((ForwardingLayerInterface) context.getService("any")).getDescriptor("chat", "alice"));
		// X runs no component; with nothing buffered, a new contact yields exactly one FIN from
		// the running instance.
		List<String> heard = sniffer("X");
		radio.setInRange("A", "X", true);
		await(() -> heard.size() == 1);
		Thread.sleep(200); // the stopped instance would push a second FIN
		assertEquals(List.of("FIN"), heard);
	}

	/**
	 * A pair has one descriptor at a time, and a released descriptor has no address.
	 */
	@Test
	public void job2_descriptorsNameTheirUsers() throws Exception {
		ForwardingLayerInterface a = start("A", null);
		Descriptor alice = a.getDescriptor("chat", "alice");
		assertEquals("alice", a.getMyAddress(alice));
		assertThrows(ForwardingLayerException.class, () -> a.getDescriptor("chat", "alice"));
		a.releaseDescriptor(alice);
		assertThrows(ForwardingLayerException.class, () -> a.getMyAddress(alice));
	}

	/**
	 * Broadcast addresses are kept per upper layer ID: setting one for "other" leaves the
	 * "everyone" that start() set for "chat".
	 */
	@Test
	public void job3_broadcastAddressPerUpperLayer() throws Exception {
		ForwardingLayerInterface a = start("A", null);
		a.setBroadcastAddress("other", "all");
		assertEquals("everyone", a.getBroadcastAddress("chat"));
		assertEquals("all", a.getBroadcastAddress("other"));
	}

	/**
	 * bob is on A, so his listener gets the message before send returns and the radio never does.
	 * B hears only its contact FIN, and C, met afterwards, hears only its own FIN, so nothing was
	 * buffered. alice gets nothing, since this is not a broadcast.
	 */
	@Test
	public void job4_sendToALocalUserStaysOnThePhone() throws Exception {
		ForwardingLayerInterface a = start("A", null);
		Inbox alice = listen(a, "alice"), bob = listen(a, "bob");
		List<String> neighbour = sniffer("B");
		radio.setInRange("A", "B", true);
		awaitEquals(List.of("FIN"), neighbour);
		send(a, alice, "bob", "hi");
		assertEquals(List.of("alice>bob:hi"), bob);
		List<String> later = sniffer("C");
		radio.setInRange("A", "C", true);
		awaitEquals(List.of("FIN"), later);
		assertEquals(List.of("FIN"), neighbour);
		assertEquals(List.of(), alice);
	}

	@Test
	public void job5_sendToAUserElsewhereIsFloodedAndBuffered() throws Exception {
		// Both passes, with no link broadcast address and with "*", must flood the same way.
		for (String linkBroadcastAddress: new String[] { null, "*" }) {
			radio = new Radio(linkBroadcastAddress);
			ForwardingLayerInterface a = start("A", null);
			List<String> b = sniffer("B"), c = sniffer("C"), later = sniffer("D");
			radio.setInRange("A", "B", true);
			radio.setInRange("A", "C", true);
			awaitEquals(List.of("FIN"), b);
			awaitEquals(List.of("FIN"), c);
			send(a, listen(a, "alice"), "carol", "hi");
			// Each neighbour hears one Data and two FINs in any order. D, met only afterwards,
			// still gets the Data, so the message also stays in A's buffer.
			awaitEquals(List.of("Data alice>carol", "FIN", "FIN"), b);
			awaitEquals(List.of("Data alice>carol", "FIN", "FIN"), c);
			radio.setInRange("A", "D", true);
			awaitEquals(List.of("Data alice>carol", "FIN"), later);
		}
	}

	/**
	 * Every chat user on A gets the broadcast before send returns, alice as sender included, and
	 * it goes to the neighbour. dave is under "other", which has no broadcast address, so he gets
	 * nothing.
	 */
	@Test
	public void job6_broadcastReachesLocalUsersAndIsFlooded() throws Exception {
		ForwardingLayerInterface a = start("A", null);
		Inbox alice = listen(a, "alice"), bob = listen(a, "bob");
		List<String> neighbour = sniffer("B");
		radio.setInRange("A", "B", true);
		awaitEquals(List.of("FIN"), neighbour);
		Inbox dave = new Inbox();
		a.addMessageListener(a.getDescriptor("other", "dave"), dave);
		send(a, alice, "everyone", "hi");
		assertEquals(List.of("alice>everyone:hi"), alice);
		assertEquals(List.of("alice>everyone:hi"), bob);
		awaitEquals(List.of("Data alice>everyone", "FIN", "FIN"), neighbour);
		assertEquals(List.of(), dave);
	}

	/**
	 * Messages sent while A is alone wait in its buffer. B delivers bob's message and the
	 * broadcast, then passes C only the carol message and the broadcast, so B does not carry on
	 * the message it delivered.
	 */
	@Test
	public void job7_receivedMessagesAreDeliveredOrCarried() throws Exception {
		ForwardingLayerInterface a = start("A", null), b = start("B", null);
		Inbox alice = listen(a, "alice"), bob = listen(b, "bob");
		send(a, alice, "bob", "to bob");
		send(a, alice, "carol", "to carol");
		send(a, alice, "everyone", "to all");
		radio.setInRange("A", "B", true);
		awaitEquals(List.of("alice>bob:to bob", "alice>everyone:to all"), bob);
		List<String> c = sniffer("C");
		radio.setInRange("B", "C", true);
		awaitEquals(List.of("Data alice>carol", "Data alice>everyone", "FIN"), c);
	}

	/**
	 * carol can only get alice's copies through B, which meets A and C at different times.
	 */
	@Test
	public void job8_messageIsCarriedAcrossContactsThatNeverOverlap() throws Exception {
		ForwardingLayerInterface a = start("A", null), b = start("B", null), c = start("C", null);
		Inbox alice = listen(a, "alice"), bob = listen(b, "bob"), carol = listen(c, "carol");
		send(a, alice, "carol", "hi");
		send(a, alice, "everyone", "all");
		radio.setInRange("A", "B", true);
		awaitEquals(List.of("alice>everyone:all"), bob);
		radio.setInRange("A", "B", false);
		assertEquals(List.of(), carol);
		radio.setInRange("B", "C", true);
		awaitEquals(List.of("alice>carol:hi", "alice>everyone:all"), carol);
	}

	/**
	 * A new listener gets what is buffered for its user. first gets both messages, but second gets
	 * only the broadcast, so a message to carol is delivered once while the broadcast stays
	 * buffered. The chat broadcast never reaches "other", even once that layer has the same
	 * broadcast address.
	 */
	@Test
	public void job9_lateListenerGetsBufferedMessages() throws Exception {
		ForwardingLayerInterface a = start("A", null);
		Inbox alice = listen(a, "alice");
		send(a, alice, "carol", "hi");
		send(a, alice, "everyone", "all");
		Descriptor carol = a.getDescriptor("chat", "carol");
		Inbox first = new Inbox(), second = new Inbox();
		a.addMessageListener(carol, first);
		awaitEquals(List.of("alice>carol:hi", "alice>everyone:all"), first);
		a.addMessageListener(carol, second);
		assertEquals(List.of("alice>everyone:all"), second);
		a.removeMessageListener(carol, first);
		send(a, alice, "carol", "again");
		assertEquals(List.of("alice>everyone:all", "alice>carol:again"), second);
		assertEquals(2, first.size());
		a.releaseDescriptor(carol);
		assertThrows(ForwardingLayerException.class, () -> a.addMessageListener(carol, new Inbox()));
		a.setBroadcastAddress("other", "everyone");
		Inbox dave = new Inbox();
		a.addMessageListener(a.getDescriptor("other", "dave"), dave);
		assertEquals(List.of(), dave);
	}

	@Test
	public void job10_bufferedMessageExpiresWithTheAgeItCarries() throws Exception {
		// Both instances time out after 1000 ms. The copy reaches B about 600 ms after sending,
		// and 500 ms later it is 1100 ms old. B drops it although it has held it only 500 ms, so
		// the age travels with the copy.
		ForwardingLayerInterface a = start("A", "1000"), b = start("B", "1000");
		Inbox bob = listen(b, "bob");
		send(a, listen(a, "alice"), "everyone", "hi");
		Thread.sleep(600);
		radio.setInRange("A", "B", true);
		awaitEquals(List.of("alice>everyone:hi"), bob);
		Thread.sleep(500); // B holds a copy that arrived 600 ms old
		List<String> c = sniffer("C");
		radio.setInRange("B", "C", true);
		awaitEquals(List.of("FIN"), c);
	}

	/**
	 * configName "epidemic" publishes the layer under that name instead of "any". B has no
	 * messageTimeout and still holds its message 1100 ms later, so A's 1000 ms stays with A and
	 * the default is longer.
	 */
	@Test
	public void configurationNamesTheLayerAndKeepsTheDefaultTimeout() throws Exception {
		ComponentContext context = new ComponentContext();
		radio.addPhone("A", context);
		ComponentConfiguration config = new ComponentConfiguration();
		config.addProperty("configName", "epidemic");
		config.addProperty("messageTimeout", "1000");
		EpidemicRoutingActivator activator = new EpidemicRoutingActivator();
		started.put(activator, context);
		activator.startComponent(context, config);
		assertNotNull(context.getService("epidemic"));
		assertNull(context.getService("any"));

		ForwardingLayerInterface b = start("B", null);
		send(b, listen(b, "bob"), "carol", "hi");
		Thread.sleep(1100);
		List<String> c = sniffer("C");
		radio.setInRange("B", "C", true);
		awaitEquals(List.of("Data bob>carol", "FIN"), c);
	}

	/**
	 * Copies that come back, through another path or to their source, are delivered once and
	 * buffered once: each inbox holds each message once, and E hears one Data per message.
	 */
	@Test
	public void copiesThatComeBackAreDeliveredAndBufferedOnce() throws Exception {
		ForwardingLayerInterface a = start("A", null), b = start("B", null), c = start("C", null), d = start("D", null);
		Inbox alice = listen(a, "alice"), bob = listen(b, "bob"), carol = listen(c, "carol"), dave = listen(d, "dave");
		radio.setInRange("A", "B", true);
		radio.setInRange("A", "C", true);
		send(a, alice, "everyone", "hi");
		awaitEquals(List.of("alice>everyone:hi"), bob);
		send(c, carol, "everyone", "yo");
		awaitEquals(List.of("alice>everyone:hi", "carol>everyone:yo"), alice);
		// D gets hi from B, then hi again and yo from C
		radio.setInRange("B", "D", true);
		awaitEquals(List.of("alice>everyone:hi"), dave);
		radio.setInRange("C", "D", true);
		awaitEquals(List.of("alice>everyone:hi", "carol>everyone:yo"), dave);
		// A gets its own hi back, then yo again, then hey
		send(d, dave, "everyone", "hey");
		radio.setInRange("A", "D", true);
		awaitEquals(List.of("alice>everyone:hi", "carol>everyone:yo", "dave>everyone:hey"), alice);
		List<String> e = sniffer("E");
		radio.setInRange("D", "E", true);
		awaitEquals(List.of("Data alice>everyone", "Data carol>everyone", "Data dave>everyone", "FIN"), e);
	}

	/**
	 * A released descriptor cannot send, and a Descriptor never handed out has no address, yet the
	 * released pair can be registered anew.
	 */
	@Test
	public void unknownOrReleasedDescriptorsAreRefusedAndPairsCanComeBack() throws Exception {
		ForwardingLayerInterface a = start("A", null);
		Descriptor alice = a.getDescriptor("chat", "alice");
		a.releaseDescriptor(alice);
		assertThrows(ForwardingLayerException.class, () -> a.sendMessage(alice, new DtnMessage(), "bob", null));
		assertThrows(ForwardingLayerException.class, () -> a.getMyAddress(new Descriptor()));
		assertEquals("alice", a.getMyAddress(a.getDescriptor("chat", "alice")));
	}

	/**
	 * Uses a 1000 ms timeout throughout. At 1500 ms the send buffer is empty while the record of
	 * ("alice", 1) remains, and by 2500 ms the record is gone too. Reads hold each buffer's
	 * monitor because the running thread works on the buffers meanwhile.
	 */
	@Test
	public void purgingThreadAgesBothBuffersWithoutTraffic() throws Exception {
		SendBuffer sendBuffer = new SendBuffer(1000);
		ReceiveBuffer receiveBuffer = new ReceiveBuffer(1000);
		sendBuffer.addMessage(new DtnMessage(), new MessageHeader());
		receiveBuffer.addReceived(new ReceivedMessageMetadata("alice", 1));
		PurgingThread purgingThread = new PurgingThread(1000, sendBuffer, receiveBuffer);
		purgingThread.start();
		try {
			Thread.sleep(1500);
			synchronized (sendBuffer) {
				assertFalse(sendBuffer.iterator().hasNext());
			}
			synchronized (receiveBuffer) {
				assertTrue(receiveBuffer.isReceived(new ReceivedMessageMetadata("alice", 1)));
			}
			Thread.sleep(1000);
			synchronized (receiveBuffer) {
				assertFalse(receiveBuffer.isReceived(new ReceivedMessageMetadata("alice", 1)));
			}
		} finally {
			purgingThread.interrupt();
		}
	}

	/**
	 * X, a phone without the component, sends B a Data message for bob, then a header-only message
	 * of type FIN or Other. It then retries a further Data, up to 100 times 50 ms apart, until
	 * sending throws IllegalStateException. bob gets only the messages sent before each end.
	 */
	@Test
	public void aStreamEndsAtFinOrAnotherTypeAndIsClosed() throws Exception {
		ForwardingLayerInterface b = start("B", null);
		Inbox bob = listen(b, "bob");
		ComponentContext context = new ComponentContext();
		radio.addPhone("X", context);
		LinkLayerProxy x = new LinkLayerProxy(context);
		Descriptor descriptor = x.getDescriptor(COMPONENT);
		radio.setInRange("X", "B", true);
		int sequenceNumber = 0;
		for (String end: new String[] { "FIN", "Other" }) {
			LinkLayerConnection connection = x.openConnection(descriptor, "B");
			// Each message gets its own sequence number, so an after message that got through
			// would not be dropped as a duplicate; its absence shows the stream ended.
			x.sendMessage(connection, data("xavier", "bob", ++sequenceNumber, "before " + end), "B", null);
			x.sendMessage(connection, new DtnMessage().addHeader().writeString(end), "B", null);
			DtnMessage after = data("xavier", "bob", ++sequenceNumber, "after " + end);
			boolean closed = false;
			for (int i = 0; i < 100 && !closed; i++) {
				try {
					x.sendMessage(connection, after, "B", null);
					Thread.sleep(50);
				} catch (IllegalStateException e) {
					closed = true;
				}
			}
			assertTrue(closed);
		}
		assertEquals(List.of("xavier>bob:before FIN", "xavier>bob:before Other"), bob);
	}

	/**
	 * A listener that keeps "source>destination:text" of each message
	 */
	private static class Inbox extends CopyOnWriteArrayList<String> implements MessageListener {
		/**
		 * Set by listen and used by send as the sender.
		 */
		Descriptor descriptor;

		/**
		 * Called from routing threads while the test reads the list; copy-on-write lets both
		 * proceed, and as a List it compares equal to List.of.
		 */
		@Override
		public void onMessageReceived(String source, String destination, DtnMessage message) {
			message.rewindAll();
			add(source + ">" + destination + ":" + message.readString());
		}
	}

	/**
	 * Start Epidemic Routing on a new phone of the radio, with "everyone" as the chat's broadcast
	 * address
	 */
	private ForwardingLayerInterface start(String phone, String messageTimeout) throws Exception {
		ComponentContext context = new ComponentContext();
		radio.addPhone(phone, context);
		ComponentConfiguration config = new ComponentConfiguration();
		// Leaving the property out lets the component's default timeout apply.
		if (messageTimeout != null) {
			config.addProperty("messageTimeout", messageTimeout);
		}
		EpidemicRoutingActivator activator = new EpidemicRoutingActivator();
		activator.startComponent(context, config);
		// Recorded only after a successful start, so stopAll never stops an instance that failed
		// to start.
		started.put(activator, context);
		ForwardingLayerInterface fwdLayer = (ForwardingLayerInterface) context.getService("any");
		fwdLayer.setBroadcastAddress("chat", "everyone");
		return fwdLayer;
	}

	private static Inbox listen(ForwardingLayerInterface fwdLayer, String user) throws Exception {
		Inbox inbox = new Inbox();
		inbox.descriptor = fwdLayer.getDescriptor("chat", user);
		fwdLayer.addMessageListener(inbox.descriptor, inbox);
		return inbox;
	}

	private static void send(ForwardingLayerInterface fwdLayer, Inbox sender, String destination, String text) throws Exception {
		fwdLayer.sendMessage(sender.descriptor, new DtnMessage().writeString(text), destination, null);
	}

	/**
	 * A message with a Data header as the component writes it
	 */
	private static DtnMessage data(String source, String destination, int sequenceNumber, String text) {
		// Field order matches what the sniffer reads back: type, source and destination first.
		return new DtnMessage().writeString(text).addHeader().writeString("Data").writeString(source)
				.writeString(destination).writeString("chat").writeInt(0).writeInt(sequenceNumber);
	}

	/**
	 * Put a phone without the component on the radio. It keeps the header of each message that
	 * the component sends it: "FIN", or "Data source>destination".
	 */
	private List<String> sniffer(String phone) {
		ComponentContext context = new ComponentContext();
		radio.addPhone(phone, context);
		LinkLayerProxy link = new LinkLayerProxy(context);
		List<String> heard = new CopyOnWriteArrayList<String>();
		// Each connection gets its own thread, so the callback returns at once. The first message
		// comes with the callback and the rest from receiveMessage; one second of silence ends the
		// loop.
		link.addConnectionListener(link.getDescriptor(COMPONENT), (connection, neighbours, first) -> new Thread(() -> {
			try {
				for (DtnMessage message = first; message != null; ) {
					message.switchToHeader();
					String type = message.readString();
					// Only Data headers carry addresses; other types such as FIN are kept bare.
					heard.add(type.equals("Data") ? type + " " + message.readString() + ">" + message.readString() : type);
					ReceivedMessage next = link.receiveMessage(connection, 1000);
					message = (next == null) ? null : next.getMessage();
				}
			} catch (InterruptedException e) {
			}
		}).start());
		return heard;
	}

	private static int purgingThreads() {
		int count = 0;
		for (Thread thread: Thread.getAllStackTraces().keySet()) {
			if (thread instanceof PurgingThread && thread.isAlive()) {
				count++;
			}
		}
		return count;
	}

	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}

	/**
	 * Wait a few seconds at most for the messages, in any order
	 */
	private static void awaitEquals(List<String> expected, List<String> actual) throws InterruptedException {
		// Sorted copies ignore arrival order but keep duplicates, so two FINs never match one.
		await(() -> sorted(expected).equals(sorted(actual)));
		// A timeout fails here with both lists shown.
		assertEquals(sorted(expected), sorted(actual));
	}

	/**
	 * Wait a few seconds at most for the condition
	 */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Up to 250 polls 20 ms apart, about 5 s. Returns the last check instead of failing, so a
		// caller can assert on it or, like job1 at its first contact, only wait.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}
}
