/*
 * Each test starts an in-memory Monterey network through the fixture and creates movable TestActor
 * instances in its venues. It then installs one or more policies and drives them by setting a load
 * attribute on the actors, polling until actor placement or the number of running venues matches
 * what the policy should produce. Each test calls start before reading getVenues, because start
 * creates the network and sets the low and high thresholds under keys derived from the load
 * sensor's name. The fixture is built fresh in setUp and shut down in tearDown, so no venues or
 * actors carry over between tests.
 */
package monterey.brooklyn;

import static monterey.brooklyn.NetworkTest.waitForAttribute;
import static org.junit.Assert.assertEquals;

import brooklyn.config.ConfigKey;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.entity.trait.Startable;
import brooklyn.event.AttributeSensor;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.location.Location;
import brooklyn.util.MutableMap;

import com.google.common.collect.ImmutableSet;

import groovy.lang.Closure;

import java.util.Arrays;

import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.brooklyn.inmemory.InmemoryFixture;
import monterey.brooklyn.util.ActorProdder;
import monterey.venue.TestActor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The network's policies, driven by a load that the tests set on the actors.
 */
public class PolicyTest {

    /**
     * The sensor the policies are handed as the load measure. Its name "test.load" is also the
     * prefix of the threshold config keys that threshold builds.
     */
    private static final AttributeSensor<Double> LOAD = new BasicAttributeSensor<Double>(Double.class, "test.load", "");

    private InmemoryFixture fixture;
    private MontereyNetwork network;

    @Before
    public void setUp() {
        fixture = new InmemoryFixture();
        fixture.setup();
    }

    @After
    public void tearDown() throws Exception {
        fixture.shutdown();
    }

    @Test
    public void loadBalancingMovesFilteredActorsFromALoadedVenueToAnIdleOne() throws Exception {
        // Two venues in one location with thresholds 0 and 10. Three actors at load 8 each add up
        // to 24 on the first venue, while the second venue carries nothing.
        start(2, 0, 10, fixture.loc);
        Venue loaded = network.getVenues().get(0);
        Venue idle = network.getVenues().get(1);
        // The filter closure rejects this actor, so it has to stay on the loaded venue, which the
        // last assertion checks.
        Actor fixed = createActor(loaded, "fixed");
        Actor first = createActor(loaded, "balanced1");
        Actor second = createActor(loaded, "balanced2");
        // The closure is the policy's filter. Only ids starting with "balanced" pass, and since
        // ids are name plus "-" plus venue id, "fixed-…" fails it.
        network.createLoadBalancingPolicy(fixture.loc, new Closure<Boolean>(this) {
            public Boolean doCall(Object actor) {
                return ((Actor) actor).getActorId().startsWith("balanced");
            }
        }, LOAD);

        setLoad(8, fixed, first, second);
        // Polls up to 100 times at 100 ms, about 10 s, stopping as soon as the two balanced actors
        // are on different venues. The assertions then run whether or not that happened.
        for (int i = 0; i < 100 && first.getVenueId().equals(second.getVenueId()); i++) {
            Thread.sleep(100);
        }
        // Compared as sets, so either balanced actor may be the one that moved.
        assertEquals(ImmutableSet.of(loaded.getVenueId(), idle.getVenueId()), ImmutableSet.of(first.getVenueId(), second.getVenueId()));
        assertEquals(loaded.getVenueId(), fixed.getVenueId());
    }

    @Test
    public void resizingPolicyGrowsAndShrinksTheVenueCluster() throws Exception {
        // Starts with one venue and no spare. The resizing policy is added on top of load
        // balancing, so that a venue it adds can receive actors.
        start(1, 1, 10, fixture.loc);
        Venue first = network.getVenues().get(0);
        Actor one = createActor(first, "one");
        Actor two = createActor(first, "two");
        network.createLoadBalancingPolicy(fixture.loc, LOAD);
        network.createResizingPolicy(fixture.loc);

        // Load 8 on both actors (16 in total) must bring the cluster to two running venues.
        // Dropping the load to 0 must bring it back to one.
        setLoad(8, one, two);
        waitForVenues(2);
        setLoad(0, one, two);
        waitForVenues(1);
        // Once the cluster has shrunk, both actors must sit on the single remaining venue, so
        // neither was left on the venue that was removed.
        String remaining = network.getVenues().get(0).getVenueId();
        assertEquals(Arrays.asList(remaining, remaining), Arrays.asList(one.getVenueId(), two.getVenueId()));
    }

