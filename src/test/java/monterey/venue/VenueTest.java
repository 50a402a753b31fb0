/*
 * Runs real Venue instances against a single embedded ActiveMQ broker shared by the whole class.
 * Each venue is registered as an MBean in a private MBeanServer and driven only through a JMX
 * proxy wrapped in VenueInboundControlToJmx. Messages come from ActorProdder clients that also
 * collect replies. Results are observed through TestActor's static event lists, the prodders'
 * received messages, and JMX notifications gathered by listeners. Delivery is asynchronous, so the
 * helpers poll at 100 ms for a bounded number of tries and then assert. Venues and prodders are
 * tracked per test, so tearDown closes the prodders, shuts the venues down and unregisters their
 * MBeans. The broker, the JMX service and the connector last for the whole class.
 */
package monterey.venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.brooklyn.Venues;
import monterey.brooklyn.util.ActorProdder;
import monterey.brooklyn.util.JmxService;
import monterey.example.echo.EchoActor;
import monterey.example.helloworld.HelloWorldActor;
import monterey.util.IdGenerator;
import monterey.venue.jms.activemq.ActiveMqBroker;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;
import monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener;
import monterey.venue.management.jmx.VenueOutboundListener;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Venues on an embedded ActiveMQ broker, each driven only through its MBean over a JMX connector.
 */
public class VenueTest {

    /**
     * Besides creating brokers, the factory keeps a map of them by id and issues JMS admins bound
     * to a broker.
     */
    private static ActiveMqBroker.ActiveMqBrokerFactory brokerFactory;
    private static Broker broker;
    private static MBeanServer mbeanServer;
    private static JmxService jmxService;
    /**
     * A single client connection shared by every test; all proxies and notification listeners go
     * through it.
     */
    private static JMXConnector connector;

    private final List<Venue> venues = new ArrayList<Venue>();
    private final List<ActorProdder> prodders = new ArrayList<ActorProdder>();
    /**
     * Maps each control back to its venue id string, needed to build MBean names for listeners and
     * proxies.
     */
    private final Map<VenueInboundControl, String> venueIds = new HashMap<VenueInboundControl, String>();

    @BeforeClass
    public static void startBroker() throws Exception {
        brokerFactory = new ActiveMqBroker.ActiveMqBrokerFactory();
        broker = brokerFactory.newBroker();
        broker.start();
        // A new MBeanServer rather than the platform one, so only this class's venues are
        // registered in it.
        mbeanServer = MBeanServerFactory.newMBeanServer();
        jmxService = new JmxService(mbeanServer);
        // Connects to the URL that JmxService exposes for the private server.
        connector = JMXConnectorFactory.connect(new JMXServiceURL(jmxService.getJmxServiceUrl()));
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        connector.close();
        jmxService.shutdown();
        brokerFactory.shutdownAll();
    }

    @After
    public void tearDown() throws Exception {
        // Prodders are closed before the venues they talk to are shut down.
        for (ActorProdder prodder : prodders) {
            prodder.close();
        }
        for (Venue venue : venues) {
            venue.shutdown();
            // Unregistered so the shared MBeanServer keeps no venue left over from a finished
            // test.
            mbeanServer.unregisterMBean(Venues.getVenueMBeanName(venue.getVenueId()));
        }
    }

    @Test
    public void helloWorldAndEchoActorsReplyToTheirSender() throws Exception {
        VenueInboundControl venue = newVenue();
        ActorRef hello = createActor(venue, HelloWorldActor.class);
        ActorRef echo = createActor(venue, EchoActor.class);

        ActorProdder prodder = newProdder();
        prodder.sendTo(hello, "world");
        // HelloWorldActor is expected to reply "hello world" to "world", back to the sending
        // prodder.
        assertEquals(Arrays.<Object>asList("hello world"), waitForMessages(prodder, 1));

        ActorProdder echoed = newProdder();
        echoed.sendTo(echo, "first");
        echoed.sendTo(echo, 2);
        // The echo actor returns each payload unchanged and in order, including the non-string 2.
        assertEquals(Arrays.<Object>asList("first", 2), waitForMessages(echoed, 2));
    }

