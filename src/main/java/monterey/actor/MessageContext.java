package monterey.actor;

/**
 * Context of a received message.
 */
public interface MessageContext {

    /**
     * @return the actor that sent the message, or null if it was not sent by an actor
     */
    ActorRef getSource();
}
