/*
 * Declares a venue entity, which serves as a balanceable container of actor entities for the
 * load-balancing policies. Its config keys set the venue id, JMX URL, actor factories by strategy
 * and metrics options. Its sensors carry actor requests, termination flags, broker URLs, and
 * message totals, rates and averages. Control code reaches the venue through its VenueManager, and
 * reaches its actors through a dynamic group.
 */
package monterey.brooklyn;

import brooklyn.config.ConfigKey;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.event.AttributeSensor;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.event.basic.BasicNotificationSensor;
import brooklyn.policy.loadbalancing.BalanceableContainer;
import brooklyn.util.flags.SetFromFlag;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorSpec;
import monterey.control.VenueManager;
import monterey.venue.management.ActorMigrationMode;

/**
 * A Monterey venue, which hosts actors, as an entity.
 */
public interface Venue extends BalanceableContainer<Actor> {

    /**
     * Reuses the shared JMX URL key, which is both a sensor and a config key and can be set
     * through the jmxServiceUrl flag.
     */
    @SetFromFlag("jmxServiceUrl")
    public static final BasicAttributeSensorAndConfigKey<String> JMX_SERVICE_URL = Attributes.JMX_SERVICE_URL;

    @SetFromFlag("venueId")
    public static final ConfigKey<String> VENUE_ID = new BasicConfigKey<String>(String.class, "monterey.venue.id", "Monterey venue id");

    /** inherited from the network */
    public static final ConfigKey<ActorMigrationMode> ACTOR_MIGRATION_MODE = MontereyNetwork.ACTOR_MIGRATION_MODE;

    /**
     * Maps each strategy to its actor factory; empty by default.
     */
    @SetFromFlag("actorFactories")
    public static final ConfigKey<Map<String, String>> ACTOR_FACTORIES = new BasicConfigKey(Map.class, "monterey.venue.actorFactories", "Actor factories, by strategy", Collections.emptyMap());

    /**
     * Sensor and config key in one, defaulting to 1000 ms between metrics notifications.
     */
    @SetFromFlag("metricsNotificationPeriod")
    public static final BasicAttributeSensorAndConfigKey<Integer> METRICS_NOTIFICATION_PERIOD = new BasicAttributeSensorAndConfigKey<Integer>(Integer.class,
            "monterey.venue.metricsNotificationPeriod", "Period (millis) of the venue's metrics notifications", 1000);

    /**
     * Defaults to off, and is also published as a sensor.
     */
    @SetFromFlag("actorMetricsMessageSourceCountingEnablement")
    public static final BasicAttributeSensorAndConfigKey<Boolean> ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT = new BasicAttributeSensorAndConfigKey<Boolean>(Boolean.class,
            "monterey.venue.actorMetricsMessageSourceCountingEnablement", "Whether actors count their messages by source", false);

    /**
     * A notification carrying the spec of the requested actor, not a stored attribute.
     */
    public static final BasicNotificationSensor<ActorSpec> REQUEST_ACTOR = new BasicNotificationSensor<ActorSpec>(ActorSpec.class, "monterey.venue.requestActor", "An actor in the venue requests a new actor");

    /**
     * Set through the venue's manager; DefaultReconfigurationPolicy skips venues with this set to
     * true when placing actors.
     */
    public static final AttributeSensor<Boolean> PLANNED_TERMINATING = new BasicAttributeSensor<Boolean>(Boolean.class, "monterey.venue.plannedTerminating", "Monterey Venue scheduled for termination");

    /**
     * Set to true by the venue manager's setTerminated, alongside the manager's own flag.
     */
    public static final AttributeSensor<Boolean> TERMINATED = new BasicAttributeSensor<Boolean>(Boolean.class, "monterey.venue.terminated", "Monterey Venue terminated");

    public static final AttributeSensor<List<String>> BROKER_URLS = new BasicAttributeSensor(List.class, "monterey.venue.brokerUrls", "URLs of the venue's brokers");

    public static final AttributeSensor<String> PRIMARY_BROKER_URL = new BasicAttributeSensor<String>(String.class, "monterey.venue.primaryBrokerUrl", "URL of the venue's primary broker");

    public static final AttributeSensor<Integer> NUM_ACTORS = new BasicAttributeSensor<Integer>(Integer.class, "monterey.venue.numActors", "Number of actors in the venue");

    /**
     * Same period as the actor entity's, so venue and actor averages cover equal windows.
     */
    public static final Integer MESSAGING_PER_SECOND_PERIOD = Actor.MESSAGING_PER_SECOND_PERIOD;

    public static final AttributeSensor<Long> TOTAL_MESSAGES_RECEIVED = new BasicAttributeSensor<Long>(Long.class, "monterey.venue.totalMessagesReceived", "Total number of messages delivered to the venue's actors");

    public static final AttributeSensor<Long> TOTAL_MESSAGES_SENT = new BasicAttributeSensor<Long>(Long.class, "monterey.venue.totalMessagesSent", "Total number of messages sent by the venue's actors");

    public static final AttributeSensor<Long> QUEUE_LENGTH = new BasicAttributeSensor<Long>(Long.class, "monterey.venue.queueLength", "Number of messages queued for the venue's actors");

    public static final AttributeSensor<Double> MESSAGES_RECEIVED_PER_SECOND = new BasicAttributeSensor<Double>(Double.class, "monterey.venue.messagesReceivedPerSecond", "Rate of messages delivered to the venue's actors");

    public static final AttributeSensor<Double> MESSAGES_SENT_PER_SECOND = new BasicAttributeSensor<Double>(Double.class, "monterey.venue.messagesSentPerSecond", "Rate of messages sent by the venue's actors");

    /**
     * The period is part of the sensor name, so a period of 60000 would give a name ending in
     * avg.60000.
     */
    public static final AttributeSensor<Double> AVG_MESSAGES_RECEIVED_PER_SECOND = new BasicAttributeSensor<Double>(Double.class, "monterey.venue.messagesReceivedPerSecond.avg." + MESSAGING_PER_SECOND_PERIOD, "Average rate of messages delivered to the venue's actors (over the last " + MESSAGING_PER_SECOND_PERIOD + "ms)");

    public static final AttributeSensor<Double> AVG_MESSAGES_SENT_PER_SECOND = new BasicAttributeSensor<Double>(Double.class, "monterey.venue.messagesSentPerSecond.avg." + MESSAGING_PER_SECOND_PERIOD, "Average rate of messages sent by the venue's actors (over the last " + MESSAGING_PER_SECOND_PERIOD + "ms)");

    public String getVenueId();

    /**
     * The manager whose lock and operations control code uses to change this venue.
     */
    public VenueManager getVenueLockManager();

    /**
     * The group that holds this venue's actor entities.
     */
    public DynamicGroup getActorsGroup();

    public void setMetricsNotificationPeriod(int periodMillis);

    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled);
}
