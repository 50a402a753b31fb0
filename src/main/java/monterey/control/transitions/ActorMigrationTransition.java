/*
 * Moves one actor from one venue to another. It finds the actor and both venue managers, then
 * takes write locks on all three. Under those locks it checks that the actor really is in the old
 * venue and that the new venue is running. The old venue moves the actor out and hands back its
 * state, which goes with the actor's strategy and spec into the new venue. Finally the new venue
 * is recorded. Run as a sub-transition, it re-enters any lock its parent already holds.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.concurrent.Callable;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.venue.management.VenueId;

/**
 * Moves an actor out of one venue and into another, handing over the state it suspends with.
 */
public class ActorMigrationTransition extends Transition {

    private final ActorRef actorRef;
    private final VenueId oldVenueId;
    private final VenueId newVenueId;

    public ActorMigrationTransition(ActorRef actorRef, VenueId oldVenueId, VenueId newVenueId) {
        this(null, null, actorRef, oldVenueId, newVenueId);
    }

    /**
     * Parent and id may be null for a top-level migration; a null id gets a random one from
     * Transition.
     */
    public ActorMigrationTransition(Transition parent, String transitionId, ActorRef actorRef, VenueId oldVenueId, VenueId newVenueId) {
        super(parent, transitionId);
        this.actorRef = Preconditions.checkNotNull(actorRef, "actorRef");
        this.oldVenueId = Preconditions.checkNotNull(oldVenueId, "oldVenueId");
        this.newVenueId = Preconditions.checkNotNull(newVenueId, "newVenueId");
    }

    @Override
    protected void doExecute() throws Exception {
        final ActorManager actor = brooklynAdapter.lookupActorManager(actorRef);
        final VenueManager oldVenue = brooklynAdapter.lookupVenueManager(oldVenueId);
        final VenueManager newVenue = brooklynAdapter.lookupVenueManager(newVenueId);
        if (actor == null || oldVenue == null || newVenue == null) {
            throw new TransitionUnsatisfiableException("Cannot migrate " + actorRef + " from " + oldVenueId + " to " + newVenueId
                    + ": actor " + actor + ", old venue " + oldVenue + ", new venue " + newVenue);
        }
        new TransitionLockExecutor(this).writeLock(actor, oldVenue, newVenue).execute(new Callable<Void>() {
            @Override public Void call() throws Exception {
                // The recorded venue is checked under the actor's lock, so a migration queued
                // behind one that has already moved the actor fails instead of moving it twice.
                if (!oldVenueId.equals(actor.getVenueId())) {
                    throw new TransitionUnsatisfiableException("Actor " + actorRef + " is in " + actor.getVenueId() + ", not " + oldVenueId);
                }
                if (newVenue.isTerminated() || newVenue.isFailed()) {
                    throw new TransitionUnsatisfiableException("Venue " + newVenueId + " is not running; cannot migrate " + actorRef);
                }
                // A migration to the same venue passes the checks above and then does nothing
                // else.
                if (oldVenueId.equals(newVenueId)) return null;
                Serializable state = oldVenue.moveOut(actorRef);
                newVenue.moveIn(actor.getStrategy(), actor.getActorSpec(), state);
                // This is recorded last, so if moveOut or moveIn throws, the actor manager still
                // names the old venue.
                actor.setVenueId(newVenueId);
                return null;
            }
        });
    }

    @Override
    public String toString() {
        return String.format("ActorMigrationTransition(id=%s,%s,%s->%s)", getTransitionId(), actorRef, oldVenueId, newVenueId);
    }
}
