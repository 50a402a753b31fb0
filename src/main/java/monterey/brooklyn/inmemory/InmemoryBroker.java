/*
 * Declares a startable message broker entity whose one setting is the factory that makes its
 * underlying broker; InmemoryBrokerImpl supplies the behaviour.
 */
package monterey.brooklyn.inmemory;

import brooklyn.config.ConfigKey;
import brooklyn.entity.Entity;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.entity.trait.Startable;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

import monterey.venue.jms.spi.Broker;

@ImplementedBy(InmemoryBrokerImpl.class)
public interface InmemoryBroker extends Entity, MessageBroker, Startable {

    /**
     * Flag marked non-nullable with a null default; InmemoryBrokerImpl.start calls newBroker on
     * whatever value is configured here.
     */
    @SetFromFlag(value="brokerFactory", nullable=false)
    public static final ConfigKey<Broker.BrokerFactory> brokerFactory = new BasicConfigKey<Broker.BrokerFactory>(
            Broker.BrokerFactory.class,
            "monterey.inmemoryBroker.brokerFactory", 
            "", 
            null);
}
