package monterey.actor;

import com.google.common.annotations.Beta;

import monterey.actor.trait.Initializable;

/**
 * Represents a single Actor.
 */
public interface Actor extends Initializable, MessageListener {

    /**
     * Called immediately after the actor is created and initialized. The provided {@link ActorContext} should not
     * be handed-off to worker threads, nor should it be "held onto" and stored for later. An {@link Actor} should always
     * use the latest provided (as different contexts may have different transaction management requirements).
     *
     * The same context is always valid while the methods are being invoked within a transaction before and after
     * the actor is moved out and resumed.
     * A new context instance will be provided after the actor is moved in.
     *
     * @param context
     */
    @Override
    @Beta
    void init(ActorContext context) throws Exception;

    /**
     * Called when the actor receives a Message
     *
     * @param payload the payload contained in the message
     * @param messageContext the context of the message
     */
    @Override
    @Beta
    void onMessage(Object payload, MessageContext messageContext) throws Exception;

}
