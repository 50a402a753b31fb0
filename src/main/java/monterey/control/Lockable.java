package monterey.control;

/**
 * Anything that transitions lock: the managers of actors, venues, brokers and groups.
 */
public interface Lockable {

    /**
     * Must return the same lock every time, or locking the manager excludes nothing.
     */
    TransitionLock mutex();
}
