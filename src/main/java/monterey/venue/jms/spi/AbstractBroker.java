/*
 * Runs JMS brokers in this JVM on ports found at run time. The nested factory reserves a broker
 * port and a JMX port, builds the broker, and keeps it in an insertion-ordered map keyed by its
 * id. An admin made by the factory gets the chosen broker first, as its primary, followed by every
 * other started broker. Releasing a broker port drops that broker from the map and frees the port
 * for reuse.
 */
package monterey.venue.jms.spi;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import monterey.venue.management.BrokerId;

/**
 * Base of the brokers made by an {@link AbstractBrokerFactory}, on the ports it chose.
 */
public abstract class AbstractBroker<B extends AbstractBroker<B, A>, A extends JmsAdmin> implements Broker {

    /**
     * Shared by every broker in the JVM, so each instance's uid is distinct; the first broker made
     * gets 1.
     */
    private static final AtomicInteger UID_COUNTER = new AtomicInteger();

    protected final AbstractBrokerFactory<B, A> factory;
    protected final int port;
    protected final int jmxPort;
    protected final Map<String, String> properties;
    protected final int uid = UID_COUNTER.incrementAndGet();
    /**
     * newJmsAdmin reads this flag to decide which brokers a new admin also receives through.
     */
    protected final AtomicBoolean started = new AtomicBoolean();

    protected AbstractBroker(AbstractBrokerFactory<B, A> factory, int port, int jmxPort, Map<String, String> properties) {
        this.factory = factory;
        this.port = port;
        this.jmxPort = jmxPort;
        this.properties = properties;
    }

    @Override
    public BrokerId getId() {
        return new BrokerId(getUrl());
    }

    /**
     * Makes brokers on free ports, counting up from the default ports, and remembers them until
     * they are shut down (which releases their ports).
     */
    public abstract static class AbstractBrokerFactory<B extends AbstractBroker<B, A>, A extends JmsAdmin> implements Broker.BrokerFactory {

        protected final Map<String, String> properties;
        private final int defaultPort;
        private final int defaultJmxPort;
        /**
         * Ports handed out and not yet released. Guarded by the factory's monitor through
         * reservePort and releasePort.
         */
        private final Set<Integer> usedPorts = new HashSet<Integer>();
        /**
         * Single calls are synchronized, but iterating the map needs its lock held, as getBrokers
         * and releaseBrokerPort do.
         */
        private final Map<BrokerId, B> brokers = Collections.synchronizedMap(new LinkedHashMap<BrokerId, B>());

        protected AbstractBrokerFactory(int defaultPort, int defaultJmxPort, Map<String, String> properties) {
            this.defaultPort = defaultPort;
            this.defaultJmxPort = defaultJmxPort;
            this.properties = properties;
        }

        public abstract B newBroker(int port, int jmxPort) throws Exception;

        public abstract A newEmptyJmsAdmin();

        @Override
        public B newBroker() throws Exception {
            // Reserves the broker port before the JMX port. With defaults of 5000 and 5001, the
            // first broker gets those, and the next one starts its search from the same defaults
            // but skips both.
            return newBroker(reservePort(defaultPort), reservePort(defaultJmxPort));
        }

        /** an admin whose primary is the given broker; it receives through the factory's other started brokers too */
        @Override
        public A newJmsAdmin(BrokerId brokerId) {
            A result = newEmptyJmsAdmin();
            // Goes first so that it becomes the primary. addBroker skips duplicates, so the loop
            // does not add it again even when it is started.
            result.addBroker(brokerId);
            synchronized (brokers) {
                for (B other : brokers.values()) {
                    if (other.started.get()) result.addBroker(other.getId());
                }
            }
            return result;
        }

        @Override
        public Map<BrokerId, Broker> getBrokers() {
            synchronized (brokers) {
                // Returns a copy taken under the lock, so callers iterate it without holding the
                // lock.
                return new LinkedHashMap<BrokerId, Broker>(brokers);
            }
        }

        protected void addBroker(B broker) {
            // Keyed by the id derived from the URL, so a broker with an equal URL replaces the
            // earlier entry.
            brokers.put(broker.getId(), broker);
        }

        @Override
        public void shutdownAll() throws Exception {
            // Loops over a copy, so a broker that removes itself from the map while shutting down
            // does not disturb the loop.
            for (Broker broker : getBrokers().values()) {
                broker.shutdown();
            }
        }

        public void releaseBrokerPort(int port) {
            synchronized (brokers) {
                for (Iterator<B> it = brokers.values().iterator(); it.hasNext();) {
                    // Removes every broker on that port, not only the first.
                    if (it.next().port == port) it.remove();
                }
            }
            releasePort(port);
        }

        public void releaseJmxPort(int port) {
            releasePort(port);
        }

        /**
         * usedPorts covers ports that are already reserved but perhaps not yet bound, which isFree
         * cannot detect. For example, with from = 5000 and 5000 reserved, it returns 5001 if that
         * port can be bound.
         */
        private synchronized int reservePort(int from) throws IOException {
            for (int port = from; port < 65536; port++) {
                if (!usedPorts.contains(port) && isFree(port)) {
                    usedPorts.add(port);
                    return port;
                }
            }
            // Reached only after every port from from through 65535 was reserved or could not be
            // bound.
            throw new IOException("No free port from " + from);
        }

        private synchronized void releasePort(int port) {
            usedPorts.remove(port);
        }

        private static boolean isFree(int port) {
            // Binding and then closing a socket only shows the port was free at that moment;
            // another process may take it before the broker binds it.
            try (ServerSocket socket = new ServerSocket(port)) {
                socket.setReuseAddress(true);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
