/*
 * Acts as the VenueManager of one venue entity. Each actor operation is forwarded to the venue's
 * inbound control and, once that call returns, recorded in a local map of actor refs to
 * movability, which placement reads through getActorsMatching. Failure and termination are kept as
 * volatile flags, and termination and planned termination are also mirrored into the venue
 * entity's attributes. Actors that end themselves are reported through the outbound listener,
 * which drops them and starts a termination transition on the network.
 */
package monterey.brooklyn;

import brooklyn.entity.basic.EntityLocal;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.control.TransitionLock;
import monterey.control.VenueManager;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.jmx.VenueOutboundListener;

/**
 * The {@link VenueManager} of a venue entity: drives the venue through its inbound control, and
 * keeps track of the actors it hosts.
 */
public class VenueLockManagerImpl implements VenueManager {

    private static final Logger LOG = new LoggerFactory().getLogger(VenueLockManagerImpl.class);

    private final Venue venue;
    private final VenueId venueId;
    private final VenueInboundControl inboundControl;
    /**
     * Held by transitions on this venue; there is one per manager.
     */
    private final TransitionLock mutex = new TransitionLock(this);
    /**
     * A concurrent map, because both transitions and the outbound listener read and change it; a
     * failing inbound call leaves it unchanged.
     */
    private final Map<ActorRef, ActorMovability> actors = new ConcurrentHashMap<ActorRef, ActorMovability>();
    private volatile boolean failed;
    private volatile boolean terminated;

    public VenueLockManagerImpl(Venue venue, VenueId venueId, VenueInboundControl inboundControl) {
        this.venue = venue;
        this.venueId = venueId;
        this.inboundControl = inboundControl;
    }

    @Override
    public TransitionLock mutex() {
        return mutex;
    }

    @Override
    public VenueId getVenueId() {
        return venueId;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public void setFailed(Exception cause) {
        LOG.warn(cause, "Venue %s failed", venueId);
        // This class never resets the flag once it is set.
        failed = true;
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }

    @Override
    public void setTerminated() {
        terminated = true;
        ((EntityLocal) venue).setAttribute(Venue.TERMINATED, true);
    }

    @Override
    public void setPlannedTerminating(boolean plannedTerminating) {
        ((EntityLocal) venue).setAttribute(Venue.PLANNED_TERMINATING, plannedTerminating);
    }

    @Override
    public Set<ActorRef> getActorsMatching(ActorMovability movability) {
        // Returns an immutable snapshot, so later changes to the map do not show in it.
        ImmutableSet.Builder<ActorRef> result = ImmutableSet.builder();
        for (Map.Entry<ActorRef, ActorMovability> entry : actors.entrySet()) {
            if (entry.getValue() == movability) result.add(entry.getKey());
        }
        return result.build();
    }

    @Override
    public void addBroker(BrokerId brokerId) {
        inboundControl.addBroker(brokerId);
    }

    @Override
    public void createActor(String strategy, ActorSpec spec) {
        inboundControl.createActor(strategy, spec);
        // Keys the actor by spec.getId(), so the spec's id is expected to be set beforehand.
        actors.put(new BasicActorRef(spec.getId()), spec.getMovability());
    }

    @Override
    public Serializable moveOut(ActorRef actorRef) {
        Serializable result = inboundControl.moveOut(actorRef);
        // The record is removed only after the venue hands back the actor's state.
        actors.remove(actorRef);
        return result;
    }

    @Override
    public void moveIn(String strategy, ActorSpec spec, Serializable state) {
        inboundControl.moveIn(strategy, spec, state);
        actors.put(new BasicActorRef(spec.getId()), spec.getMovability());
    }

    @Override
    public void terminateActor(ActorRef actorRef) {
        inboundControl.terminateActor(actorRef);
        actors.remove(actorRef);
    }

    @Override
    public void shutdown(String transitionId) {
        LOG.info("Shutting down venue %s in transition %s", venueId, transitionId);
        inboundControl.shutdown();
        // All records are removed, whatever their movability.
        actors.clear();
    }

    /** an actor that terminated itself is terminated in the control plane too */
    @Override
    public VenueOutboundListener getVenueOutboundListener() {
        return new VenueOutboundListener() {
            @Override public void onActorTerminated(ActorRef actorRef) {
                // Each call returns a new listener, and all of them share this manager's actor
                // map; the record is dropped before the termination transition starts.
                actors.remove(actorRef);
                Entities2.findAncestor(venue, MontereyNetwork.class).execActorTerminationTransition(actorRef);
            }
        };
    }

    @Override
    public String toString() {
        return "VenueManager(" + venueId + ")";
    }
}
