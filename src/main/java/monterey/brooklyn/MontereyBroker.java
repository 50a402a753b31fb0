package monterey.brooklyn;

import brooklyn.config.ConfigKey;
import brooklyn.entity.Entity;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

import monterey.control.BrokerManager;
import monterey.venue.management.BrokerId;

/**
 * An instance of a broker managed by Monterey.
 */
@ImplementedBy(MontereyBrokerImpl.class)
public interface MontereyBroker extends Entity {

    /**
     * Settable through the flags "brokerId" and "broker". BROKER_ID is the id Monterey knows the
     * broker by, and BROKER is the underlying message broker entity.
     */
    @SetFromFlag("brokerId")
    public static final ConfigKey<BrokerId> BROKER_ID = new BasicConfigKey<BrokerId>(BrokerId.class, "monterey.broker.brokerId", ""); 
    @SetFromFlag("broker")
    public static final ConfigKey<MessageBroker> BROKER = new BasicConfigKey<MessageBroker>(MessageBroker.class, "monterey.broker.broker", ""); 
    
    /**
     * The id by which monterey knows this broker.
     */
    public BrokerId getBrokerId();

    /**
     * Provides access to the lock manager.
     */
    public BrokerManager getBrokerLockManager();
}
