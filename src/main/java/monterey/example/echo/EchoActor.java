/*
 * Example actor that sends each received payload back, unchanged, to its sender through the
 * context saved at init.
 */
package monterey.example.echo;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.MessageContext;

/**
 * Example which echoes back the received messages.
 */
public class EchoActor implements Actor {

    private ActorContext context;

    @Override
    public void init(ActorContext context) {
        // onMessage sends through this context, so init must run before any message arrives.
        this.context = context;
    }

    @Override
    public void onMessage(Object payload, MessageContext messageContext) {
        System.out.println("Echoing "+payload+" from "+messageContext.getSource());
        context.sendTo(messageContext.getSource(), payload);
    }
}
