/*
 * Brooklyn entity for a Monterey message broker that keeps the broker id and the underlying
 * MessageBroker in config, and exposes a BrokerManager whose TransitionLock coordinates
 * transitions on that broker. The manager lives in a transient field and is not rebuilt on every
 * read: the four-argument constructor creates it from the given id, and onManagementStarting
 * creates it from the BROKER_ID config when it is still null. Entities built through the
 * no-argument or two-argument constructors return null from getBrokerLockManager until management
 * starts.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.messaging.MessageBroker;

import java.util.Map;

import monterey.control.BrokerManager;
import monterey.control.TransitionLock;
import monterey.venue.management.BrokerId;

public class MontereyBrokerImpl extends AbstractEntity implements MontereyBroker {

    /**
     * Not kept with the entity's persisted state, so it can be null until onManagementStarting
     * rebuilds it from the configured broker id; volatile so that rebuild is seen by other
     * threads.
     */
    private transient volatile BrooklynBrokerManager brokerLockManager;

    /**
     * Per-broker handle for the control layer: getId and getBrokerId both report the same id, the
     * lock is built around this manager, and termination is a one-way flag.
     */
    class BrooklynBrokerManager implements BrokerManager {
        private final BrokerId brokerId;
        private final TransitionLock mutex;
        /**
         * Volatile so a setTerminated call on one thread is seen by isTerminated on others;
         * nothing in this class ever clears it.
         */
        private volatile boolean terminated;

        BrooklynBrokerManager(BrokerId brokerId) {
            this.brokerId = brokerId;
            this.mutex = new TransitionLock(this);
        }

        @Override
        public TransitionLock mutex() {
            return mutex;
        }

        @Override
        public BrokerId getId() {
            return brokerId;
        }
        
        @Override
        public BrokerId getBrokerId() {
            return brokerId;
        }

        @Override
        public boolean isRunning() {
            // TODO What should it be?! Might need to add more code for the lifecycle stuff...
            return true;
        }

        @Override
        public boolean isTerminated() {
            return terminated;
        }

        @Override
        public void setTerminated() {
            terminated = true;
        }

        @Override
        public String toString() {
            return new StringBuilder("BrokerManager(").append(brokerId).append(")").toString();
        }
    }

    public MontereyBrokerImpl() throws Throwable {
    }

    public MontereyBrokerImpl(Map flags, Entity parent) {
        super(flags, parent);
    }
        
    MontereyBrokerImpl(Map flags, MessageBroker broker, BrokerId brokerId) {
        // Same as the four-argument form with a null parent.
        this(flags, broker, brokerId, null);
    }
    
    MontereyBrokerImpl(Map flags, MessageBroker broker, BrokerId brokerId, Entity parent) {
        super(flags, parent);
        
        // Config is written before the manager is built, so getBrokerId and the manager's id agree
        // from the start.
        setConfig(BROKER_ID, brokerId);
        setConfig(BROKER, broker);

        this.brokerLockManager = new BrooklynBrokerManager(brokerId);
    }

    @Override
    public void onManagementStarting() {
        // the lock manager is transient, so recreate it when it is missing (e.g. after rebind)
        if (brokerLockManager == null) {
            // Reads the id back from BROKER_ID config, so the rebuilt manager carries the same id
            // the constructor would have given it.
            brokerLockManager = new BrooklynBrokerManager(getBrokerId());
        }
    }

    @Override
    public BrokerId getBrokerId() {
        return getConfig(BROKER_ID);
    }

    @Override
    public BrokerManager getBrokerLockManager() {
        return brokerLockManager;
    }
}
