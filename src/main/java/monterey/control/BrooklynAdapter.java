/*
 * Gives transitions what they need: the group managers for venues and brokers, lookups from ids to
 * each entity's manager (singly, in batches or all at once), and the executor and reconfiguration
 * policy they run with.
 */
package monterey.control;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * How transitions find the managers of the network's entities.
 */
public interface BrooklynAdapter {

    GroupManager getVenueGroupManager();

    GroupManager getBrokerGroupManager();

    /**
     * The transitions here treat a null result as a missing venue and fail as unsatisfiable.
     */
    VenueManager lookupVenueManager(VenueId venueId);

    BrokerManager lookupBrokerManager(BrokerId brokerId);

    ActorManager lookupActorManager(ActorRef actorRef);

    Map<ActorRef, ActorManager> lookupActorManagers(Collection<ActorRef> actorRefs);

    Map<VenueId, VenueManager> lookupVenueManagers(Collection<VenueId> venueIds);

    Map<BrokerId, BrokerManager> lookupBrokerManagers(Collection<BrokerId> brokerIds);

    Map<ActorRef, ActorManager> lookupAllActorManagers();

    Map<VenueId, VenueManager> lookupAllVenueManagers();

    Map<BrokerId, BrokerManager> lookupAllBrokerManagers();

    Collection<BrokerId> lookupAllBrokerIds();

    Collection<VenueId> lookupAllVenueIds();

    Collection<ActorRef> lookupAllActorRefs();

    ExecutorService getExecutor();

    ReconfigurationPolicy getReconfigurationPolicy();
}
