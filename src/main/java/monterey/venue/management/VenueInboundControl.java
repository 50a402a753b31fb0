package monterey.venue.management;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * The operations by which the control plane drives a venue.
 */
public interface VenueInboundControl {

    /** chooses the kind of broker (e.g. "activemq", "qpid") and the properties of the venue's JMS admin */
    void setBrokerType(String brokerType, Map<String, String> properties);

    /** adds a broker; the first one added is the primary, to which the venue connects */
    void addBroker(BrokerId brokerId);

    void createActor(String strategy, ActorSpec spec);

    /** suspends the actor and removes it from the venue; returns what {@link #moveIn} needs to resume it elsewhere */
    Serializable moveOut(ActorRef actorRef);

    /**
     * state is the value moveOut returned for the actor in its old venue.
     */
    void moveIn(String strategy, ActorSpec spec, Serializable state);

    /**
     * Unlike moveOut, nothing is returned, so the actor cannot be resumed elsewhere.
     */
    void terminateActor(ActorRef actorRef);

    /** terminates the venue's remaining actors and disconnects it from its brokers */
    void shutdown();
}