    @Test
    public void followTheSunMovesAnActorTowardsItsMessageSources() throws Exception {
        // One venue per location, so index 0 is in fixture.loc and index 1 in fixture.loc2.
        start(1, 0, 10, fixture.loc, fixture.loc2);
        Venue london = network.getVenues().get(0);
        Venue tokyo = network.getVenues().get(1);
        Actor actor = createActor(london, "traveller");
        Actor source = createActor(tokyo, "source");
        // Source counting is switched on for the traveller's venue so that its actor metrics fill
        // MESSAGE_SOURCE_COUNTS, the attribute handed to the policy.
        london.setActorMetricsMessageSourceCountingEnablement(true);

        network.createFollowTheSunPolicy(Actor.MESSAGE_SOURCE_COUNTS);
        ActorProdder prodder = fixture.newProdder();
        // Each "relay:<id>:<i>" makes the source TestActor forward i to the traveller, so all 12
        // messages reach it from an actor in the second venue.
        for (int i = 0; i < 12; i++) {
            prodder.sendTo(source.getActorRef(), "relay:" + actor.getActorId() + ":" + i);
        }

        // Passes once the traveller's VENUE_ID attribute equals the second venue's id.
        waitForAttribute(actor, Actor.VENUE_ID, tokyo.getVenueId());
        prodder.close();
    }

    /**
     * Order matters: the network is created with its initial venue count, the thresholds are set
     * on it, and only then is the app started in the given locations.
     */
    private void start(int venuesPerLocation, double low, double high, Location... locations) {
        fixture.createMonterey(MutableMap.of("initialNumVenuesPerLocation", venuesPerLocation));
        network = fixture.montereyNetwork;
        ((EntityLocal) network).setConfig(threshold("low"), low);
        ((EntityLocal) network).setConfig(threshold("high"), high);
        fixture.app.start(Arrays.asList(locations));
    }

    private ConfigKey<Double> threshold(String which) {
        // For example, threshold("high") gives the key "test.load.threshold.high".
        return new BasicConfigKey<Double>(Double.class, LOAD.getName() + ".threshold." + which, "");
    }

    private Actor createActor(Venue venue, String name) {
        // The id is name plus "-" plus venue id, for example "balanced1-<venueId>". This keeps the
        // prefix the filter tests and makes the id unique per venue.
        ActorSpec spec = new ActorSpec(TestActor.class.getName(), null, null, null, ActorMovability.MOVABLE).id(name + "-" + venue.getVenueId());
        return network.getActor(network.createActorInVenue(spec, venue.getVenueId()));
    }

    /**
     * The policies see each entity's LOAD attribute as that actor's load.
     */
    private static void setLoad(double load, Actor... actors) {
        for (Actor actor : actors) {
            ((EntityLocal) actor).setAttribute(LOAD, load);
        }
    }

    private void waitForVenues(int count) throws InterruptedException {
        // Up to 300 polls of 100 ms, about 30 s, stopping once the running count matches. The
        // assertion then reports the actual count if it never did.
        for (int i = 0; i < 300 && runningVenues() != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, runningVenues());
    }

    private int runningVenues() {
        int result = 0;
        // A venue counts only when SERVICE_UP is exactly TRUE, so a null or false value, as on a
        // venue that is still starting or stopping, is not counted.
        for (Venue venue : network.getVenues()) {
            if (Boolean.TRUE.equals(venue.getAttribute(Startable.SERVICE_UP))) result++;
        }
        return result;
    }
}
