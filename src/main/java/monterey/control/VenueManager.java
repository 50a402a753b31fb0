package monterey.control;

import java.io.Serializable;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;
import monterey.venue.management.jmx.VenueOutboundListener;

/**
 * The control plane's view of one venue: its state, the actors it hosts, and the operations that
 * transitions run on it.
 */
public interface VenueManager extends Lockable {

    VenueId getVenueId();

    boolean isFailed();

    void setFailed(Exception cause);

    boolean isTerminated();

    void setTerminated();

    void setPlannedTerminating(boolean plannedTerminating);

    Set<ActorRef> getActorsMatching(ActorMovability movability);

    void addBroker(BrokerId brokerId);

    /**
     * The addition transition calls this under this venue's lock, after checking the venue is
     * neither terminated nor failed.
     */
    void createActor(String strategy, ActorSpec spec);

    /** @return the state the actor handed over as it was suspended */
    Serializable moveOut(ActorRef actorRef);

    /**
     * The state is what moveOut on the old venue returned. The migration transition passes it
     * straight through.
     */
    void moveIn(String strategy, ActorSpec spec, Serializable state);

    void terminateActor(ActorRef actorRef);

    /**
     * Takes the id of the transition that is shutting the venue down.
     */
    void shutdown(String transitionId);

    /** receives what the venue reports to the control plane */
    VenueOutboundListener getVenueOutboundListener();
}
