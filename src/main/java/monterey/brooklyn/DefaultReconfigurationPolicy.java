/*
 * Places actors on the eligible venue that hosts the fewest actors, counting movable and immovable
 * ones alike. A venue is eligible when its manager exists and is neither failed nor terminated,
 * its entity is not marked planned-terminating, and it is not the excluded venue. For a batch,
 * each choice increments the chosen venue's count, so the actors spread out across venues.
 */
package monterey.brooklyn;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.control.ReconfigurationPolicy;
import monterey.control.TransitionFailureException;
import monterey.control.VenueManager;
import monterey.venue.management.VenueId;

/**
 * Puts each actor in the running venue with the fewest actors.
 */
public class DefaultReconfigurationPolicy implements ReconfigurationPolicy {

    private final MontereyEntityRegistry registry;

    public DefaultReconfigurationPolicy(MontereyEntityRegistry registry) {
        this.registry = registry;
    }

    @Override
    public VenueId chooseVenue(ActorSpec spec) throws TransitionFailureException {
        // The spec is not consulted, and no venue is excluded.
        return chooseLeastLoaded(countActorsOfAvailableVenues(null));
    }

    @Override
    public Map<ActorRef, VenueId> chooseNewVenues(Set<ActorRef> actorRefs, VenueId excludedVenueId) throws TransitionFailureException {
        Map<VenueId, Integer> counts = countActorsOfAvailableVenues(excludedVenueId);
        Map<ActorRef, VenueId> result = new LinkedHashMap<ActorRef, VenueId>();
        for (ActorRef actorRef : actorRefs) {
            VenueId venueId = chooseLeastLoaded(counts);
            // Example: counts {v1: 2, v2: 3} and actors a, b, c give a to v1 (3), then b to v1 on
            // the tie (4), then c to v2.
            counts.put(venueId, counts.get(venueId) + 1);
            result.put(actorRef, venueId);
        }
        return result;
    }

    private Map<VenueId, Integer> countActorsOfAvailableVenues(VenueId excludedVenueId) {
        Map<VenueId, Integer> result = new LinkedHashMap<VenueId, Integer>();
        for (Map.Entry<VenueId, VenueManager> entry : registry.lookupAllVenueManagers().entrySet()) {
            VenueManager venue = entry.getValue();
            Venue entity = registry.lookupVenue(entry.getKey());
            boolean plannedTerminating = entity != null && Boolean.TRUE.equals(entity.getAttribute(Venue.PLANNED_TERMINATING));
            // A venue without an entity counts as not planned-terminating.
            if (venue == null || venue.isFailed() || venue.isTerminated() || plannedTerminating || entry.getKey().equals(excludedVenueId)) continue;
            result.put(entry.getKey(), venue.getActorsMatching(ActorMovability.MOVABLE).size() + venue.getActorsMatching(ActorMovability.IMMOVABLE).size());
        }
        return result;
    }

    /** no venue available is no passing state, so it is not reported as unsatisfiable: retrying cannot help */
    private VenueId chooseLeastLoaded(Map<VenueId, Integer> counts) throws TransitionFailureException {
        VenueId result = null;
        for (Map.Entry<VenueId, Integer> entry : counts.entrySet()) {
            // Strict less-than keeps the earlier entry on a tie, so ties follow the registry's
            // iteration order.
            if (result == null || entry.getValue() < counts.get(result)) result = entry.getKey();
        }
        // With an empty actor set, chooseNewVenues never gets here, so it returns an empty map
        // even when no venue is available.
        if (result == null) throw new TransitionFailureException("No venue available");
        return result;
    }
}
