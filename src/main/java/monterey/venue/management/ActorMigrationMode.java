package monterey.venue.management;

/**
 * How an actor's subscriptions follow it when it moves between venues.
 */
public enum ActorMigrationMode {
    /** the actor's consumers are durable subscriptions, closed in the old venue and reopened in the new */
    USE_DURABLE_SUBSCRIPTION,
    /** the broker switches the actor's subscriber atomically (needs a plugin in the broker) */
    USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH
}
