package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;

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
        final ActorManager actor = brooklynAdapter.lookupActorManager(actorRef);
        if (actor == null) {
            throw new TransitionUnsatisfiableException("Actor " + actorRef + " not found");
        }
        final VenueManager venue = (actor.getVenueId() != null) ? brooklynAdapter.lookupVenueManager(actor.getVenueId()) : null;
        TransitionLockExecutor executor = new TransitionLockExecutor(this).writeLock(actor);
        if (venue != null) executor.writeLock(venue);
        executor.execute(new Callable<Void>() {
            @Override public Void call() {
                if (actor.isTerminated()) return null;
                if (venue != null && !venue.isTerminated() && !venue.isFailed()) {
                    venue.terminateActor(actorRef);
                }
                actor.setTerminated();
                return null;
            }
        });
    }

    @Override
    public String toString() {
        return String.format("ActorTerminationTransition(id=%s,%s)", getTransitionId(), actorRef);
    }
}
