/*
 * Builds Guava predicates that match locations by id, and entities by location containment or by
 * the venue an actor is in.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.location.Location;

import com.google.common.base.Predicate;

public class EntityPredicates {

    public static Predicate<Location> locationIdEqualTo(final String locationId) {
        return new Predicate<Location>() {
            @Override public boolean apply(Location location) {
                // A location whose id is null never matches.
                return locationId.equals(location.getId());
            }
        };
    }

    /** entities with a location in the given one (or the given one itself) */
    public static Predicate<Entity> inLocation(final Location location) {
        return new Predicate<Entity>() {
            @Override public boolean apply(Entity entity) {
                // An entity without locations never matches.
                for (Location entityLocation : entity.getLocations()) {
                    if (location.containsLocation(entityLocation)) return true;
                }
                return false;
            }
        };
    }

    public static Predicate<Entity> actorInVenue(final String venueId) {
        return new Predicate<Entity>() {
            @Override public boolean apply(Entity entity) {
                // Entities other than actors never match; actors match on their VENUE_ID
                // attribute.
                return entity instanceof Actor && venueId.equals(entity.getAttribute(Actor.VENUE_ID));
            }
        };
    }
}