    @Test
    public void publishReachesSubscribersUntilTheyUnsubscribe() throws Exception {
        VenueInboundControl venue = newVenue();
        ActorRef subscriber = createActor(venue, TestActor.class);
        ActorRef other = createActor(venue, TestActor.class);
        // A random suffix keeps the topic unique on the broker the tests share.
        String topic = "news-" + IdGenerator.makeRandomId(4);
        ActorProdder prodder = newProdder();
        prodder.sendTo(subscriber, "subscribe:" + topic);
        prodder.sendTo(other, "subscribe:" + topic);
        // Size 2 is "started" plus the subscribe command, so the other actor's subscription has
        // completed.
        waitForSize(TestActor.events(other.getId()), 2);

        prodder.sendTo(other, "publish:" + topic + ":first");
        // Size 3 on the subscriber means it has "started", its subscribe command and the published
        // "first".
        waitForSize(TestActor.events(subscriber.getId()), 3);
        prodder.sendTo(subscriber, "unsubscribe:" + topic);
        waitForSize(TestActor.events(subscriber.getId()), 4);
        // Sent only after the subscriber has recorded its unsubscribe (size 4), so only the other
        // actor should receive "second".
        prodder.publish(topic, "second");

        waitForSize(TestActor.events(other.getId()), 5);
        assertEquals(Arrays.<Object>asList("started", "subscribe:" + topic, "publish:" + topic + ":first", "first", "second"), TestActor.events(other.getId()));
        // Gives a stray "second" time to arrive, so the exact four-entry list proves the
        // subscriber missed it.
        Thread.sleep(500);
        assertEquals(Arrays.<Object>asList("started", "subscribe:" + topic, "first", "unsubscribe:" + topic), TestActor.events(subscriber.getId()));
    }

    @Test
    public void contextGivesConfigurationSelfLookupAndNewActors() throws Exception {
        VenueInboundControl venue = newVenue();
        // A spec with an explicit id and the config map {"greeting": "hi"}, so the test can build
        // the ref itself and check the config reply.
        ActorSpec spec = new ActorSpec(TestActor.class.getName(), null, null, Collections.singletonMap("greeting", "hi"), ActorMovability.MOVABLE).id(newId());
        venue.createActor("pojo", spec);
        ActorRef actor = new BasicActorRef(spec.getId());
        ActorRef relayTarget = createActor(venue, TestActor.class);
        // Listening starts before "new" is sent, so the REQUEST_NEW_ACTOR notification is
        // captured.
        List<Notification> notifications = listen(venueIdOf(venue));
        ActorProdder prodder = newProdder();

        prodder.sendTo(actor, "config");
        prodder.sendTo(actor, "new");
        prodder.sendTo(actor, "self:to-myself");
        prodder.sendTo(actor, "relay:" + relayTarget.getId() + ":relayed");

        // Two replies are expected in send order: the config map, then the id from "new".
        List<Object> replies = waitForMessages(prodder, 2);
        assertEquals(Collections.singletonMap("greeting", "hi"), replies.get(0));
        Notification request = waitForNotification(notifications, VenueControllerMBean.REQUEST_NEW_ACTOR);
        // The venue announces the request as a notification carrying the spec, whose id equals the
        // one replied to the prodder.
        assertEquals(replies.get(1), ((ActorSpec) request.getUserData()).getId());
        // Six events: "started", the four commands, and "to-myself" arriving from the self-send.
        // Only its presence is checked, not its position.
        assertTrue(waitForSize(TestActor.events(actor.getId()), 6).contains("to-myself"));
        // The relay target records "started" and then the relayed payload.
        assertEquals("relayed", waitForSize(TestActor.events(relayTarget.getId()), 2).get(1));
    }

    @Test
    public void metricSupportPropertiesAndProviderMetricsAreNotified() throws Exception {
        VenueInboundControl venue = newVenue();
        ActorRef actor = createActor(venue, TestActor.class);
        List<Notification> notifications = listen(venueIdOf(venue));
        newProdder().sendTo(actor, "metrics:colour:blue");
        // Size 2 is "started" plus the metrics command, so the property and provider are in place
        // before the notifications are cleared.
        waitForSize(TestActor.events(actor.getId()), 2);
        notifications.clear();

        // Picks this actor's row out of the actor-metrics notification's table.
        ActorMetrics metrics = ActorMetrics.fromJmxCompositeData(actorMetrics(waitForNotification(notifications, VenueControllerMBean.ACTOR_METRICS), actor));
        assertEquals(Collections.singletonMap("colour", "blue"), metrics.getCustomProperties());
        assertEquals(Collections.singletonMap("m", "1"), metrics.getCustomMetrics());
        // The metrics command is the only message this actor has received.
        assertEquals(1, metrics.getTotalMessagesReceived());
    }

