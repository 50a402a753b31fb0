/*
 * Places a new actor. It finds the actor's manager from the spec's id and takes the target venue
 * either as given or from the reconfiguration policy. Then, holding write locks on both managers,
 * it asks the venue to create the actor and records that venue on the actor's manager. Missing
 * managers, or a venue that is terminated or failed, end the transition as unsatisfiable.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import monterey.actor.ActorSpec;
import monterey.control.ActorManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

/**
 * Creates an actor in the given venue, or in one that the reconfiguration policy chooses.
 */
public class ActorAdditionTransition extends Transition {

    private final String strategy;
    private final ActorSpec spec;
    private final VenueId venueId;

    public ActorAdditionTransition(String strategy, ActorSpec spec) {
        this(strategy, spec, null);
    }

    public ActorAdditionTransition(String strategy, ActorSpec spec, VenueId venueId) {
        this.strategy = strategy;
        // Only the spec is required. A null venue id means the policy chooses the venue.
        this.spec = Preconditions.checkNotNull(spec, "spec");
        this.venueId = venueId;
    }

    @Override
    protected void doExecute() throws Exception {
        final ActorManager actor = brooklynAdapter.lookupActorManager(new BasicActorRef(spec.getId()));
        // The venue is chosen before any lock is taken, which is why its state is checked again
        // once its lock is held.
        final VenueId targetId = (venueId != null) ? venueId : brooklynAdapter.getReconfigurationPolicy().chooseVenue(spec);
        final VenueManager venue = brooklynAdapter.lookupVenueManager(targetId);
        if (actor == null) {
            throw new TransitionUnsatisfiableException("Actor " + spec.getId() + " not found");
        }
        if (venue == null) {
            throw new TransitionUnsatisfiableException("Venue " + targetId + " not found");
        }
        new TransitionLockExecutor(this).writeLock(actor, venue).execute(new Callable<Void>() {
            @Override public Void call() throws Exception {
                if (venue.isTerminated() || venue.isFailed()) {
                    throw new TransitionUnsatisfiableException("Venue " + targetId + " is not running; cannot add actor " + spec.getId());
                }
                venue.createActor(strategy, spec);
                // The venue id is set only after createActor returns, so if creation throws, the
                // actor manager is left unchanged.
                actor.setVenueId(targetId);
                return null;
            }
        });
    }

    @Override
    public String toString() {
        return String.format("ActorAdditionTransition(id=%s,%s,%s)", getTransitionId(), spec.getId(), venueId);
    }
}
