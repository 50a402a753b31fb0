/*
 * Tells a newly added venue of every broker. It looks up the venue's manager, then write-locks it
 * together with the venue-group and broker-group managers, the same group locks that
 * BrokerAdditionTransition takes. Under those locks it adds each known broker id to the venue. An
 * unknown venue fails the transition as unsatisfiable.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Adds a venue to the network: it is told of every broker.
 */
public class VenueAdditionTransition extends Transition {

    private final VenueId venueId;

    public VenueAdditionTransition(VenueId venueId) {
        this.venueId = Preconditions.checkNotNull(venueId, "venueId");
    }

    @Override
    protected void doExecute() throws Exception {
        final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
        if (venue == null) {
            throw new TransitionUnsatisfiableException("Venue " + venueId + " not found");
        }
        // Holding the broker-group lock keeps the set of broker ids from being changed by a
        // concurrent broker addition while it is read below.
        new TransitionLockExecutor(this).writeLock(venue, brooklynAdapter.getVenueGroupManager(), brooklynAdapter.getBrokerGroupManager()).execute(new Callable<Void>() {
            @Override public Void call() {
                for (BrokerId brokerId : brooklynAdapter.lookupAllBrokerIds()) {
                    // Unlike BrokerAdditionTransition, this loop does not check whether the venue
                    // has terminated or failed.
                    venue.addBroker(brokerId);
                }
                return null;
            }
        });
    }

    @Override
    public String toString() {
        return String.format("VenueAdditionTransition(id=%s,%s)", getTransitionId(), venueId);
    }
}
