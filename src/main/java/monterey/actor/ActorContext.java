package monterey.actor;

import com.google.common.annotations.Beta;

import java.io.Serializable;
import java.util.Map;

/**
 * Allows actors to interact with the venue (send, publish, move, lookup).
 * <p/>
 * Note that if the actor is shared by more than one thread, an external synchronization mechanism must be used.
 */
public interface ActorContext {

    /**
     * @return configuration parameters associated with the actor, as unmodifiable map
     */
    @Beta
    Map<String, ? extends Serializable> getConfigurationParams();

    /**
     * @return the {@link ActorRef} associated with the currently executing actor
     */
    @Beta
    ActorRef getSelf();

    /**
     * Send a message to an actor or destination.
     * <p/>
     * The message _should_ be sent even if called within a transaction that rolls-back.
     *
     * @param recipient the actorRef to send the message to
     * @param message   the message to send
     */
    @Beta
    void sendTo(ActorRef recipient, Object message);

    /**
     * Publishes a message to a named topic.
     * <p/>
     * The message _should_ be sent even if called within a transaction that rolls-back.
     *
     * @param topic   name of the topic to publish to
     * @param message message to publish
     */
    @Beta
    void publish(String topic, Object message);

    /**
     * Add a subscription to the actor.
     * <p/>
     * Note any subscriptions made within a transaction that rolls-back must be completely reversed.
     *
     * @param topic name of the topic to subscribe to
     */
    @Beta
    void subscribe(String topic);

    /**
     * Remove a subscription from the actor.
     * <p/>
     * Note any subscriptions made within a transaction that rolls-back must be completely reversed.
     *
     * @param topic name of the topic to unsubscribe from
     */
    @Beta
    void unsubscribe(String topic);

    /**
     * Looks up an actor by name and returns a reference to it.
     */
    @Beta
    ActorRef lookupActor(String name);

    /**
     * Creates a new actor from the given spec and returns a reference to it.
     */
    @Beta
    ActorRef newActor(ActorSpec definition);

    /**
     * Gives this actor access to its custom string properties and to its metric provider.
     */
    @Beta
    MetricSupport getMetricSupport();

    /**
     * Terminates the actor; like every call here, use only the latest context provided.
     */
    @Beta
    void terminate();
}
