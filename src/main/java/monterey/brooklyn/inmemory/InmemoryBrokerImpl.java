/*
 * Broker entity that obtains a broker from its configured factory on start, then publishes that
 * broker's URL and marks itself up, and shuts the broker down on stop; restart and setBrokerUrl
 * throw UnsupportedOperationException.
 */
package monterey.brooklyn.inmemory;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.location.Location;
import brooklyn.util.MutableMap;
import brooklyn.util.exceptions.Exceptions;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

import monterey.venue.jms.spi.Broker;

public class InmemoryBrokerImpl extends AbstractEntity implements InmemoryBroker {

    /**
     * Null until start succeeds in creating a broker; stop uses null to mean nothing was started,
     * and the field keeps the reference after shutdown.
     */
    private Broker broker;
    
    public InmemoryBrokerImpl() {
        this(MutableMap.of(), null);
    }
    public InmemoryBrokerImpl(Map flags) {
        this(flags, null);
    }
    public InmemoryBrokerImpl(Entity parent) {
        this(MutableMap.of(), parent);
    }
    public InmemoryBrokerImpl(Map flags, Entity parent) {
        super(flags, parent);
    }

    @Override
    public void setBrokerUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void start(Collection<? extends Location> locs) {
        Preconditions.checkNotNull(brokerFactory, "brokerFactory");
       
        try {
            // The broker is started before its URL is read, and BROKER_URL and SERVICE_UP are set
            // only if both steps succeed; any checked exception is rethrown unchecked by
            // Exceptions.propagate.
            broker = getConfig(brokerFactory).newBroker();
            broker.start();
            
            setAttribute(BROKER_URL, broker.getUrl());
            setAttribute(SERVICE_UP, true);
            
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }

    @Override
    public void stop() {
        // Calling stop before start, or after a failed factory call, leaves broker null and does
        // nothing; stop does not reset SERVICE_UP.
        if (broker != null) {
            try {
                broker.shutdown();
            } catch (Exception e) {
                throw Exceptions.propagate(e);
            }
        }
    }

    @Override
    public void restart() {
        throw new UnsupportedOperationException();
    }
}
