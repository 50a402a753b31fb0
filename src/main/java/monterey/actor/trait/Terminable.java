package monterey.actor.trait;

import com.google.common.annotations.Beta;

/**
 * Trait for actors that take part in termination; force distinguishes forced from normal
 * termination.
 */
public interface Terminable {

    /**
     * Called when the actor is terminated.
     *
     * @param force whether the termination is forced
     */
    @Beta
    void terminate(boolean force) throws Exception;

}
