/*
 * Flags the actors of a failed venue as failed. Once attached to an entity, the policy listens for
 * the service-up sensor. When a venue reports false and that venue's manager says it has failed,
 * the policy walks every actor the registry knows and sets the failed attribute on each actor
 * whose venue id matches. The registry is the only state it keeps.
 */
package monterey.brooklyn.policy;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.entity.trait.Startable;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.policy.basic.AbstractPolicy;

import monterey.brooklyn.Actor;
import monterey.brooklyn.MontereyEntityRegistry;
import monterey.brooklyn.Venue;
import monterey.control.VenueManager;

/**
 * Marks the actors of a failed venue {@link Actor#FAILED}, once the venue is seen to be down.
 */
public class ActorFailureDetectionPolicy extends AbstractPolicy {

    private final MontereyEntityRegistry registry;

    public ActorFailureDetectionPolicy(MontereyEntityRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void setEntity(EntityLocal entity) {
        super.setEntity(entity);
        // A null producer subscribes to the sensor from any entity, not only from the entity the
        // policy is attached to.
        subscribe(null, Startable.SERVICE_UP, new SensorEventListener<Boolean>() {
            @Override public void onEvent(SensorEvent<Boolean> event) {
                Entity source = event.getSource();
                if (Boolean.FALSE.equals(event.getValue()) && source instanceof Venue) {
                    VenueManager venue = ((Venue) source).getVenueLockManager();
                    // A down venue whose manager is missing or not marked failed leaves its actors
                    // untouched.
                    if (venue != null && venue.isFailed()) onVenueFailed(((Venue) source).getVenueId());
                }
            }
        });
    }

    private void onVenueFailed(String venueId) {
        for (Actor actor : registry.lookupAllActors().values()) {
            // Comparing venueId against the actor's id this way round means an actor with no venue
            // id is simply skipped.
            if (venueId.equals(actor.getVenueId())) {
                ((EntityLocal) actor).setAttribute(Actor.FAILED, true);
            }
        }
    }
}
