package monterey.brooklyn;

import brooklyn.config.ConfigKey;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.entity.trait.Startable;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.location.Location;
import brooklyn.util.flags.SetFromFlag;

import java.util.Collections;
import java.util.Map;

/**
 * A venue started outside the network, which the network reaches over JMX.
 */
@ImplementedBy(ExternalVenueImpl.class)
public interface ExternalVenue extends Venue, Startable {

    /**
     * Defaults to activemq when not set.
     */
    @SetFromFlag("brokerType")
    public static final ConfigKey<String> BROKER_TYPE = new BasicConfigKey<String>(String.class, "monterey.venue.brokerType", "Broker type of the venue's JMS admin", "activemq");

    /**
     * Defaults to an empty, immutable map.
     */
    @SetFromFlag("jmsAdminProperties")
    public static final ConfigKey<Map> JMS_ADMIN_PROPERTIES = new BasicConfigKey<Map>(Map.class, "monterey.venue.jmsAdminProperties", "Properties of the venue's JMS admin", Collections.emptyMap());

    /** the venue's location, or null if it is not known */
    @SetFromFlag("location")
    public static final ConfigKey<Location> LOCATION = new BasicConfigKey<Location>(Location.class, "monterey.venue.location", "Location of the venue");

    /**
     * The shared service-state sensor, so generic lifecycle code reads this venue's state from it.
     */
    public static final BasicAttributeSensor<Lifecycle> SERVICE_STATE = Attributes.SERVICE_STATE;

    /** connects to the venue over JMX and adds it to the network */
    public void connect();
}
