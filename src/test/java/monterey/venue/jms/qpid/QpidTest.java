/*
 * Runs venues and prodders against a Qpid broker started once for the whole class, and a network
 * built through InmemoryFixture. startBroker also creates an in-process MBeanServer, exposes it
 * through a JmxService and connects to it, and stopBroker tears all of this down. newVenue
 * registers each Venue as an MBean, then drives it through a JMX proxy wrapped in
 * VenueInboundControlToJmx. It sets the broker type to qpid in durable-subscription mode and adds
 * the broker. newProdder builds its own QpidAdmin with the same mode, so venues and prodders share
 * one topic naming.
 */
package monterey.venue.jms.qpid;

import static monterey.venue.VenueTest.waitForMessages;
import static monterey.venue.VenueTest.waitForSize;
import static org.junit.Assert.assertEquals;

import brooklyn.entity.messaging.qpid.QpidBroker;
import brooklyn.util.MutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.brooklyn.Venues;
import monterey.brooklyn.inmemory.InmemoryFixture;
import monterey.brooklyn.util.ActorProdder;
import monterey.brooklyn.util.JmxService;
import monterey.example.helloworld.HelloWorldActor;
import monterey.util.IdGenerator;
import monterey.venue.TestActor;
import monterey.venue.Venue;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Venues, prodders and a network on a Qpid broker (run as a process of its own).
 */
public class QpidTest {

    /**
     * Shared by venues and prodders so that every side uses the durable-subscription migration
     * mode.
     */
    private static final Map<String, String> DURABLE = Collections.singletonMap(JmsAdmin.ACTOR_MIGRATION_MODE_PROPERTY, ActorMigrationMode.USE_DURABLE_SUBSCRIPTION.name());

    private static QpidBrokerProcess broker;
    private static MBeanServer mbeanServer;
    private static JmxService jmxService;
    private static JMXConnector connector;
    /**
     * Static because venues outlive single tests; they are shut down only once the class ends.
     */
    private static final List<Venue> venues = new ArrayList<Venue>();

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new QpidBrokerProcess();
        broker.start();
        mbeanServer = MBeanServerFactory.newMBeanServer();
        jmxService = new JmxService(mbeanServer);
        // Venue control goes through this remote connector rather than straight to mbeanServer.
        connector = JMXConnectorFactory.connect(new JMXServiceURL(jmxService.getJmxServiceUrl()));
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // Venues are shut down first, while the JMX service and broker are still running; the
        // broker is stopped last.
        for (Venue venue : venues) {
            venue.shutdown();
        }
        connector.close();
        jmxService.shutdown();
        broker.shutdown();
    }

    @Test
    public void venueOnQpidAnswersAProdder() throws Exception {
        VenueInboundControl venue = newVenue();
        ActorRef actor = createActor(venue, HelloWorldActor.class);
        ActorProdder prodder = newProdder();
        prodder.sendTo(actor, "world");
        // The single reply "hello world" to "world" must come back to the prodder.
        assertEquals(Arrays.<Object>asList("hello world"), waitForMessages(prodder, 1));
        prodder.close();
    }

    @Test
    public void actorMovesBetweenVenuesOnQpidLosingNoMessage() throws Exception {
        VenueInboundControl venue1 = newVenue();
        VenueInboundControl venue2 = newVenue();
        ActorRef actor = createActor(venue1, TestActor.class);
        ActorProdder prodder = newProdder();
        List<Object> sent = new ArrayList<Object>();
        for (int i = 0; i < 50; i++) {
            prodder.sendTo(actor, i);
            sent.add(i);
        }
        // Messages 0 to 49 are sent before the move and 50 to 99 after it. The state taken by
        // moveOut from venue1 is handed to moveIn on venue2 under the same actor id.
        venue2.moveIn("pojo", spec(TestActor.class, actor.getId()), venue1.moveOut(actor));
        for (int i = 50; i < 100; i++) {
            prodder.sendTo(actor, i);
            sent.add(i);
        }

        // 102 events are the 100 messages plus the "started" and "resumed:state-of-<id>" events.
        // Once those two are removed, the rest must equal the sent list exactly, so no message is
        // lost, duplicated or reordered across the move.
        List<Object> received = new ArrayList<Object>(waitForSize(TestActor.events(actor.getId()), 102));
        received.removeAll(Arrays.asList("started", "resumed:state-of-" + actor.getId()));
        assertEquals(sent, received);
        prodder.close();
    }

    @Test
    public void networkMakesWorkingAdminsForItsQpidBrokers() throws Exception {
        InmemoryFixture fixture = new InmemoryFixture();
        fixture.setup();
        // The Qpid factory is set after setup and before startMonterey, so the network's brokers
        // are started as Qpid processes.
        fixture.embeddedBrokerFactory = new QpidBrokerProcess.Factory();
        try {
            // Zero venues per location, so the ping the prodder sends to itself travels only
            // through the broker.
            fixture.startMonterey(MutableMap.of("brokerType", QpidBroker.class, "initialNumVenuesPerLocation", 0));
            ActorProdder prodder = fixture.montereyNetwork.createActorProdder();
            prodder.sendTo(prodder.getSelf(), "ping");
            assertEquals(Arrays.<Object>asList("ping"), waitForMessages(prodder, 1));
            prodder.close();
        } finally {
            fixture.shutdown();
        }
    }

    private VenueInboundControl newVenue() throws Exception {
        // The random suffix keeps venue ids and MBean names distinct, because venues from earlier
        // tests stay registered until the class ends.
        VenueId venueId = new VenueId("venue-" + IdGenerator.makeRandomId(8));
        Venue venue = new Venue(venueId);
        mbeanServer.registerMBean(venue, Venues.getVenueMBeanName(venueId.getId()));
        venues.add(venue);
        VenueInboundControl result = new VenueInboundControlToJmx(venueId,
                JMX.newMBeanProxy(connector.getMBeanServerConnection(), Venues.getVenueMBeanName(venueId.getId()), VenueControllerMBean.class));
        result.setBrokerType("qpid", DURABLE);
        result.addBroker(broker.getId());
        return result;
    }

    private ActorRef createActor(VenueInboundControl venue, Class<?> type) {
        ActorSpec spec = spec(type, IdGenerator.makeRandomId(8));
        venue.createActor("pojo", spec);
        return new BasicActorRef(spec.getId());
    }

    private ActorSpec spec(Class<?> type, String id) {
        // Specs are MOVABLE and carry an explicit id, so moveIn can recreate the actor under the
        // id it had before.
        return new ActorSpec(type.getName(), null, null, null, ActorMovability.MOVABLE).id(id);
    }

    private ActorProdder newProdder() throws Exception {
        JmsAdmin admin = new QpidAdmin(DURABLE);
        admin.addBroker(broker.getId());
        // The prodder's admin is started under a venue id of its own rather than that of any real
        // venue.
        admin.start(new VenueId("pseudo"));
        return new ActorProdder(admin, "prodder-" + IdGenerator.makeRandomId(8));
    }
}
