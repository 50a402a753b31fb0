/*
 * An actor for tests that records every incoming message and lifecycle callback in a static list
 * per actor id, which tests read back through events(id). A payload's string form is split on ":";
 * the first part selects an action on the actor context and the rest are its arguments. Unknown
 * verbs are only recorded. Each message is recorded after its command has been obeyed. EVENTS is
 * static and shared by every instance in the JVM, so tests give each actor a unique id.
 */
package monterey.venue;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import monterey.actor.ActorSpec;
import monterey.actor.AbstractActor;
import monterey.actor.MessageContext;
import monterey.actor.MetricProvider;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;

/**
 * Records what it is given, by actor id, and obeys commands "verb:arg:arg" sent as messages (each
 * recorded once obeyed).
 */
public class TestActor extends AbstractActor implements Suspendable, Terminable {

    /**
     * Keyed by actor id. The lists are CopyOnWriteArrayList, so a test can read or iterate while
     * the actor appends.
     */
    public static final Map<String, List<Object>> EVENTS = new ConcurrentHashMap<String, List<Object>>();

    public static List<Object> events(String id) {
        List<Object> result = EVENTS.get(id);
        // putIfAbsent followed by a re-read ensures concurrent callers all end up with the same
        // list, even if two race to create it.
        if (result == null) {
            EVENTS.putIfAbsent(id, new CopyOnWriteArrayList<Object>());
            result = EVENTS.get(id);
        }
        return result;
    }

    /**
     * Keyed by the context's id, so an actor moved with the same id keeps appending to the same
     * list.
     */
    private List<Object> events() {
        return events(context.getSelf().getId());
    }

    @Override
    public void onMessage(Object payload, MessageContext messageContext) {
        // For example, "relay:abc:relayed" splits into "relay", "abc" and "relayed". A non-string
        // payload such as an Integer becomes, for example, "5" and falls to the default branch.
        String[] command = String.valueOf(payload).split(":");
        switch (command[0]) {
            case "subscribe": context.subscribe(command[1]); break;
            case "unsubscribe": context.unsubscribe(command[1]); break;
            case "publish": context.publish(command[1], command[2]); break;
            case "relay": context.sendTo(context.lookupActor(command[1]), command[2]); break;
            case "self": context.sendTo(context.getSelf(), command[1]); break;
            // Replies to the sender with this actor's configuration parameters.
            case "config": context.sendTo(messageContext.getSource(), context.getConfigurationParams()); break;
            // Replies to the sender with the id of a newly requested TestActor.
            case "new": context.sendTo(messageContext.getSource(), context.newActor(new ActorSpec(TestActor.class.getName(), null, null, null, ActorSpec.ActorMovability.MOVABLE)).getId()); break;
            case "metrics":
                // Sets one custom property from the two arguments and installs a provider that
                // always reports the metric "m" as "1".
                context.getMetricSupport().setProperty(command[1], command[2]);
                context.getMetricSupport().setMetricProvider(new MetricProvider() {
                    @Override public Map<String, String> getMetrics() {
                        return Collections.singletonMap("m", "1");
                    }
                });
                break;
            case "terminate": context.terminate(); break;
            default:
        }
        // Recorded after the command, so an entry such as "subscribe:t" appears only once
        // subscribe has returned.
        events().add(payload);
    }

    @Override
    public void start(Object userData) {
        events().add("started");
    }

    /** takes the configured "suspendMillis" to suspend */
    @Override
    public Serializable suspend() {
        // The value must be an Integer; when it is absent there is no delay.
        Integer millis = (Integer) context.getConfigurationParams().get("suspendMillis");
        if (millis != null) Uninterruptibles.sleepUninterruptibly(millis, TimeUnit.MILLISECONDS);
        // The returned value comes back as userData on resume, which VenueTest expects as
        // "resumed:state-of-<id>".
        return "state-of-" + context.getSelf().getId();
    }

    @Override
    public void resume(Object userData) {
        events().add("resumed:" + userData);
    }

    @Override
    public void terminate(boolean force) {
        events().add("terminated");
    }
}
