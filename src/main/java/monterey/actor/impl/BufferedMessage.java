package monterey.actor.impl;

/**
 * A message held back while an actor's route changes over.
 */
public class BufferedMessage {

    /**
     * Only the payload is kept; the message's context is not.
     */
    private final Object payload;

    public BufferedMessage(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }
}
