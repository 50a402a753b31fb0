/*
 * Runs the unpacked Qpid broker as a child process on two ports found by briefly binding a socket,
 * reads its output until a ready marker and then drains it on a daemon thread; the Factory keeps
 * brokers by id for shutdownAll.
 */
package monterey.venue.jms.qpid;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;

/**
 * Stand-in for Brooklyn's QpidBroker entity, which installs its broker over SSH from the internet:
 * runs the Qpid Java broker distribution (which the build unpacks into target/qpid) as a process of
 * its own, on free ports of this machine.
 */
public class QpidBrokerProcess implements Broker {

    private static final File HOME = new File("target/qpid/qpid-broker/6.1.7");

    private final int port;
    private final int httpPort;
    private Process process;

    public QpidBrokerProcess() throws IOException {
        port = freePort();
        httpPort = freePort();
    }

    @Override
    public BrokerId getId() {
        return new BrokerId(getUrl());
    }

    @Override
    public String getUrl() {
        return String.format("amqp://guest:guest@/default?brokerlist='tcp://localhost:%d'", port);
    }

    /** starts the broker, and waits until it is ready */
    @Override
    public void start() throws Exception {
        File work = new File("target/qpid-work/" + port);
        work.mkdirs();
        ProcessBuilder builder = new ProcessBuilder("bin/qpid-server").directory(HOME).redirectErrorStream(true);
        builder.environment().put("QPID_WORK", work.getAbsolutePath());
        builder.environment().put("QPID_JAVA_GC", "-XX:+UseG1GC");
        builder.environment().put("QPID_JAVA_MEM", "-Xmx256m");
        builder.environment().put("QPID_OPTS", "-Dqpid.amqp_port=" + port + " -Dqpid.http_port=" + httpPort);
        process = builder.start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = output.readLine(); line == null || !line.contains("BRK-1004"); line = output.readLine()) {
            if (line == null) throw new IllegalStateException("Qpid broker on port " + port + " ended before it was ready");
        }
        Thread drain = new Thread() {
            @Override public void run() {
                try {
                    while (output.readLine() != null) {
                        // discard
                    }
                } catch (IOException e) {
                    // broker gone
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
    }

    @Override
    public void shutdown() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** makes Qpid broker processes, and admins (in mode USE_DURABLE_SUBSCRIPTION) for them */
    public static class Factory implements Broker.BrokerFactory {
        private final Map<BrokerId, Broker> brokers = Collections.synchronizedMap(new LinkedHashMap<BrokerId, Broker>());

        @Override
        public Broker newBroker() throws Exception {
            Broker result = new QpidBrokerProcess();
            brokers.put(result.getId(), result);
            return result;
        }

        @Override
        public Map<BrokerId, Broker> getBrokers() {
            return new LinkedHashMap<BrokerId, Broker>(brokers);
        }

        @Override
        public JmsAdmin newJmsAdmin(BrokerId brokerId) {
            JmsAdmin result = new QpidAdmin(Collections.singletonMap(JmsAdmin.ACTOR_MIGRATION_MODE_PROPERTY, ActorMigrationMode.USE_DURABLE_SUBSCRIPTION.name()));
            result.addBroker(brokerId);
            return result;
        }

        @Override
        public void shutdownAll() throws Exception {
            for (Broker broker : getBrokers().values()) {
                broker.shutdown();
            }
        }
    }
}
