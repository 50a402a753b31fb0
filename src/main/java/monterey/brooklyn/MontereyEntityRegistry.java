/*
 * Holds the live venue, broker and actor entities of a Monterey network in three concurrent maps
 * keyed by their ids, and serves them to the control layer through BrooklynAdapter. The maps
 * change only through the add and remove methods. Every lookup reads them directly and turns each
 * entity into its lock manager at call time, so a lookup reflects whatever is registered at that
 * moment. Bulk lookups return per-call copies or read-only maps. The two group managers, the
 * reconfiguration policy and the executor are each created once and handed out unchanged.
 */
package monterey.brooklyn;

import brooklyn.management.ManagementContext;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.BrokerManager;
import monterey.control.BrooklynAdapter;
import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MontereyEntityRegistry implements BrooklynAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(MontereyEntityRegistry.class);
    
    /**
     * One named group manager each for venues and brokers, returned as the same instance on every
     * call.
     */
    private final GroupManager venueGroupManager = new GroupManager("venues");

    private final GroupManager brokerGroupManager = new GroupManager("brokers");

    /**
     * ConcurrentHashMap lets registration and lookup run on different threads without locking; it
     * rejects null keys and values, so add with a null id or entity throws NullPointerException.
     */
    private final Map<VenueId, Venue> venues = new ConcurrentHashMap<VenueId, Venue>();

    private final Map<BrokerId, MontereyBroker> brokers = new ConcurrentHashMap<BrokerId, MontereyBroker>();

    private final Map<ActorRef, Actor> actors = new ConcurrentHashMap<ActorRef, Actor>();

    /**
     * Field initializers run before the constructor body, so the policy receives this registry
     * while executorService is still unassigned and getExecutor would return null at that point.
     */
    private final ReconfigurationPolicy defaultReconfigurationPolicy = new DefaultReconfigurationPolicy(this);

    private final ExecutorService executorService;

    MontereyEntityRegistry(ManagementContext managementContext) {
        // The executor is a delegator built on the management context, created once and returned
        // by every getExecutor call.
        this.executorService = new ExecutorServiceDelegator(managementContext);
    }
    
    // TODO Would this be better as a brooklyn policy? How should that policy get hooked in?
    @Override
    public GroupManager getVenueGroupManager() {
        return venueGroupManager;
    }

    // TODO Would this be better as a brooklyn policy? How should that policy get hooked in?
    @Override
    public GroupManager getBrokerGroupManager() {
        return brokerGroupManager;
    }

    @Override
    public VenueManager lookupVenueManager(VenueId venueId) {
        Venue venue = venues.get(venueId);
        // Null both for an unknown id and for a registered venue whose manager is null; callers
        // cannot tell the two apart.
        return (venue != null) ? venue.getVenueLockManager() : null;
    }

    @Override
    public BrokerManager lookupBrokerManager(BrokerId brokerId) {
        MontereyBroker broker = brokers.get(brokerId);
        // MontereyBrokerImpl returns a null lock manager before management starts, which here
        // looks the same as an unknown broker id.
        return (broker != null) ? broker.getBrokerLockManager() : null;
    }

    @Override
    public ActorManager lookupActorManager(ActorRef actorRef) {
        Actor actor = actors.get(actorRef);
        return (actor != null) ? actor.getActorLockManager() : null;
    }

    @Override
    public Map<ActorRef, ActorManager> lookupActorManagers(Collection<ActorRef> actorRefs) {
        // LinkedHashMap keeps the caller's order. Unknown refs map to null rather than being
        // dropped, and a repeated ref keeps one entry at its first position: for [a, x, a] with x
        // unknown, the result is {a=managerA, x=null}.
        Map<ActorRef, ActorManager> result = new LinkedHashMap<ActorRef, ActorManager>();
        for (ActorRef actorRef : actorRefs) {
            result.put(actorRef, lookupActorManager(actorRef));
        }
        return result;
    }

    @Override
    public Map<VenueId, VenueManager> lookupVenueManagers(Collection<VenueId> venueIds) {
        Map<VenueId, VenueManager> result = new LinkedHashMap<VenueId, VenueManager>();
        for (VenueId venueId : venueIds) {
            result.put(venueId, lookupVenueManager(venueId));
        }
        return result;
    }

    @Override
    public Map<BrokerId, BrokerManager> lookupBrokerManagers(Collection<BrokerId> brokerIds) {
        Map<BrokerId, BrokerManager> result = new LinkedHashMap<BrokerId, BrokerManager>();
        for (BrokerId brokerId : brokerIds) {
            result.put(brokerId, lookupBrokerManager(brokerId));
        }
        return result;
    }

    /**
     * For accessing the entity information, rather than the actor-manager
     * 
     * TODO Tidy up how this is used.
     */ 
    public Map<ActorRef, Actor> lookupAllActors() {
        // ImmutableMap.copyOf takes a snapshot, so later add or remove calls do not show through
        // the returned map.
        return ImmutableMap.copyOf(actors);
    }

    public Map<VenueId, Venue> lookupAllVenues() {
        return ImmutableMap.copyOf(venues);
    }

    public Map<BrokerId, MontereyBroker> lookupAllBrokers() {
        return ImmutableMap.copyOf(brokers);
    }

    @Override
    public Map<ActorRef, ActorManager> lookupAllActorManagers() {
        // Built by iterating the live map, so concurrent adds or removes may or may not appear.
        // Unlike the ImmutableMap snapshots above, this map can hold null managers, and it is only
        // wrapped read-only, not frozen.
        Map<ActorRef, ActorManager> result = new LinkedHashMap<ActorRef, ActorManager>(actors.size());
        for (Map.Entry<ActorRef, Actor> entry : actors.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getActorLockManager());
        }
        return Collections.unmodifiableMap(result);
    }

    @Override
    public Map<VenueId, VenueManager> lookupAllVenueManagers() {
        Map<VenueId, VenueManager> result = new LinkedHashMap<VenueId, VenueManager>(venues.size());
        for (Map.Entry<VenueId, Venue> entry : venues.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getVenueLockManager());
        }
        return Collections.unmodifiableMap(result);
    }

    @Override
    public Map<BrokerId, BrokerManager> lookupAllBrokerManagers() {
        Map<BrokerId, BrokerManager> result = new LinkedHashMap<BrokerId, BrokerManager>(brokers.size());
        for (Map.Entry<BrokerId, MontereyBroker> entry : brokers.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getBrokerLockManager());
        }
        return Collections.unmodifiableMap(result);
    }

    @Override
    public Collection<BrokerId> lookupAllBrokerIds() {
        // Snapshot of the ids present now; its order is the concurrent map's iteration order,
        // which is unspecified.
        return ImmutableSet.copyOf(brokers.keySet());
    }

    @Override
    public Collection<VenueId> lookupAllVenueIds() {
        return ImmutableSet.copyOf(venues.keySet());
    }

    @Override
    public Collection<ActorRef> lookupAllActorRefs() {
        return ImmutableSet.copyOf(actors.keySet());
    }

    @Override
    public ExecutorService getExecutor() {
        return executorService;
    }
    
    @Override
    public ReconfigurationPolicy getReconfigurationPolicy() {
        return defaultReconfigurationPolicy;
    }

    public Venue lookupVenue(VenueId venueId) {
        return venues.get(venueId);
    }

    public Actor lookupActor(ActorRef actorRef) {
        return actors.get(actorRef);
    }

    public void add(VenueId venueId, Venue venue) {
        if (LOG.isDebugEnabled()) LOG.debug("MontereyEntityRegistry: adding venue {}; {}", venueId, venue);
        // A second add with an existing id silently replaces the earlier entity.
        venues.put(venueId, venue);
    }

    public void add(BrokerId brokerId, MontereyBroker broker) {
        if (LOG.isDebugEnabled()) LOG.debug("MontereyEntityRegistry: adding broker {}; {}", brokerId, broker);
        brokers.put(brokerId, broker);
    }

    public void add(ActorRef actorRef, Actor actor) {
        if (LOG.isDebugEnabled()) LOG.debug("MontereyEntityRegistry: adding actor {}; {}", actorRef, actor);
        actors.put(actorRef, actor);
    }

    public void remove(VenueId venueId) {
        if (LOG.isDebugEnabled()) LOG.debug("MontereyEntityRegistry: removing venue {}", venueId);
        // Removing an id that is not registered does nothing.
        venues.remove(venueId);
    }

    public void remove(BrokerId brokerId) {
        if (LOG.isDebugEnabled()) LOG.debug("MontereyEntityRegistry: removing broker {}", brokerId);
        brokers.remove(brokerId);
    }

    public void remove(ActorRef actorRef) {
        if (LOG.isDebugEnabled()) LOG.debug("MontereyEntityRegistry: removing actor {}", actorRef);
        actors.remove(actorRef);
    }
}
