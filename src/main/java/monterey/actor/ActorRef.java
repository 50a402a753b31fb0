package monterey.actor;

import java.io.Serializable;

/**
 * A reference to an actor, by which messages are addressed to it.
 */
public interface ActorRef extends Serializable {

    /**
     * Identifies the referenced actor, as used when addressing messages to it.
     */
    String getId();
}
