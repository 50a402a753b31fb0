package monterey.venue.management.jmx;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorSpec;

/**
 * The venue's MBean, registered under {@code Venues.getVenueMBeanName(venueId)}. Besides these
 * attributes and operations, it emits the notifications {@link #REQUEST_NEW_ACTOR} (user data: the
 * ActorSpec), {@link #VENUE_METRICS} (VenueMetrics as CompositeData), {@link #ACTOR_METRICS}
 * (ActorMetrics.JMX_TABULAR_TYPE) each period, and {@link #ACTOR_TERMINATED} (user data: the actor
 * id) when an actor terminated itself.
 */
public interface VenueControllerMBean {

    /**
     * Notification types; listeners match on these exact strings.
     */
    String REQUEST_NEW_ACTOR = "monterey.event.requestNewActor";
    String VENUE_METRICS = "monterey.event.metrics.venue";
    String ACTOR_METRICS = "monterey.event.metrics.actors";
    String ACTOR_TERMINATED = "monterey.event.actorTerminated";

    String getVenueId();

    List<String> getBrokerUrls();

    String getPrimaryBrokerUrl();

    int getMetricsNotificationPeriod();

    /**
     * The period is in milliseconds.
     */
    void setMetricsNotificationPeriod(int periodMillis);

    boolean getActorMetricsMessageSourceCountingEnablement();

    void setActorMetricsMessageSourceCountingEnablement(boolean enabled);

    void setBrokerType(String brokerType, Map<String, String> properties);

    /**
     * Takes the broker URL. The first broker added is the primary.
     */
    void addBroker(String brokerUrl);

    void createActor(String strategy, ActorSpec spec);

    /**
     * Takes the actor's id and returns the state to pass to moveIn.
     */
    Serializable moveOut(String actorId);

    void moveIn(String strategy, ActorSpec spec, Serializable state);

    void terminateActor(String actorId);

    void shutdown();
}
