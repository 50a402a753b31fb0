/*
 * Tests a MontereyNetwork run in this JVM by InmemoryFixture, covering the broker and venue start
 * order, every way of creating actors, migration and termination, stopped, killed and shrunk
 * venues, external venues, the metric sensors and rebind. Tests start the network through start,
 * which defaults to two venues per location and points the network field at the fixture's network.
 * Every ActorProdder goes through prodder, so tearDown closes it before the fixture shuts down.
 * The wait helpers poll every 100 ms for about 10 s, because attributes, group membership and
 * replies can arrive after the call that causes them returns.
 */
package monterey.brooklyn;

import static monterey.venue.VenueTest.waitForMessages;
import static monterey.venue.VenueTest.waitForSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import brooklyn.entity.Entity;
import brooklyn.entity.Group;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.entity.trait.Startable;
import brooklyn.event.AttributeSensor;
import brooklyn.util.MutableMap;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.brooklyn.MontereyNetworkStatus.NetworkStatus;
import monterey.brooklyn.inmemory.InmemoryFixture;
import monterey.brooklyn.inmemory.InmemoryVenue;
import monterey.brooklyn.util.ActorProdder;
import monterey.control.TransitionUnsatisfiableException;
import monterey.example.helloworld.HelloWorldActor;
import monterey.util.IdGenerator;
import monterey.util.Throwables2;
import monterey.venue.TestActor;
import monterey.venue.management.VenueId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A network in this JVM, run through {@link InmemoryFixture}, with two venues and a broker.
 */
public class NetworkTest {

    /**
     * A new fixture is made for each test. proddersReachActorsAndTopicsThroughAnyBroker also
     * replaces it mid-test by calling setUp again.
     */
    private InmemoryFixture fixture;
    private MontereyNetwork network;
    /**
     * Every prodder passed through prodder() is kept here, so tearDown can close them all before
     * fixture.shutdown.
     */
    private final List<ActorProdder> prodders = new ArrayList<ActorProdder>();

    @Before
    public void setUp() {
        fixture = new InmemoryFixture();
        fixture.setup();
    }

    @After
    public void tearDown() throws Exception {
        for (ActorProdder prodder : prodders) {
            prodder.close();
        }
        fixture.shutdown();
    }

    @Test
    public void startsBrokersBeforeVenuesAndStops() throws Exception {
        // The post-start listeners append names here. The expected list, one broker and then two
        // venues, shows brokers are up before any venue starts.
        final List<String> started = new CopyOnWriteArrayList<String>();
        start(MutableMap.of(
                "brokerPostStartListener", recorder(started, "broker"),
                "venuePostStartListener", recorder(started, "venue")));
        assertEquals(Arrays.asList("broker", "venue", "venue"), started);
        assertEquals(NetworkStatus.RUNNING.toString(), network.getAttribute(MontereyNetwork.NETWORK_STATUS));
        assertEquals(true, network.getAttribute(Startable.SERVICE_UP));

        network.stop();
        assertEquals(NetworkStatus.STOPPED.toString(), network.getAttribute(MontereyNetwork.NETWORK_STATUS));
        assertEquals(false, network.getAttribute(Startable.SERVICE_UP));
        // After network.stop, every venue's lock manager must report terminated.
        for (Venue venue : network.getVenues()) {
            assertTrue(venue.getVenueLockManager().isTerminated());
        }
    }

    @Test
    public void closureDescriptorConfiguresTheNetwork() throws Exception {
        // The closure's delegate is cast to the flags Map. Putting 3 there must yield three
        // venues, so a Groovy closure configures the network the same way a map does.
        fixture.startMonterey(new Closure<Object>(this) {
            public Object doCall() {
                ((Map) getDelegate()).put("initialNumVenuesPerLocation", 3);
                return null;
            }
        });
        network = fixture.montereyNetwork;
        assertEquals(3, network.getVenues().size());
        assertEquals(NetworkStatus.RUNNING.toString(), network.getAttribute(MontereyNetwork.NETWORK_STATUS));
    }

