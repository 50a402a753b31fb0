package monterey.brooklyn.inmemory;

import brooklyn.entity.basic.Attributes;
import brooklyn.location.Location;
import brooklyn.util.exceptions.Exceptions;

import java.util.Collection;

import monterey.brooklyn.ExternalVenueImpl;
import monterey.brooklyn.Venues;
import monterey.venue.Venue;

/**
 * Starts a {@link Venue} in this JVM, registers its MBean in the given MBean server, and then
 * connects to it over JMX as to any external venue.
 */
public class InmemoryVenueImpl extends ExternalVenueImpl implements InmemoryVenue {

    /**
     * Volatile because start sets it and kill and getVenue may read it from other threads. It is
     * null until start.
     */
    private volatile Venue venue;

    @Override
    public void start(Collection<? extends Location> locs) {
        addLocations(locs);
        emit(Attributes.LOCATION_CHANGED, null);
        try {
            venue = new Venue(getVenueIdStronglyTyped());
            // The MBean must be registered before connect, which reaches this venue over JMX under
            // the same name.
            getConfig(mbeanServer).registerMBean(venue, Venues.getVenueMBeanName(getVenueId()));
        } catch (Exception e) {
            // Checked JMX exceptions are rethrown unchecked, and connect is then never reached.
            throw Exceptions.propagate(e);
        }
        connect();
    }

    @Override
    public void stop() {
        try {
            // Unregistering in finally removes the MBean even if the superclass stop throws.
            super.stop();
        } finally {
            unregister();
        }
    }

    /** takes the venue down abruptly: its MBean goes, and its actors with it */
    @Override
    public void kill() {
        unregister();
        venue.shutdown();
    }

    @Override
    public Venue getVenue() {
        return venue;
    }

    private void unregister() {
        try {
            // Checking first lets a stop after kill, or a second stop, pass without failing on a
            // missing MBean.
            if (getConfig(mbeanServer).isRegistered(Venues.getVenueMBeanName(getVenueId()))) {
                getConfig(mbeanServer).unregisterMBean(Venues.getVenueMBeanName(getVenueId()));
            }
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }
}