    @Test
    public void terminateStopsDeliveryAndIsReportedToTheOutboundListener() throws Exception {
        VenueInboundControl venue = newVenue();
        ActorRef actor = createActor(venue, TestActor.class);
        final List<ActorRef> terminated = new CopyOnWriteArrayList<ActorRef>();
        // The adapter turns the venue's JMX notifications into VenueOutboundListener callbacks
        // such as onActorTerminated.
        connector.getMBeanServerConnection().addNotificationListener(Venues.getVenueMBeanName(venueIdOf(venue)),
                new VenueNotificationListenerToVenueOutboundListener(new VenueOutboundListener() {
                    @Override public void onActorTerminated(ActorRef actorRef) {
                        terminated.add(actorRef);
                    }
                }), null, null);
        ActorProdder prodder = newProdder();
        prodder.sendTo(actor, "terminate");

        waitForSize(terminated, 1);
        assertEquals(actor, terminated.get(0));
        // The expected order puts the terminate callback after onMessage has recorded the command.
        assertEquals(Arrays.<Object>asList("started", "terminate", "terminated"), TestActor.events(actor.getId()));
        prodder.sendTo(actor, "too late");
        Thread.sleep(500);
        // A message sent after termination is not delivered, so the list stays at three entries.
        assertEquals(3, TestActor.events(actor.getId()).size());
    }

