/*
 * Announces a broker to the running venues. It looks up the broker's manager, then write-locks it
 * together with the broker-group and venue-group managers, and under those locks tells each venue
 * that has neither terminated nor failed to add the broker. VenueAdditionTransition takes the same
 * two group locks, so the two transitions never run at once on the same network.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import monterey.control.BrokerManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;

/**
 * Adds a broker to the network: every venue is told of it.
 */
public class BrokerAdditionTransition extends Transition {

    private final BrokerId brokerId;

    public BrokerAdditionTransition(BrokerId brokerId) {
        this.brokerId = Preconditions.checkNotNull(brokerId, "brokerId");
    }

    @Override
    protected void doExecute() throws Exception {
        BrokerManager broker = brooklynAdapter.lookupBrokerManager(brokerId);
        // An unknown broker fails the transition as unsatisfiable before any lock is taken.
        if (broker == null) {
            throw new TransitionUnsatisfiableException("Broker " + brokerId + " not found");
        }
        new TransitionLockExecutor(this).writeLock(broker, brooklynAdapter.getBrokerGroupManager(), brooklynAdapter.getVenueGroupManager()).execute(new Callable<Void>() {
            @Override public Void call() {
                for (VenueManager venue : brooklynAdapter.lookupAllVenueManagers().values()) {
                    // Venues that have terminated or failed are skipped, so dead venues are never
                    // called.
                    if (!venue.isTerminated() && !venue.isFailed()) venue.addBroker(brokerId);
                }
                return null;
            }
        });
    }

    @Override
    public String toString() {
        return String.format("BrokerAdditionTransition(id=%s,%s)", getTransitionId(), brokerId);
    }
}
