/*
 * Runs a minimal round trip on an in-memory network. It sets up and starts the fixture with an
 * empty configuration, creates one movable HelloWorldActor, sends it "world" through a prodder and
 * polls for a reply. It then prints the first reply, or "(none)", and shuts the fixture down even
 * if an earlier step threw.
 */
package monterey.example;

import java.util.LinkedHashMap;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.brooklyn.inmemory.InmemoryFixture;
import monterey.brooklyn.util.ActorProdder;
import monterey.example.helloworld.HelloWorldActor;

/**
 * Starts an in-memory network, creates a {@link HelloWorldActor}, prods it with "world", prints its
 * reply and shuts down.
 */
public class HelloWorldExample {

    public static void main(String[] args) throws Exception {
        InmemoryFixture fixture = new InmemoryFixture();
        fixture.setup();
        try {
            fixture.startMonterey(new LinkedHashMap());
            // The spec names the actor class by its fully qualified name, which the venue loads by
            // reflection.
            ActorRef actor = fixture.montereyNetwork.createActor(new ActorSpec(HelloWorldActor.class.getName(), "hello", "Replies hello", null, ActorMovability.MOVABLE));
            ActorProdder prodder = fixture.newProdder();
            prodder.sendTo(actor, "world");
            List<Object> replies = prodder.getReceivedMessages();
            // Polls at most 100 times, 100 ms apart, so it waits about 10 seconds at most before
            // printing "(none)".
            for (int i = 0; i < 100 && replies.isEmpty(); i++) {
                Thread.sleep(100);
                replies = prodder.getReceivedMessages();
            }
            System.out.println("Reply: " + (replies.isEmpty() ? "(none)" : replies.get(0)));
            prodder.close();
        } finally {
            fixture.shutdown();
        }
        // System.exit ends the JVM even if threads started by the fixture are still running.
        System.exit(0);
    }
}