    @Test
    public void actorsAnswerProddersAndMove() throws Exception {
        start(MutableMap.of());
        ActorRef actor = network.createActor(spec(HelloWorldActor.class, null));
        Actor entity = network.getActor(actor);
        String oldVenue = entity.getVenueId();
        assertNotNull(oldVenue);

        ActorProdder prodder = prodder(fixture.newProdder());
        prodder.sendTo(actor, "one");
        waitForMessages(prodder, 1);
        String newVenue = other(oldVenue);
        entity.invoke(Actor.MIGRATE, ImmutableMap.of("oldVenueId", oldVenue, "newVenueId", newVenue)).get();
        assertEquals(newVenue, entity.getVenueId());
        prodder.sendTo(actor, "two");
        assertEquals(Arrays.<Object>asList("hello one", "hello two"), waitForMessages(prodder, 2));

        entity.invoke(Actor.TERMINATE, ImmutableMap.<String, Object>of()).get();
        assertEquals(true, entity.getAttribute(Actor.TERMINATED));
        assertNull(network.getActor(actor));
        assertNull(entity.getVenueId());
    }

    @Test
    public void actorTerminatedWhileItMigratesEndsInItsNewVenue() throws Exception {
        start(MutableMap.of());
        ActorRef actor = network.createActor(new ActorSpec(TestActor.class.getName(), null, null, ImmutableMap.of("suspendMillis", 1000), ActorMovability.MOVABLE));
        Actor entity = network.getActor(actor);
        entity.invoke(Actor.MIGRATE, ImmutableMap.of("oldVenueId", entity.getVenueId(), "newVenueId", other(entity.getVenueId())));
        Thread.sleep(300);
        entity.invoke(Actor.TERMINATE, ImmutableMap.<String, Object>of()).get();
        assertTrue(TestActor.events(actor.getId()).toString(), TestActor.events(actor.getId()).contains("terminated"));
    }

