/*
 * Terminates one actor and records it as terminated. It looks up the actor's manager, then loops:
 * it reads the actor's current venue, write-locks the actor and that venue, and under the locks
 * asks the venue to drop the actor and marks the actor terminated. If the actor moved to another
 * venue before the locks were held, the locked venue is the wrong one, so the attempt returns
 * false and the loop retries with the new venue. An actor that cannot be found fails the
 * transition as unsatisfiable.
 */
package monterey.control.transitions;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.venue.management.VenueId;

/**
 * Terminates an actor in its venue, and marks it terminated.
 */
public class ActorTerminationTransition extends Transition {

    private final ActorRef actorRef;

    public ActorTerminationTransition(ActorRef actorRef) {
        this.actorRef = Preconditions.checkNotNull(actorRef, "actorRef");
    }

    @Override
    protected void doExecute() throws Exception {
        // A null manager means the actor is unknown, so the transition fails as unsatisfiable
        // instead of retrying.
        final ActorManager actor = brooklynAdapter.lookupActorManager(actorRef);
        if (actor == null) {
            throw new TransitionUnsatisfiableException("Actor " + actorRef + " not found");
        }
        boolean done;
        do {
            // The venue is read before any lock is held. A null venue id leaves the venue null, so
            // only the actor is locked and no venue is asked to terminate anything.
            final VenueId venueId = actor.getVenueId();
            final VenueManager venue = (venueId != null) ? brooklynAdapter.lookupVenueManager(venueId) : null;
            TransitionLockExecutor executor = new TransitionLockExecutor(this).writeLock(actor);
            if (venue != null) executor.writeLock(venue);
            done = executor.execute(new Callable<Boolean>() {
                @Override public Boolean call() {
                    // the actor may have moved before its lock was taken: then its new venue is locked instead
                    if (!Objects.equal(venueId, actor.getVenueId())) return false;
                    // A second termination of the same actor ends the loop here without touching
                    // the venue.
                    if (actor.isTerminated()) return true;
                    // A venue that has terminated or failed is not called, but the actor is still
                    // marked terminated below.
                    if (venue != null && !venue.isTerminated() && !venue.isFailed()) {
                        venue.terminateActor(actorRef);
                    }
                    actor.setTerminated();
                    return true;
                }
            });
        } while (!done);
    }

    @Override
    public String toString() {
        return String.format("ActorTerminationTransition(id=%s,%s)", getTransitionId(), actorRef);
    }
}
