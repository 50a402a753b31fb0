/*
 * Starts a network with no venue factory and two venues per location, on a machine reached over
 * SSH through a LoopbackSshServer rooted in target/karaf-machine. It checks that each venue is an
 * up KarafVenue using activemq, that the given bundle sits in its install location, and that it
 * runs as a live process. A HelloWorldActor is then moved from the first venue to the second.
 * Stopping the second venue sends the actor back, and stopping the network must end each Karaf
 * process. Teardown destroys every recorded process even when an assertion failed.
 */
package monterey.brooklyn;

import static monterey.brooklyn.NetworkTest.waitForAttribute;
import static monterey.venue.VenueTest.waitForMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import brooklyn.entity.osgi.karaf.KarafContainer;
import brooklyn.entity.trait.Startable;
import brooklyn.management.internal.LocalManagementContext;
import brooklyn.util.MutableMap;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.brooklyn.inmemory.InmemoryFixture;
import monterey.brooklyn.util.ActorProdder;
import monterey.example.helloworld.HelloWorldActor;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A network on its default venue factory: KarafVenues in the Karaf container stand-in, on the SSH
 * machine stand-in, with the fixture's embedded brokers.
 */
public class KarafVenueTest {

    /**
     * Deleted and rewritten before each test. It holds the Karaf distribution and the management
     * context's install and run directories.
     */
    private final File home = new File("target/karaf-machine").getAbsoluteFile();
    /**
     * Filled in the order of network.getVenues(), so entries 0 and 1 match venues.get(0) and
     * venues.get(1).
     */
    private final List<ProcessHandle> karafs = new ArrayList<ProcessHandle>();
    private LoopbackSshServer machine;
    private InmemoryFixture fixture;
    private ActorProdder prodder;

    @Before
    public void setUp() throws Exception {
        FileUtils.deleteDirectory(home);
        // A Karaf distribution for the default of KarafVenue.SUGGESTED_VERSION is written into
        // home before the SSH server is made over the same directory.
        KarafContainerProcess.writeDistribution(home, KarafVenue.SUGGESTED_VERSION.getDefaultValue());
        machine = new LoopbackSshServer(home);
        // Puts the install and run directories under home, so the next setUp clears them along
        // with the distribution.
        fixture = new InmemoryFixture() {
            @Override
            protected LocalManagementContext newManagementContext() {
                return new LocalManagementContext(MutableMap.of("brooklyn.dirs.install", home + "/installs", "brooklyn.dirs.run", home + "/apps"));
            }
        };
        fixture.setup();
        // fixture.setup() runs first, and only then is loc replaced by the SSH machine's location,
        // where the venues start.
        fixture.loc = machine.newLocation();
    }

    @After
    public void tearDown() throws Exception {
        if (prodder != null) prodder.close();
        // The finally block stops the SSH server and destroys every Karaf process even when
        // fixture.shutdown throws.
        try {
            fixture.shutdown();
        } finally {
            machine.stop();
            for (ProcessHandle karaf : karafs) {
                karaf.destroy();
            }
        }
    }

    @Test
    public void karafVenuesHostMovingActorsAndStop() throws Exception {
        // The bundle is the code source that JUnit's Test class was loaded from. Its URI goes in
        // under "bundles", and each venue's install location must then hold a file of that name.
        File bundle = new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // no venue factory: the network's default, which makes KarafVenues
        fixture.startMonterey(MutableMap.of("venueFactory", null, "initialNumVenuesPerLocation", 2, "bundles", ImmutableList.of(bundle.toURI().toString())));
        MontereyNetwork network = fixture.montereyNetwork;
        List<Venue> venues = network.getVenues();
        for (Venue venue : venues) {
            assertTrue(venue instanceof KarafVenue);
            assertEquals(true, venue.getAttribute(Startable.SERVICE_UP));
            assertEquals("activemq", venue.getAttribute(KarafVenue.BROKER_TYPE));
            // Waits until the primary broker URL equals one of the fixture's broker URLs. The PID
            // only has to have some value.
            waitForAttribute(venue, Venue.PRIMARY_BROKER_URL, fixture.getAnyBrokerUrl());
            waitForAttribute(venue, KarafContainer.KARAF_PID, null);
            assertTrue(new File(venue.getAttribute(KarafContainer.KARAF_INSTALL_LOCATION), bundle.getName()).exists());
            // Optional.get throws NoSuchElementException when no process has that PID, so this
            // also shows Karaf is running.
            karafs.add(ProcessHandle.of(venue.getAttribute(KarafContainer.KARAF_PID)).get());
        }
        String first = venues.get(0).getVenueId();
        String second = venues.get(1).getVenueId();
        // The actor is created in the first venue so that the migration below moves it to the
        // second.
        ActorRef actor = network.createActorInVenue(new ActorSpec(HelloWorldActor.class.getName(), null, null, null, ActorMovability.MOVABLE), first);
        Actor entity = network.getActor(actor);
        prodder = fixture.newProdder();
        prodder.sendTo(actor, "one");
        waitForMessages(prodder, 1);

        entity.invoke(Actor.MIGRATE, ImmutableMap.of("oldVenueId", first, "newVenueId", second)).get();
        prodder.sendTo(actor, "two");
        assertEquals(Arrays.<Object>asList("hello one", "hello two"), waitForMessages(prodder, 2));
        // Only "two" was sent after the move, so the second venue holds one actor and has received
        // one message.
        waitForAttribute(venues.get(1), Venue.NUM_ACTORS, 1);
        waitForAttribute(venues.get(1), Venue.TOTAL_MESSAGES_RECEIVED, 1L);

        ((Startable) venues.get(1)).stop();
        // Stopping the second venue must offload the movable actor back to the first venue, which
        // still answers. The second Karaf process must end.
        assertEquals(first, entity.getVenueId());
        prodder.sendTo(actor, "three");
        assertEquals("hello three", waitForMessages(prodder, 3).get(2));
        assertGone(karafs.get(1));
        // After 1.5 s the stopped venue's lock manager must not be marked failed, so a deliberate
        // stop is not taken for a failure.
        Thread.sleep(1500);
        assertFalse("stopped venue still polled", venues.get(1).getVenueLockManager().isFailed());

        network.stop();
        // Stopping the whole network must end the remaining Karaf process too.
        assertGone(karafs.get(0));
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s in all, then fails if the process still runs.
     */
    private static void assertGone(ProcessHandle karaf) throws InterruptedException {
        for (int i = 0; i < 100 && karaf.isAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(karaf + " runs", karaf.isAlive());
    }
}
