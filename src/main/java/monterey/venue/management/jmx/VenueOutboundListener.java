package monterey.venue.management.jmx;

import monterey.actor.ActorRef;

/**
 * Receives what a venue reports to the control plane.
 */
public interface VenueOutboundListener {

    /** the actor terminated itself */
    void onActorTerminated(ActorRef actorRef);
}
