package monterey.venue.management;

/**
 * The life-cycle states of an actor in a venue.
 */
public enum ActorStatus {
    INITIALIZING, RUNNING, MOVING_OUT, TERMINATED
}
