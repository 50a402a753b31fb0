/*
 * Represents one actor of a Monterey network as an entity. Venue metrics arrive through
 * onMetricsChanged and are copied into sensor attributes, from which enrichers derive rates,
 * averages and a processing-time fraction. Termination and migration are not done here but handed
 * as transitions to the nearest MontereyNetwork ancestor. The inner BrooklynActorManager exposes
 * this entity to control code as an ActorManager with its own TransitionLock; because it is
 * transient, it is built in init and rebuilt in onManagementStarting when missing.
 */
package monterey.brooklyn;

import brooklyn.enricher.RollingTimeWindowMeanEnricher;
import brooklyn.enricher.TimeFractionDeltaEnricher;
import brooklyn.enricher.TimeWeightedDeltaEnricher;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.event.AttributeSensor;
import brooklyn.event.Sensor;
import brooklyn.event.feed.ConfigToAttributes;
import brooklyn.util.exceptions.Exceptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ActorManager;
import monterey.control.TransitionLock;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.metrics.ActorMetrics;

public class ActorImpl extends AbstractEntity implements Actor {

    /**
     * Transient, so it is not persisted with the entity; volatile, so a manager assigned on one
     * thread is seen by other threads calling getActorLockManager.
     */
    private transient volatile BrooklynActorManager actorLockManager;

    class BrooklynActorManager implements ActorManager {
        /**
         * There is one lock per manager instance, so rebuilding the manager also gives a fresh,
         * unheld lock.
         */
        private final TransitionLock mutex = new TransitionLock(this);

        @Override
        public TransitionLock mutex() {
            return mutex;
        }

        @Override
        public ActorRef getActorRef() {
            return ActorImpl.this.getActorRef();
        }

        @Override
        public ActorSpec getActorSpec() {
            return getConfig(ACTOR_SPEC);
        }

        @Override
        public String getStrategy() {
            // Resolves the strategy from the type that the network has registered for this actor's
            // spec, which is read from the ACTOR_SPEC config.
            return findMontereyNetwork().getTypeForActorSpec(getActorSpec()).strategy;
        }

        @Override
        public VenueId getVenueId() {
            String venueId = ActorImpl.this.getVenueId();
            // An unset attribute gives null rather than a VenueId wrapping null.
            return (venueId != null) ? new VenueId(venueId) : null;
        }

        @Override
        public void setVenueId(VenueId venueId) {
            ActorImpl.this.setVenueId(venueId);
        }

        @Override
        public boolean isTerminated() {
            // An attribute that was never set counts as not terminated.
            return Boolean.TRUE.equals(getAttribute(TERMINATED));
        }

        @Override
        public void setTerminated() {
            onTerminated();
        }

        @Override
        public String toString() {
            return "ActorManager(" + getActorId() + ")";
        }
    }

    public ActorImpl() {
    }

    public ActorImpl(Map flags, Entity parent) {
        super(flags, parent);
    }

