/*
 * Declares a startable venue entity configured with an MBean server and a broker factory, which
 * exposes its venue id both as a string and as a VenueId, a venue lock manager, the underlying
 * venue object, and a kill operation also offered as an effector.
 */
package monterey.brooklyn.inmemory;

import brooklyn.config.ConfigKey;
import brooklyn.entity.Effector;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.MethodEffector;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.entity.trait.Startable;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.annotations.VisibleForTesting;

import javax.management.MBeanServer;

import monterey.brooklyn.Venue;
import monterey.control.VenueManager;
import monterey.venue.jms.spi.Broker;
import monterey.venue.management.VenueId;

@ImplementedBy(InmemoryVenueImpl.class)
public interface InmemoryVenue extends Entity, Venue, Startable {

    /**
     * Bound by method name to kill below, so kill can also be invoked as an effector on the
     * entity.
     */
    public static final Effector<Void> KILL = new MethodEffector<Void>(InmemoryVenue.class, "kill");

    /**
     * Both keys are immutable flags with no default; InmemoryFixture's venue factory fills them
     * from its shared JMX service and embedded broker factory unless the caller's flags replace
     * them.
     */
    @SetFromFlag(value="mbeanServer", immutable=true)
    public static final ConfigKey<MBeanServer> mbeanServer = new BasicConfigKey<MBeanServer>(
            MBeanServer.class,
            "monterey.inmemoryvenue.mbeanServer", 
            "", 
            null);

    @SetFromFlag(value="brokerFactory", immutable=true)
    public static final ConfigKey<Broker.BrokerFactory> brokerFactory = new BasicConfigKey<Broker.BrokerFactory>(
            Broker.BrokerFactory.class,
            "monterey.inmemoryvenue.brokerFactory", 
            "", 
            null);

    /**
     * The venueId as a string.
     */
    @Override
    public String getVenueId();

    /**
     * Returns the venueId as a structured object.
     */
    public VenueId getVenueIdStronglyTyped();
    
    @Override
    public VenueManager getVenueLockManager();
    
    public void kill();
    
    @VisibleForTesting
    public monterey.venue.Venue getVenue();
}
