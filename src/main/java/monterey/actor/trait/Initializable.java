package monterey.actor.trait;

import com.google.common.annotations.Beta;

import monterey.actor.ActorContext;

/**
 * Represents a resource that require initialization (setup)
 */
public interface Initializable {

    /**
     * Initializes the resource
     */
    @Beta
    void init(ActorContext context) throws Exception;
}