    /** the rates and the relative processing time are derived from the totals, as a venue's are */
    @Override
    public void init() {
        // Copies the config values of keys that double as attribute sensors into attributes before
        // the enrichers are added.
        ConfigToAttributes.apply(this);
        actorLockManager = new BrooklynActorManager();
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_RECEIVED, MESSAGES_RECEIVED_PER_SECOND));
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_SENT, MESSAGES_SENT_PER_SECOND));
        // Rolling means of the two per-second rates over MESSAGING_PER_SECOND_PERIOD milliseconds,
        // so they depend on the enrichers above.
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(this, MESSAGES_RECEIVED_PER_SECOND, AVG_MESSAGES_RECEIVED_PER_SECOND, MESSAGING_PER_SECOND_PERIOD));
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(this, MESSAGES_SENT_PER_SECOND, AVG_MESSAGES_SENT_PER_SECOND, MESSAGING_PER_SECOND_PERIOD));
        // Fraction of elapsed time spent processing; for example, 500 ms more processing time over
        // a 1 s interval gives 0.5.
        addEnricher(new TimeFractionDeltaEnricher<Long>(this, TOTAL_PROCESSING_TIME, RELATIVE_PROCESSING_TIME, TimeUnit.MILLISECONDS));
    }

    @Override
    public void onManagementStarting() {
        // the lock manager is transient, so recreate it when it is missing (e.g. after rebind)
        if (actorLockManager == null) actorLockManager = new BrooklynActorManager();
    }

    @Override
    public void terminate() {
        findMontereyNetwork().execActorTerminationTransition(getActorRef());
    }

    @Override
    public void migrate(String oldVenueId, String newVenueId) {
        findMontereyNetwork().execActorMigrationTransition(getActorRef(), new VenueId(oldVenueId), new VenueId(newVenueId));
    }

    @Override
    public void move(Entity destination) {
        // The destination must be a Venue; any other entity fails with a ClassCastException.
        migrate(getVenueId(), ((Venue) destination).getVenueId());
    }

    @Override
    public String getContainerId() {
        return getVenueId();
    }

    @Override
    public void onMetricsChanged(Map<String, ?> metricsMap) {
        try {
            // Any failure while parsing or applying the metrics is rethrown unchecked, and
            // attributes set before the failure stay set.
            ActorMetrics metrics = ActorMetrics.fromMap(metricsMap);
            setAttribute(ACTOR_STATUS, metrics.getActorStatus().toString());
            setAttribute(TOTAL_MESSAGES_RECEIVED, metrics.getTotalMessagesReceived());
            setAttribute(TOTAL_MESSAGES_SENT, metrics.getTotalMessagesSent());
            setAttribute(QUEUE_LENGTH, metrics.getQueueLength());
            setAttribute(UP_TIME, metrics.getUpTime());
            setAttribute(TOTAL_PROCESSING_TIME, metrics.getProcessingTime());
            // Copied into new HashMaps, so the attribute values do not share the metrics' maps.
            setAttribute(CUSTOM_PROPERTIES, new HashMap<String, String>(metrics.getCustomProperties()));
            setAttribute(CUSTOM_METRICS, new HashMap<String, String>(metrics.getCustomMetrics()));
            // keyed by the source's entity, as follow-the-sun reads it; a source that is no actor of
            // the network, such as a prodder, has none
            Map<Actor, Double> sourceCounts = new HashMap<Actor, Double>();
            MontereyNetwork network = findMontereyNetwork();
            for (Map.Entry<ActorRef, Long> entry : metrics.getMessageSourceCounts().entrySet()) {
                Actor source = network.getActor(entry.getKey());
                // Sources that the network cannot resolve are dropped; for example, counts {a: 3,
                // p: 5} where only a is an actor give {entity of a: 3.0}.
                if (source != null) sourceCounts.put(source, entry.getValue().doubleValue());
            }
            setAttribute(MESSAGE_SOURCE_COUNTS, sourceCounts);
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }

    @Override
    public ActorRef getActorRef() {
        // A new BasicActorRef is built from the ACTOR_ID config on each call.
        return new BasicActorRef(getActorId());
    }

    @Override
    public String getActorId() {
        return getConfig(ACTOR_ID);
    }

    @Override
    public String getVenueId() {
        return getAttribute(VENUE_ID);
    }

    /** also sets the actor's {@link #CONTAINER}, the venue, for the balancing policies */
    @Override
    public void setVenueId(VenueId venueId) {
        setAttribute(VENUE_ID, (venueId != null) ? venueId.getId() : null);
        // The container entity is looked up through the network; a null venue clears both
        // attributes.
        setAttribute(CONTAINER, (venueId != null) ? findMontereyNetwork().getVenue(venueId) : null);
    }

    /** the actor leaves its venue, and the network's registry */
    @Override
    public void onTerminated() {
        // The actor is marked terminated and detached from its venue before registry removal,
        // which is skipped when there is no network ancestor or registry.
        setAttribute(TERMINATED, true);
        setVenueId(null);
        MontereyNetwork network = findMontereyNetwork();
        if (network != null && network.getMontereyEntityRegistry() != null) {
            network.getMontereyEntityRegistry().remove(getActorRef());
        }
    }

    @Override
    public ActorManager getActorLockManager() {
        return actorLockManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttributeByNameParts(List<String> nameParts) {
        // Returns the value of the first attribute sensor whose name parts equal the list, or null
        // if none matches; the cast to T is unchecked, so a wrong T fails only where the result is
        // used.
        for (Sensor<?> sensor : getEntityType().getSensors()) {
            if (sensor instanceof AttributeSensor && sensor.getNameParts().equals(nameParts)) {
                return (T) getAttribute((AttributeSensor<?>) sensor);
            }
        }
        return null;
    }

    private MontereyNetwork findMontereyNetwork() {
        // Null when no ancestor is a MontereyNetwork; only onTerminated checks for that before
        // using the result.
        return Entities2.findAncestor(this, MontereyNetwork.class);
    }
}