    @Test
    public void actorsAreCreatedInVenuesInEveryWay() throws Exception {
        start(MutableMap.of("initialActors", ImmutableList.of(ImmutableMap.of("type", TestActor.class.getName(), "actorId", "initial-" + IdGenerator.makeRandomId(4)))));
        String venueId = network.getVenues().get(1).getVenueId();
        List<ActorRef> actors = new ArrayList<ActorRef>(network.getMontereyEntityRegistry().lookupAllActorRefs());
        actors.add(network.createActor(spec(TestActor.class, null)));
        actors.add(network.createActorInVenue(spec(TestActor.class, null), venueId));
        ActorRef gotten = network.getOrCreateActor(spec(TestActor.class, IdGenerator.makeRandomId(8)));
        actors.add(gotten);
        actors.add(network.getOrCreateActorInVenue(spec(TestActor.class, IdGenerator.makeRandomId(8)), venueId));
        ActorProdder prodder = prodder(fixture.newProdder());
        prodder.sendTo(gotten, "new");
        actors.add(new monterey.venue.management.BasicActorRef((String) waitForMessages(prodder, 1).get(0)));

        assertEquals(6, actors.size());
        for (ActorRef actor : actors) {
            Actor entity = waitForActor(actor);
            Venue venue = network.getVenue(entity.getVenueId());
            waitForMember(venue.getActorsGroup(), entity);
            assertEquals("started", TestActor.events(actor.getId()).get(0));
        }
        assertEquals(venueId, network.getActor(actors.get(2)).getVenueId());
        assertEquals(venueId, network.getActor(actors.get(4)).getVenueId());

        // getOrCreateActor with an existing id returns the existing ref even for another type.
        // createActor with that id fails with "already exists", and getOrCreateActor without an id
        // fails with "must have id".
        assertEquals(gotten, network.getOrCreateActor(spec(HelloWorldActor.class, gotten.getId())));
        try {
            network.createActor(spec(TestActor.class, gotten.getId()));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.toString(), Throwables2.getFirstThrowableOfType(e, IllegalArgumentException.class).getMessage().contains("already exists"));
        }
        try {
            network.getOrCreateActor(spec(TestActor.class, null));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.toString(), Throwables2.getFirstThrowableOfType(e, IllegalArgumentException.class).getMessage().contains("must have id"));
        }
        // An unknown actor type is refused both for a missing venue and for a real one. The
        // refused id is never left registered, so it can be used afterwards with a valid type.
        String refused = IdGenerator.makeRandomId(8);
        for (String where : Arrays.asList("no-such-venue", venueId)) {
            try {
                network.createActorInVenue(new ActorSpec("no.such.Type", null, null, null, ActorMovability.MOVABLE).id(refused), where);
                fail();
            } catch (RuntimeException e) {
                assertNull(network.getActor(new monterey.venue.management.BasicActorRef(refused)));
            }
        }
        assertEquals(venueId, network.getActor(network.createActorInVenue(spec(TestActor.class, refused), venueId)).getVenueId());
    }

    @Test
    public void initialActorsOfOneIdMakeOneActor() throws Exception {
        Map<String, ?> twin = ImmutableMap.of("type", HelloWorldActor.class.getName(), "actorId", "twin");
        try {
            start(MutableMap.of("initialActors", ImmutableList.of(twin, twin)));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("actor already exists with id twin"));
        }
        network = fixture.montereyNetwork;
        Actor twinActor = waitForActor(new monterey.venue.management.BasicActorRef("twin"));
        assertNotNull(twinActor);
        List<Entity> actors = new ArrayList<Entity>();
        for (Entity child : network.getActorsGroup().getChildren()) {
            if (Entities.isManaged(child)) actors.add(child);
        }
        assertEquals(1, actors.size());
        ActorProdder prodder = prodder(fixture.newProdder());
        prodder.sendTo(twinActor.getActorRef(), "twin");
        assertEquals(Arrays.<Object>asList("hello twin"), waitForMessages(prodder, 1));
    }

    /** with two brokers in a location, or one in each of two, whichever broker each side uses */
    @Test
    public void proddersReachActorsAndTopicsThroughAnyBroker() throws Exception {
        // First runs two brokers in one location. Then the fixture is rebuilt with one venue per
        // location and started on loc and loc2, and the same checks must pass there with two
        // brokers again.
        start(MutableMap.of("initialNumBrokersPerLocation", 2));
        assertProddersReachActorsAndTopics();
        fixture.shutdown();
        setUp();
        fixture.createMonterey(MutableMap.of("initialNumVenuesPerLocation", 1));
        network = fixture.montereyNetwork;
        fixture.app.start(ImmutableList.of(fixture.loc, fixture.loc2));
        assertProddersReachActorsAndTopics();
    }

    /**
     * Three kinds of prodder are used: the network's, its no-API one and the fixture's. The first
     * subscribes the actor to topic t, which gives TestActor its second event. Each prodder then
     * asks the actor, directly and through the topic, to relay text back to its own id, both
     * before and after a migration. Each prodder must receive exactly its own four texts.
     */
    private void assertProddersReachActorsAndTopics() throws Exception {
        assertEquals(2, network.getBrokers().size());
        ActorRef actor = network.createActor(spec(TestActor.class, null));
        List<ActorProdder> all = ImmutableList.of(prodder(network.createActorProdder()), prodder(network.createNoApiActorProdder()), prodder(fixture.newProdder()));
        all.get(0).sendTo(actor, "subscribe:t");
        waitForSize(TestActor.events(actor.getId()), 2);
        for (String when : ImmutableList.of("before", "after")) {
            for (ActorProdder each : all) {
                each.sendTo(actor, "relay:" + each.getSelf().getId() + ":" + when);
                each.publish("t", "relay:" + each.getSelf().getId() + ":t-" + when);
            }
            Actor entity = network.getActor(actor);
            if (when.equals("before")) entity.migrate(entity.getVenueId(), other(entity.getVenueId()));
        }
        for (ActorProdder each : all) {
            assertEquals(ImmutableSet.<Object>of("before", "t-before", "after", "t-after"), ImmutableSet.copyOf(waitForMessages(each, 4)));
        }
    }

    @Test
    public void movedActorKeepsItsStateGroupsAndMessages() throws Exception {
        start(MutableMap.of());
        ActorRef actor = network.createActor(spec(TestActor.class, null));
        Actor entity = network.getActor(actor);
        Venue oldVenue = network.getVenue(entity.getVenueId());
        Venue newVenue = network.getVenue(other(oldVenue.getVenueId()));
        ActorProdder prodder = prodder(fixture.newProdder());
        prodder.sendTo(actor, "before");
        waitForSize(TestActor.events(actor.getId()), 2);

        entity.move(newVenue);
        prodder.sendTo(actor, "after");

        assertEquals(newVenue.getVenueId(), entity.getVenueId());
        waitForMember(newVenue.getActorsGroup(), entity);
        assertFalse(oldVenue.getActorsGroup().getMembers().contains(entity));
        assertEquals(Arrays.<Object>asList("started", "before", "resumed:state-of-" + actor.getId(), "after"), waitForSize(TestActor.events(actor.getId()), 4));
    }

    @Test
    public void actorTerminatingItselfLeavesTheRegistry() throws Exception {
        start(MutableMap.of());
        ActorRef actor = network.createActor(spec(TestActor.class, null));
        Actor entity = network.getActor(actor);
        prodder(fixture.newProdder()).sendTo(actor, "terminate");
        for (int i = 0; i < 100 && network.getActor(actor) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(network.getActor(actor));
        assertEquals(true, entity.getAttribute(Actor.TERMINATED));
        assertNull(entity.getVenueId());
        network.rebind();
        assertNull(network.getActor(actor));
    }

    @Test
    public void stoppedVenueOffloadsMovableActorsAndTerminatesImmovableOnes() throws Exception {
        start(MutableMap.of());
        Venue venue = network.getVenues().get(0);
        ActorRef movable = network.createActorInVenue(spec(HelloWorldActor.class, null), venue.getVenueId());
        ActorRef immovable = network.createActorInVenue(new ActorSpec(HelloWorldActor.class.getName(), null, null, null, ActorMovability.IMMOVABLE), venue.getVenueId());
        Actor immovableEntity = network.getActor(immovable);

        ((Startable) venue).stop();

        assertEquals(other(venue.getVenueId()), network.getActor(movable).getVenueId());
        ActorProdder prodder = prodder(fixture.newProdder());
        prodder.sendTo(movable, "still here");
        assertEquals(Arrays.<Object>asList("hello still here"), waitForMessages(prodder, 1));
        assertEquals(true, immovableEntity.getAttribute(Actor.TERMINATED));
        try {
            network.createActorInVenue(spec(HelloWorldActor.class, null), venue.getVenueId());
            fail();
        } catch (RuntimeException e) {
            assertNotNull(Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class));
        }
        try {
            network.execVenueShutdownTransition(new VenueId(network.getActor(movable).getVenueId()));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("No venue available"));
        }
    }

    @Test
    public void shrinkingTheVenueClusterOffloadsItsActors() throws Exception {
        start(MutableMap.of());
        DynamicCluster cluster = Iterables.getOnlyElement(network.getVenueClusters());
        List<ActorRef> actors = new ArrayList<ActorRef>();
        for (int i = 0; i < 4; i++) {
            actors.add(network.createActor(spec(HelloWorldActor.class, null)));
        }
        cluster.resize(1);

        String remaining = network.getVenues().get(0).getVenueId();
        ActorProdder prodder = prodder(fixture.newProdder());
        for (ActorRef actor : actors) {
            assertEquals(remaining, network.getActor(actor).getVenueId());
            prodder.sendTo(actor, actor.getId());
        }
        assertEquals(4, waitForMessages(prodder, 4).size());
    }

    @Test
    public void registeredExternalVenueTakesActorsAndLeavesWithTheNetwork() throws Exception {
        start(MutableMap.of());
        Venue known = registerExternalVenue(fixture.loc.getId());
        assertEquals(ImmutableList.of(fixture.loc), ImmutableList.copyOf(known.getLocations()));
        assertTrue(registerExternalVenue(null).getLocations().isEmpty());
        assertTrue(registerExternalVenue("unknown").getLocations().isEmpty());
        assertEquals(true, known.getAttribute(Startable.SERVICE_UP));
        assertTrue(network.getVenues().contains(known));

        ActorRef created = network.createActorInVenue(spec(HelloWorldActor.class, null), known.getVenueId());
        ActorRef migrated = network.createActorInVenue(spec(HelloWorldActor.class, null), network.getVenues().get(0).getVenueId());
        network.getActor(migrated).migrate(network.getActor(migrated).getVenueId(), known.getVenueId());
        ActorProdder prodder = prodder(fixture.newProdder());
        prodder.sendTo(created, "created");
        prodder.sendTo(migrated, "migrated");
        assertEquals(ImmutableSet.<Object>of("hello created", "hello migrated"), ImmutableSet.copyOf(waitForMessages(prodder, 2)));
        assertEquals(known.getVenueId(), network.getActor(migrated).getVenueId());

        network.stop();
        assertTrue(known.getVenueLockManager().isTerminated());
        assertEquals(Lifecycle.STOPPED, known.getAttribute(ExternalVenue.SERVICE_STATE));
        assertFalse(Entities.isManaged(known));
    }

    @Test
    public void killedVenueFailsAndItsActorsAreMarkedFailed() throws Exception {
        start(MutableMap.of());
        network.rebind();
        InmemoryVenue venue = (InmemoryVenue) network.getVenues().get(0);
        ActorRef inKilled = network.createActorInVenue(spec(HelloWorldActor.class, null), venue.getVenueId());
        ActorRef elsewhere = network.createActorInVenue(spec(HelloWorldActor.class, null), other(venue.getVenueId()));

        venue.kill();

        waitForAttribute(venue, Startable.SERVICE_UP, false);
        assertTrue(venue.getVenueLockManager().isFailed());
        waitForAttribute(network.getActor(inKilled), Actor.FAILED, true);
        assertNull(network.getActor(elsewhere).getAttribute(Actor.FAILED));
        ActorProdder prodder = prodder(fixture.newProdder());
        prodder.sendTo(elsewhere, "still working");
        assertEquals(Arrays.<Object>asList("hello still working"), waitForMessages(prodder, 1));
    }

    @Test
    public void venueAndActorSensorsHoldTheRealFigures() throws Exception {
        start(MutableMap.of("initialNumVenuesPerLocation", 1));
        InmemoryVenue venue = (InmemoryVenue) network.getVenues().get(0);
        venue.setMetricsNotificationPeriod(200);
        venue.setActorMetricsMessageSourceCountingEnablement(true);
        assertEquals(200, venue.getVenue().getMetricsNotificationPeriod());
        assertTrue(venue.getVenue().getActorMetricsMessageSourceCountingEnablement());
        ActorRef actor = network.createActor(spec(TestActor.class, null));
        Actor entity = network.getActor(actor);
        ActorProdder prodder = prodder(fixture.newProdder());
        prodder.sendTo(actor, "metrics:colour:blue");
        prodder.sendTo(actor, "self:again");

        waitForAttribute(entity, Actor.TOTAL_MESSAGES_RECEIVED, 3L);
        waitForAttribute(entity, Actor.MESSAGE_SOURCE_COUNTS, ImmutableMap.of(entity, 1d));
        assertEquals(Long.valueOf(1), entity.getAttribute(Actor.TOTAL_MESSAGES_SENT));
        assertEquals("RUNNING", entity.getAttribute(Actor.ACTOR_STATUS));
        assertTrue(entity.getAttribute(Actor.UP_TIME) > 0);
        assertTrue(entity.getAttribute(Actor.TOTAL_PROCESSING_TIME) >= 0);
        assertEquals(ImmutableMap.of("colour", "blue"), entity.getAttribute(Actor.CUSTOM_PROPERTIES));
        assertEquals(ImmutableMap.of("m", "1"), entity.getAttribute(Actor.CUSTOM_METRICS));
        waitForAttribute(venue, Venue.TOTAL_MESSAGES_RECEIVED, 3L);
        assertEquals(Integer.valueOf(1), venue.getAttribute(Venue.NUM_ACTORS));
        assertEquals(Long.valueOf(1), venue.getAttribute(Venue.TOTAL_MESSAGES_SENT));
        assertEquals(Long.valueOf(0), venue.getAttribute(Venue.QUEUE_LENGTH));
        // The rate sensors only need some value, so null is passed to wait for any value.
        for (AttributeSensor<Double> rate : ImmutableList.of(Actor.MESSAGES_RECEIVED_PER_SECOND, Actor.AVG_MESSAGES_RECEIVED_PER_SECOND, Actor.MESSAGES_SENT_PER_SECOND, Actor.AVG_MESSAGES_SENT_PER_SECOND, Actor.RELATIVE_PROCESSING_TIME)) {
            waitForAttribute(entity, rate, null);
        }
        for (AttributeSensor<Double> rate : ImmutableList.of(Venue.MESSAGES_RECEIVED_PER_SECOND, Venue.AVG_MESSAGES_RECEIVED_PER_SECOND, Venue.MESSAGES_SENT_PER_SECOND, Venue.AVG_MESSAGES_SENT_PER_SECOND)) {
            waitForAttribute(venue, rate, null);
        }
    }

    @Test
    public void rebindRebuildsTheRegistryFromTheChildren() throws Exception {
        start(MutableMap.of());
        ActorRef actor = network.createActor(spec(HelloWorldActor.class, null));
        MontereyEntityRegistry before = network.getMontereyEntityRegistry();

        network.rebind();

        MontereyEntityRegistry after = network.getMontereyEntityRegistry();
        assertNotSame(before, after);
        assertEquals(before.lookupAllVenues(), after.lookupAllVenues());
        assertEquals(before.lookupAllBrokerIds(), after.lookupAllBrokerIds());
        Actor entity = network.getActor(actor);
        entity.migrate(entity.getVenueId(), other(entity.getVenueId()));
        ActorProdder prodder = prodder(network.createActorProdder());
        prodder.sendTo(actor, "again");
        assertEquals(Arrays.<Object>asList("hello again"), waitForMessages(prodder, 1));
    }

    /**
     * Registers a Venue MBean under its standard name in the fixture's JMX server, then adds it to
     * the network by JMX URL. The random id keeps several registrations in one test apart.
     */
    private Venue registerExternalVenue(String locationId) throws Exception {
        String venueId = "external-" + IdGenerator.makeRandomId(8);
        fixture.jmxService.getMBeanServer().registerMBean(new monterey.venue.Venue(new VenueId(venueId)), Venues.getVenueMBeanName(venueId));
        return network.registerVenue(venueId, fixture.jmxService.getJmxServiceUrl(), locationId);
    }

    /** waits for the value, or for any value if null */
    static <T> void waitForAttribute(Entity entity, AttributeSensor<T> sensor, T value) throws InterruptedException {
        // Polls at most 100 times at 100 ms. A null value waits for any non-null value, and
        // anything else waits for equality. The assertion then reports a timeout under the
        // sensor's name.
        for (int i = 0; i < 100 && (value == null ? entity.getAttribute(sensor) == null : !value.equals(entity.getAttribute(sensor))); i++) {
            Thread.sleep(100);
        }
        if (value == null) {
            assertNotNull(sensor.getName(), entity.getAttribute(sensor));
        } else {
            assertEquals(sensor.getName(), value, entity.getAttribute(sensor));
        }
    }

    private Actor waitForActor(ActorRef actor) throws InterruptedException {
        // The actor must be both registered and placed in a venue. Returns whatever the network
        // holds after about 10 s, possibly null.
        for (int i = 0; i < 100 && (network.getActor(actor) == null || network.getActor(actor).getVenueId() == null); i++) {
            Thread.sleep(100);
        }
        return network.getActor(actor);
    }

    private static void waitForMember(Group group, Entity member) throws InterruptedException {
        // Polls up to about 10 s, then fails with the group's members in the message.
        for (int i = 0; i < 100 && !group.getMembers().contains(member); i++) {
            Thread.sleep(100);
        }
        assertTrue(group.getMembers() + " has no " + member, group.getMembers().contains(member));
    }

    /**
     * Returns the first venue whose id differs from the given one, and throws AssertionError when
     * there is none.
     */
    private String other(String venueId) {
        for (Venue venue : network.getVenues()) {
            if (!venue.getVenueId().equals(venueId)) return venue.getVenueId();
        }
        throw new AssertionError("no other venue than " + venueId);
    }

    private void start(Map flags) {
        // The default of two venues is put first, so a caller's flags override it.
        // venueAndActorSensorsHoldTheRealFigures passes 1, for example.
        Map allFlags = MutableMap.builder().put("initialNumVenuesPerLocation", 2).putAll(flags).build();
        fixture.startMonterey(allFlags);
        network = fixture.montereyNetwork;
    }

    private ActorProdder prodder(ActorProdder prodder) {
        prodders.add(prodder);
        return prodder;
    }

    /**
     * The returned Function ignores its input and appends the name each time it is applied.
     */
    private static Function<Object, Void> recorder(final List<String> list, final String name) {
        return new Function<Object, Void>() {
            @Override public Void apply(Object input) {
                list.add(name);
                return null;
            }
        };
    }

    /**
     * A null id leaves the spec without an id, which createActor accepts and getOrCreateActor
     * refuses.
     */
    private static ActorSpec spec(Class<?> type, String id) {
        return new ActorSpec(type.getName(), null, null, null, ActorMovability.MOVABLE).id(id);
    }
}
