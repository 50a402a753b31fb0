package monterey.brooklyn.util;

import javax.jms.JMSException;

import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;

/**
 * An {@link ActorProdder} that addresses actors by plain ids, so its callers need none of the
 * actor API's types.
 */
public class NoApiActorProdder extends ActorProdder {

    public NoApiActorProdder(JmsAdmin jmsAdmin, String name) throws JMSException {
        // This always keeps received messages.
        super(jmsAdmin, name, true);
    }

    public void sendTo(String actorId, Object payload) throws JMSException {
        // The id is wrapped as an actor ref, so this is the same as sending to that ref.
        sendTo(new BasicActorRef(actorId), payload);
    }
}