    @Test
    public void suspendableActorMovesWithItsStateMessagesAndSubscriptions() throws Exception {
        final VenueInboundControl venue1 = newVenue();
        final VenueInboundControl venue2 = newVenue();
        final ActorRef actor = createActor(venue1, TestActor.class);
        final ActorProdder prodder = newProdder();
        String topic = "moving-" + IdGenerator.makeRandomId(4);
        prodder.sendTo(actor, "subscribe:" + topic);
        // Listening on the target venue starts before the move so that its metrics after the move
        // are captured.
        List<Notification> notifications = listen(venueIdOf(venue2));

        final List<Object> sent = new ArrayList<Object>();
        // Sends 200 integers at about 2 ms apart, so the stream runs across the move.
        Thread sender = new Thread() {
            @Override public void run() {
                try {
                    for (int i = 0; i < 200; i++) {
                        prodder.sendTo(actor, i);
                        sent.add(i);
                        Thread.sleep(2);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        sender.start();
        // The 100 ms head start makes the move happen in the middle of the stream.
        Thread.sleep(100);
        // The value moveOut returns from the first venue is passed to moveIn on the second. The
        // spec keeps the same id, so the same event list continues.
        venue2.moveIn("pojo", spec(TestActor.class, actor.getId()), venue1.moveOut(actor));
        sender.join();
        prodder.publish(topic, "after");

        // 204 events: "started", the subscribe command, 200 integers, the resume entry and
        // "after". start is not called again on the new venue.
        List<Object> events = waitForSize(TestActor.events(actor.getId()), 204);
        List<Object> received = new ArrayList<Object>(events);
        received.removeAll(Arrays.asList("started", "subscribe:" + topic, "after", "resumed:state-of-" + actor.getId()));
        // With the other entries removed, the integers must match the sent order exactly: nothing
        // lost, duplicated or reordered.
        assertEquals(sent, received);
        assertTrue(events.contains("resumed:state-of-" + actor.getId()));
        assertTrue(events.contains("after"));

        notifications.clear();
        ActorMetrics metrics = ActorMetrics.fromJmxCompositeData(actorMetrics(waitForNotification(notifications, VenueControllerMBean.ACTOR_METRICS), actor));
        assertEquals(ActorStatus.RUNNING, metrics.getActorStatus());
        // 202 is the 200 integers plus the subscribe command plus "after", so the count includes
        // messages received before the move.
        assertEquals(202, metrics.getTotalMessagesReceived());
        // The destination venue reports exactly one actor, the one moved in.
        assertEquals(1, VenueMetrics.fromJmxCompositeData((CompositeData) waitForNotification(notifications, VenueControllerMBean.VENUE_METRICS).getUserData()).getNumActors());
    }

    @Test
    public void mbeanAttributesAndVenueMetrics() throws Exception {
        VenueInboundControl venue = newVenue();
        String venueId = venueIdOf(venue);
        VenueControllerMBean mbean = JMX.newMBeanProxy(connector.getMBeanServerConnection(), Venues.getVenueMBeanName(venueId), VenueControllerMBean.class);
        assertEquals(venueId, mbean.getVenueId());
        assertEquals(broker.getUrl(), mbean.getPrimaryBrokerUrl());
        assertEquals(Arrays.asList(broker.getUrl()), mbean.getBrokerUrls());
        mbean.setMetricsNotificationPeriod(200);
        assertEquals(200, mbean.getMetricsNotificationPeriod());
        // Message source counting is off until set, then reads back as on.
        assertFalse(mbean.getActorMetricsMessageSourceCountingEnablement());
        mbean.setActorMetricsMessageSourceCountingEnablement(true);
        assertTrue(mbean.getActorMetricsMessageSourceCountingEnablement());

        ActorRef hello = createActor(venue, HelloWorldActor.class);
        ActorRef echo = createActor(venue, EchoActor.class);
        ActorProdder prodder = newProdder();
        prodder.sendTo(hello, "a");
        prodder.sendTo(hello, "b");
        prodder.sendTo(echo, "c");
        // Waiting for all three replies (two from hello, one from echo) before listening lets the
        // metrics reflect all traffic.
        waitForMessages(prodder, 3);
        List<Notification> notifications = listen(venueId);

        VenueMetrics metrics = VenueMetrics.fromJmxCompositeData((CompositeData) waitForNotification(notifications, VenueControllerMBean.VENUE_METRICS).getUserData());
        assertEquals(2, metrics.getNumActors());
        assertEquals(3, metrics.getTotalMessagesReceived());
        // Three sent: one reply per message received.
        assertEquals(3, metrics.getTotalMessagesSent());
        ActorMetrics helloMetrics = ActorMetrics.fromJmxCompositeData(actorMetrics(waitForNotification(notifications, VenueControllerMBean.ACTOR_METRICS), hello));
        // With counting enabled above, hello's metrics attribute both of its messages to the
        // prodder's own ref.
        assertEquals(Collections.singletonMap(prodder.getSelf(), 2L), helloMetrics.getMessageSourceCounts());
    }

    @Test
    public void failedCreationLeavesNoActor() throws Exception {
        VenueInboundControl venue = newVenue();
        String id = newId();
        for (String strategy : new String[] {"unknown", "pojo"}) {
            try {
                // The same id is tried twice: "unknown" with a valid actor class fails as an
                // unknown strategy, and "pojo" with String fails as not an actor class.
                venue.createActor(strategy, new ActorSpec(strategy.equals("pojo") ? String.class.getName() : TestActor.class.getName(), null, null, null, ActorMovability.MOVABLE).id(id));
                fail();
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(strategy.equals("pojo") ? "not an actor class" : "Unknown actor strategy"));
            }
        }
        // The id is still free afterwards, so neither failed creation left an actor registered
        // under it.
        venue.createActor("pojo", spec(EchoActor.class, id));
        ActorProdder prodder = newProdder();
        prodder.sendTo(new BasicActorRef(id), "still works");
        assertEquals(Arrays.<Object>asList("still works"), waitForMessages(prodder, 1));
    }

    @Test
    public void brokerStartsOnceAndItsPortsAreReusedAfterShutdown() throws Exception {
        Broker second = brokerFactory.newBroker();
        // A second broker from the factory gets a different URL from the running one.
        assertNotEquals(broker.getUrl(), second.getUrl());
        second.start();
        try {
            // A second start on the same broker is rejected with IllegalStateException.
            second.start();
            fail();
        } catch (IllegalStateException e) {
            // expected
        }
        second.shutdown();
        // After shutdown the factory's map holds only the broker used by the class.
        assertEquals(Collections.singleton(broker.getId()), brokerFactory.getBrokers().keySet());
        // The next broker reuses the URL of the one just shut down.
        assertEquals(second.getUrl(), brokerFactory.newBroker().getUrl());
    }

    /**
     * Registers the venue under an MBean name derived from its id, then controls it only through
     * the JMX proxy. The broker type and the shared broker are set before returning, so callers
     * can create actors at once.
     */
    private VenueInboundControl newVenue() throws Exception {
        VenueId venueId = new VenueId("venue-" + newId());
        Venue venue = new Venue(venueId);
        mbeanServer.registerMBean(venue, Venues.getVenueMBeanName(venueId.getId()));
        venues.add(venue);
        VenueControllerMBean mbean = JMX.newMBeanProxy(connector.getMBeanServerConnection(), Venues.getVenueMBeanName(venueId.getId()), VenueControllerMBean.class);
        VenueInboundControl result = new VenueInboundControlToJmx(venueId, mbean);
        result.setBrokerType("activemq", Collections.<String, String>emptyMap());
        result.addBroker(broker.getId());
        venueIds.put(result, venueId.getId());
        return result;
    }

    private String venueIdOf(VenueInboundControl venue) {
        return venueIds.get(venue);
    }

    /**
     * Creates the actor with the "pojo" strategy and builds its ref from the generated id.
     */
    private ActorRef createActor(VenueInboundControl venue, Class<?> type) {
        ActorSpec spec = spec(type, newId());
        venue.createActor("pojo", spec);
        return new BasicActorRef(spec.getId());
    }

    private ActorSpec spec(Class<?> type, String id) {
        return new ActorSpec(type.getName(), null, null, null, ActorMovability.MOVABLE).id(id);
    }

    private String newId() {
        return IdGenerator.makeRandomId(8);
    }

    /**
     * Each prodder has its own JMS admin on the shared broker, started under the VenueId "pseudo",
     * and a random name. It is tracked for closing in tearDown.
     */
    private ActorProdder newProdder() throws Exception {
        JmsAdmin admin = brokerFactory.newJmsAdmin(broker.getId());
        admin.start(new VenueId("pseudo"));
        ActorProdder result = new ActorProdder(admin, "prodder-" + newId());
        prodders.add(result);
        return result;
    }

    private List<Notification> listen(String venueId) throws Exception {
        // Thread-safe list, since notifications arrive on connector threads while the test reads
        // the list.
        final List<Notification> result = new CopyOnWriteArrayList<Notification>();
        connector.getMBeanServerConnection().addNotificationListener(Venues.getVenueMBeanName(venueId), new NotificationListener() {
            @Override public void handleNotification(Notification notification, Object handback) {
                result.add(notification);
            }
        }, null, null);
        return result;
    }

    private static CompositeData actorMetrics(Notification notification, ActorRef actor) {
        // The table row whose index is the actor's id.
        return ((TabularData) notification.getUserData()).get(new Object[] {actor.getId()});
    }

    /** the second notification of the type (the first may have been on its way already), or the only one of a request */
    public static Notification waitForNotification(List<Notification> notifications, String type) throws InterruptedException {
        // REQUEST_NEW_ACTOR takes the first match, any other type the second. Up to 100 rescans of
        // the whole list, 100 ms apart (about 10 s), before failing with the list in the message.
        int nth = type.equals(VenueControllerMBean.REQUEST_NEW_ACTOR) ? 1 : 2;
        for (int i = 0; i < 100; i++) {
            List<Notification> matching = new ArrayList<Notification>();
            for (Notification notification : notifications) {
                if (notification.getType().equals(type)) matching.add(notification);
            }
            if (matching.size() >= nth) return matching.get(nth - 1);
            Thread.sleep(100);
        }
        throw new AssertionError("No notification " + type + " in " + notifications);
    }

    public static List<Object> waitForMessages(ActorProdder prodder, int count) throws InterruptedException {
        // Polls up to about 10 s. The exact-count assertion also fails if more replies than
        // expected have already arrived.
        for (int i = 0; i < 100 && prodder.getReceivedMessages().size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, prodder.getReceivedMessages().size());
        return prodder.getReceivedMessages();
    }

    public static <T> List<T> waitForSize(List<T> list, int size) throws InterruptedException {
        // Same polling bounds. The list is returned so the caller can check its contents in the
        // same expression.
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(100);
        }
        assertEquals(list.toString(), size, list.size());
        return list;
    }
}
