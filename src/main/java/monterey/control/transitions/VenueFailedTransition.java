/*
 * Takes a venue out of service by moving its movable actors to other venues and then shutting it
 * down. doExecute looks up the venue and flags it as planned-terminating. Under write locks on the
 * venue and the venue group, it calls offloadVenue until an offload succeeds, and then shuts the
 * venue down and marks it and its immovable actors terminated. offloadVenue asks the
 * reconfiguration policy for a target venue per movable actor and runs one
 * ActorMigrationTransition per actor on the shared executor. canBeFollowedBy limits which
 * transition may take this venue's mutex next.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ActorManager;
import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.Transition;
import monterey.control.TransitionLock;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.exception.CompoundRuntimeException;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.Throwables2;
import monterey.venue.management.VenueId;

public class VenueFailedTransition extends Transition {
    private static final Logger LOG = new LoggerFactory().getLogger(VenueFailedTransition.class);

    /**
     * The venue to offload; canBeFollowedBy also compares it to let a later transition for the
     * same venue follow.
     */
    private final VenueId venueId;

    public VenueFailedTransition(VenueId venueId) {
        // A null id fails here with a NullPointerException, so every later use can rely on it.
        this.venueId = Preconditions.checkNotNull(venueId, "venueId");
    }

    @Override
    protected void doExecute() throws Exception {
        final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
        final GroupManager venueGroup = brooklynAdapter.getVenueGroupManager();
        // A missing venue fails the transition as unsatisfiable before the flag is set or any lock
        // is taken.
        if (venue == null) {
            throw new TransitionUnsatisfiableException("Venue "+venueId+" not found");
        }

        // Set before locking and cleared in the finally, so the flag is reset whether the locked
        // work returns early, completes or throws.
        venue.setPlannedTerminating(true);
        try {
            // Both write locks are held for the whole offload-and-shutdown, so the retries and the
            // shutdown run under one lock acquisition.
            new TransitionLockExecutor(this).writeLock(venue, venueGroup).execute(new Callable<Void>() {
                @Override public Void call() throws Exception {
                    boolean offloaded = false;
                    // Each pass re-checks the venue's state, because a retry may find it already
                    // terminated or failed; then nothing is shut down and the call returns
                    // normally.
                    do {
                        if (venue.isTerminated()) {
                            LOG.info("Venue %s is already terminated; cannot execute %s", venueId, VenueFailedTransition.this);
                            return null;
                        }
                        if (venue.isFailed()) {
                            LOG.warn("Venue %s is already failed; cannot execute %s", venueId, VenueFailedTransition.this);
                            return null;
                        }
                        try {
                            offloadVenue(venue);
                            offloaded = true;
                        } catch (Exception e) {
                            // Only failures in which getFirstThrowableOfType finds a
                            // TransitionUnsatisfiableException, such as an actor or target venue
                            // that could not be looked up, cause another pass with fresh policy
                            // choices. Any other exception propagates, the venue is not shut down,
                            // and the finally still clears the flag.
                            if (Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class) == null) {
                                throw e;
                            }
                            LOG.warn(e, "Incompatible changes when offload venue %s for shutdown; will try again...", venueId);
                        }
                    } while (!offloaded);
                    
                    // Checked only when assertions are enabled: a successful offload should have
                    // moved every movable actor away.
                    assert venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE).isEmpty() : "venue still has actors after offload: "+venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE);
                    // Captured before shutdown, because these actors cannot migrate and must be
                    // marked terminated along with the venue once it has gone.
                    Set<ActorRef> immovableActors = venue.getActorsMatching(ActorSpec.ActorMovability.IMMOVABLE);
                    venue.shutdown(getTransitionId());
                    venue.setTerminated();
                    for (ActorRef actorRef : immovableActors) {
                        ActorManager immovableActor = brooklynAdapter.lookupActorManager(actorRef);
                        immovableActor.setTerminated();
                    }
                    return null;
                }
            });
        } finally {
            venue.setPlannedTerminating(false);
        }
    }

    @Override
    public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
        VenueManager venueManager = brooklynAdapter.lookupVenueManager(venueId);
        // Only this venue's mutex is restricted, while this holds it or once the venue is shut down
        // (a shutdown that failed leaves it to anyone). There, a later VenueFailedTransition for the
        // same venue may follow and nothing else may. All other locks accept any follower.
        if (venueManager != null && lock == venueManager.mutex() && (lock.getHolder() == this || venueManager.isTerminated())) {
            boolean isnoop = (transition instanceof VenueFailedTransition) && venueId.equals(((VenueFailedTransition)transition).venueId);
            if (isnoop) {
                return true;
            } else {
                if (transition instanceof VenueFailedTransition) {
                    System.out.println(transition+" trying to follow "+this);
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return String.format("VenueShutdownTransition(id=%s,%s)", getTransitionId(), venueId);
    }
    
    /**
     * Picks a target for each movable actor and migrates them all in parallel. It returns normally
     * only if every migration succeeds. For example, actors {a, b} mapped to a→v2 and b→v3 cause
     * write locks on this venue, a, b, v2 and v3, then two sub-transitions.
     */
    private void offloadVenue(VenueManager venue) throws Exception {
        ExecutorService executor = brooklynAdapter.getExecutor();
        ReconfigurationPolicy reconfigurationPolicy = brooklynAdapter.getReconfigurationPolicy();
        Set<ActorRef> movableActors = venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE);
        // One entry per actor the policy placed; its keys and values decide which actor and venue
        // managers are looked up and locked.
        final Map<ActorRef, VenueId> migrations = reconfigurationPolicy.chooseNewVenues(movableActors, venueId);
        
        Map<ActorRef, ActorManager> actorsInvolved = brooklynAdapter.lookupActorManagers(migrations.keySet());
        Map<VenueId, VenueManager> venuesInvolved = brooklynAdapter.lookupVenueManagers(migrations.values());
        
        // Lookups are checked before any lock is taken, so the caller can retry with a fresh plan
        // without having changed anything.
        if (actorsInvolved.values().contains(null)) {
            throw new TransitionUnsatisfiableException("Actors "+findKeysWithNullValues(actorsInvolved)+" not found; cannot offload venue "+venueId);
        } 
        if (venuesInvolved.values().contains(null)) {
            throw new TransitionUnsatisfiableException("Venues "+findKeysWithNullValues(venuesInvolved)+" not found; cannot offload venue "+venueId);
        }
        
        // Locks are taken again under this same transition, which already holds the venue's write
        // lock from doExecute.
        new TransitionLockExecutor(this)
                .writeLock(venue)
                .writeLock(actorsInvolved.values())
                .writeLock(venuesInvolved.values())
                .execute(new Callable<Void>() {
                    public Void call() throws InterruptedException {
                        LOG.info("Preparing to shutdown venue %s; first migrating %d actors", venueId, migrations.size());
                        LOG.debug("Preparing to shutdown venue %s; first migrating %d actors: %s", venueId, migrations.size(), migrations);

                        // A LinkedHashMap keeps the policy's iteration order, so results are
                        // awaited and logged in the order they were submitted.
                        Map<ActorRef, Future<?>> futures = new LinkedHashMap<ActorRef, Future<?>>();
                        for (Map.Entry<ActorRef, VenueId> entry : migrations.entrySet()) {
                            final ActorRef actorRef = entry.getKey();
                            final VenueId newVenue = entry.getValue();
                            // Each migration runs as a sub-transition with this transition as
                            // parent and a fresh sub-id, given the same adapter as this one.
                            final ActorMigrationTransition subTransition = new ActorMigrationTransition(
                                    VenueFailedTransition.this, newSubTransitionId(), 
                                    actorRef, venueId, newVenue);
                            subTransition.setBrooklynAdapter(brooklynAdapter);
                            Future<?> future = executor.submit(new Callable<Void>() {
                                public Void call() throws Exception {
                                    subTransition.execute();
                                    return null;
                                }});
                            futures.put(actorRef, future);
                        }

                        // Every future is awaited before any failure is reported. For example,
                        // with three actors where one fails, the other two finish first and then
                        // one CompoundRuntimeException holding one ExecutionException is thrown.
                        // An interrupt during get propagates out of call.
                        List<ExecutionException> exceptions = new ArrayList<ExecutionException>();
                        for (Map.Entry<ActorRef, Future<?>> entry : futures.entrySet()) {
                            ActorRef actorRef = entry.getKey();
                            Future<?> future = entry.getValue();
                            try {
                                future.get();
                            } catch (ExecutionException e) {
                                LOG.warn(e, "Failed to migrate actor %s from %s->%s, when shutting down venue %s", 
                                        entry.getKey(), venueId, migrations.get(actorRef), venueId);
                                exceptions.add(e);
                            }
                        }
                        if (exceptions.size() > 0) {
                            throw new CompoundRuntimeException("Failed to migrate actor(s) when shutting down venue "+venueId, exceptions);
                        }
                        return null;
                    }});
    }
    
    /**
     * Used only to list the missing entries in error messages. It keeps the map's order and
     * returns an empty set for an empty map.
     */
    private <K> Set<K> findKeysWithNullValues(Map<K, ?> map) {
        Set<K> result = new LinkedHashSet<K>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            if (entry.getValue() == null) result.add(entry.getKey());
        }
        return result;
    }
}
