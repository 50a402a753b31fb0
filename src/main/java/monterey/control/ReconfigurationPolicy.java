package monterey.control;

import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.VenueId;

/**
 * Chooses the venues that actors go to.
 */
public interface ReconfigurationPolicy {

    /** the venue for a new actor; fails if no venue is available */
    VenueId chooseVenue(ActorSpec spec) throws TransitionFailureException;

    /** a new venue for each of the actors, none of which may be the excluded venue */
    Map<ActorRef, VenueId> chooseNewVenues(Set<ActorRef> actorRefs, VenueId excludedVenueId) throws TransitionFailureException;
}
