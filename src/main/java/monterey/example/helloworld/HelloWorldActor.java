/*
 * Example actor that replies to each sender with "hello " prepended to the payload, so a payload
 * "bob" gets the reply "hello bob".
 */
package monterey.example.helloworld;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.MessageContext;

/**
 * Example hello world, replying "hello" plus the received message.
 */
public class HelloWorldActor implements Actor {

    private ActorContext context;

    @Override
    public void init(ActorContext context) {
        // Stored so onMessage can reply; init must run before any message arrives.
        this.context = context;
    }

    @Override
    public void onMessage(Object payload, MessageContext messageContext) {
        System.out.println("Received "+payload+" from "+messageContext.getSource());
        context.sendTo(messageContext.getSource(), "hello " + payload);
    }
}
