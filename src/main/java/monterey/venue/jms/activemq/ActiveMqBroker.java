/*
 * Wraps an embedded ActiveMQ BrokerService that listens on a local TCP port. A nested factory,
 * defaulting to ports 61616 and 1099, creates and tracks brokers and takes ports back. start and
 * shutdown both flip the inherited started flag with compareAndSet. A second start therefore
 * throws, and shutdown does nothing unless the broker is running.
 */
package monterey.venue.jms.activemq;

import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Map;

import monterey.venue.jms.spi.AbstractBroker;

import org.apache.activemq.broker.BrokerService;

public class ActiveMqBroker extends AbstractBroker<ActiveMqBroker,ActiveMqAdmin> {
    
    public static final String ACTIVE_MQ_URL_FMT = "tcp://localhost:%d";
    
    public static class ActiveMqBrokerFactory extends AbstractBroker.AbstractBrokerFactory<ActiveMqBroker,ActiveMqAdmin> {
        public ActiveMqBrokerFactory() { this(ImmutableMap.<String,String>of()); }
        public ActiveMqBrokerFactory(Map<String,String> properties) {
            super(61616, 1099, properties);
        }
        public ActiveMqBroker newBroker(int port, int jmxPort) throws Exception {
            ActiveMqBroker result = new ActiveMqBroker(this, port, jmxPort, properties);
            addBroker(result);
            return result;
        }
        public ActiveMqAdmin newEmptyJmsAdmin() {
            return new ActiveMqAdmin(properties);
        }
        public int findBrokerPort(String url) throws Exception {
            URI uri = new URI(url);
            return uri.getPort();
        }
    }

    private BrokerService broker = new BrokerService();

    public ActiveMqBroker(ActiveMqBrokerFactory factory, int port, int jmxPort, Map<String,String> properties) throws Exception {
        super(factory, port, jmxPort, properties);
        // The broker id and name both derive from the inherited uid, so each broker instance gets
        // a distinct name.
        broker.setBrokerId("broker"+uid);
        broker.setBrokerName("broker"+uid);
        // A positive JMX port enables JMX with its own MBean server but no remote connector. Zero
        // or a negative value turns JMX off.
        if (jmxPort>0) { 
            broker.getManagementContext().setCreateConnector(false);
            broker.getManagementContext().setCreateMBeanServer(true);             
        } else {
            broker.setUseJmx(false);
        }
        // Caps broker memory at 256 MiB, which is 268435456 bytes.
        broker.getSystemUsage().getMemoryUsage().setLimit(256 * 1024 * 1024);
        broker.addConnector(getUrl());
        // The broker is non-persistent, and any stored messages are deleted before it starts.
        broker.setPersistent(false);
        broker.deleteAllMessages();
    }

    public String getUrl() {
        return String.format(ACTIVE_MQ_URL_FMT, port);
    }

    @Override
    public void shutdown() throws Exception {
       if (started.compareAndSet(true, false)) {
           try {
               broker.deleteAllMessages();
               broker.stop();
               broker.waitUntilStopped();
           } finally {
               if (factory!=null) {
                   factory.releaseBrokerPort(port);
                   factory.releaseJmxPort(jmxPort);
               }
           }
        }
    }

    @Override
    public void start() throws Exception {
        if (started.compareAndSet(false, true)) {
            broker.start();
            broker.waitUntilStarted();
        } else {
            throw new IllegalStateException("Broker already started");
        }
        
    }
}
