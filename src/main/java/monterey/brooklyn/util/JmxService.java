/*
 * Publishes an MBean server over JMX on localhost. The constructor picks a free port, creates an
 * RMI registry on it, and starts a connector server whose URL points into that registry.
 * getJmxServiceUrl gives clients the address. shutdown stops the connector and unexports the
 * registry.
 */
package monterey.brooklyn.util;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A JMX connector (over RMI, on a free port of localhost) to an MBean server of this JVM.
 */
public class JmxService {

    private final MBeanServer mbeanServer;
    private final Registry registry;
    private final JMXConnectorServer connectorServer;
    private final String jmxServiceUrl;

    /** a connector to the platform MBean server */
    public static JmxService newPlatformInstance() {
        return new JmxService(ManagementFactory.getPlatformMBeanServer());
    }

    public JmxService(MBeanServer mbeanServer) {
        try {
            int port;
            // Binding port 0 asks the OS for a free port. The socket is closed straight away so
            // the registry can bind that same port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            this.mbeanServer = mbeanServer;
            this.registry = LocateRegistry.createRegistry(port);
            this.jmxServiceUrl = String.format("service:jmx:rmi:///jndi/rmi://localhost:%d/jmxrmi", port);
            // A null environment gives the connector its default settings. The jndi part of the
            // URL has the connector bind its stub under jmxrmi in the registry created above.
            this.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxServiceUrl), null, mbeanServer);
            connectorServer.start();
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    public String getJmxServiceUrl() {
        return jmxServiceUrl;
    }

    public MBeanServer getMBeanServer() {
        return mbeanServer;
    }

    public void shutdown() throws IOException {
        connectorServer.stop();
        try {
            // Forcing the unexport frees the registry even if calls are in progress. A registry
            // that is already unexported is ignored.
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (NoSuchObjectException e) {
            // already gone
        }
    }
}
