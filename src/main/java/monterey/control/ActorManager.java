package monterey.control;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.VenueId;

/**
 * The control plane's view of one actor.
 */
public interface ActorManager extends Lockable {

    ActorRef getActorRef();

    ActorSpec getActorSpec();

    /** the strategy by which venues make this actor */
    String getStrategy();

    /** the venue the actor is in, or null if it is in none */
    VenueId getVenueId();

    /**
     * The transitions shown call this while holding this manager's lock.
     */
    void setVenueId(VenueId venueId);

    boolean isTerminated();

    void setTerminated();
}
