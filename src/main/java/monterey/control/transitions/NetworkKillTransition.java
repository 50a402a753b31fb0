/*
 * Shuts down the whole network. It first collects the venues not yet terminated. It then
 * write-locks both group managers, those venues, every broker and every actor. Under those locks
 * it shuts down each collected venue that has not failed and marks it terminated, then marks every
 * actor and every broker terminated. A venue whose shutdown throws is logged and passed over, so
 * one failure does not stop the rest.
 */
package monterey.control.transitions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import monterey.control.ActorManager;
import monterey.control.BrokerManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.VenueManager;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Shuts down every venue of the network, and marks all venues, actors and brokers terminated.
 */
public class NetworkKillTransition extends Transition {

    private static final Logger LOG = new LoggerFactory().getLogger(NetworkKillTransition.class);

    /** venues already terminated are left alone: their shutdown may be followed by nothing */
    @Override
    protected void doExecute() throws Exception {
        // The list is built once, before locking, so the venues that are locked are exactly the
        // ones iterated below.
        final List<VenueManager> venues = new ArrayList<VenueManager>();
        for (VenueManager venue : brooklynAdapter.lookupAllVenueManagers().values()) {
            if (!venue.isTerminated()) venues.add(venue);
        }
        new TransitionLockExecutor(this)
                .writeLock(brooklynAdapter.getVenueGroupManager(), brooklynAdapter.getBrokerGroupManager())
                .writeLock(venues)
                .writeLock(brooklynAdapter.lookupAllBrokerManagers().values())
                .writeLock(brooklynAdapter.lookupAllActorManagers().values())
                .execute(new Callable<Void>() {
                    @Override public Void call() {
                        for (VenueManager venue : venues) {
                            // A failed venue is not asked to shut down, but it is still marked
                            // terminated below.
                            if (!venue.isFailed()) {
                                try {
                                    venue.shutdown(getTransitionId());
                                } catch (RuntimeException e) {
                                    // Only runtime exceptions are caught. The loop goes on to the
                                    // next venue, and this venue is still marked terminated on the
                                    // next line.
                                    LOG.warn(e, "Failed to shut down venue %s in %s; continuing", venue.getVenueId(), NetworkKillTransition.this);
                                }
                            }
                            venue.setTerminated();
                        }
                        // Every actor is marked terminated, whether or not its venue shut down
                        // cleanly.
                        for (ActorManager actor : brooklynAdapter.lookupAllActorManagers().values()) {
                            actor.setTerminated();
                        }
                        for (BrokerManager broker : brooklynAdapter.lookupAllBrokerManagers().values()) {
                            broker.setTerminated();
                        }
                        return null;
                    }
                });
    }
}
