/*
 * Builds a venue tarball whose bin/start launches main in a new JVM, where one Container MBean
 * answers under four Karaf and OSGi names and records its pid for bin/stop; no OSGi framework
 * runs.
 */
package monterey.brooklyn;

import static javax.management.openmbean.SimpleType.BOOLEAN;
import static javax.management.openmbean.SimpleType.INTEGER;
import static javax.management.openmbean.SimpleType.STRING;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import monterey.venue.service.VenueService;

import org.osgi.jmx.JmxConstants;
import org.osgi.service.cm.ManagedService;

/**
 * Stand-in for the Karaf container of the venue distribution, monterey-venue-karaf-&lt;version&gt;.tar.gz:
 * {@link #writeDistribution} makes the tarball, whose bin/start runs this main on this JVM's class
 * path and bin/stop ends it. One MBean, under the Karaf admin and features and OSGi framework and
 * config admin names, has just what KarafContainerImpl and KarafVenueImpl call; feature
 * venue-activemq or venue-qpid puts the venue service in place.
 */
public class KarafContainerProcess {

    public interface ContainerMBean {
        TabularData getInstances() throws OpenDataException;
        void installFeature(String name);
        long installBundle(String location) throws Exception;
        TabularData getProperties(String pid);
        void update(String pid, TabularData table) throws Exception;
    }

    /** writes the tarball where KarafVenueSshDriver.install finds it on a machine with this home */
    public static void writeDistribution(File home, String version) throws Exception {
        String name = "monterey-venue-karaf-" + version;
        for (String dir : new String[] { "bin", "etc", "lib", "system", "deploy" }) {
            new File(home, name + "/" + dir).mkdirs();
        }
        write(new File(home, name + "/bin/start"), "mkdir -p data instances; nohup " + System.getProperty("java.home")
                + "/bin/java -XX:+IgnoreUnrecognizedVMOptions $JAVA_OPTS -Dkaraf.name=" + KarafVenue.KARAF_NAME.getConfigKey().getDefaultValue()
                + " -cp " + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")) + " "
                + KarafContainerProcess.class.getName() + " </dev/null >data/karaf.out 2>&1 &");
        write(new File(home, name + "/bin/stop"), "kill $(sed -n 's/.*pid=//p' $(dirname $0)/../instances/instance.properties)");
        File tgz = new File(home, ".m2/repository/monterey/monterey-venue-karaf/" + version + "/" + name + ".tar.gz");
        tgz.getParentFile().mkdirs();
        new ProcessBuilder("tar", "czf", tgz.getPath(), "-C", home.getPath(), name).inheritIO().start().waitFor();
    }

    private static void write(File script, String line) throws Exception {
        Files.write(script.toPath(), ("#!/bin/bash\n" + line + "\n").getBytes());
        script.setExecutable(true);
    }

    public static void main(String[] args) throws Exception {
        String name = System.getProperty("karaf.name");
        Container container = new Container();
        for (String objectName : new String[] { "org.apache.karaf:type=admin,name=" + name, "org.apache.karaf:type=features,name=" + name,
                KarafVenueImpl.OSGI_FRAMEWORK, KarafVenueImpl.OSGI_COMPENDIUM }) {
            ManagementFactory.getPlatformMBeanServer().registerMBean(container, new ObjectName(objectName));
        }
        Files.write(new File("instances/instance.properties").toPath(), ("item.0.pid=" + ProcessHandle.current().pid() + "\n").getBytes());
        Thread.currentThread().join();
    }

    public static class Container implements ContainerMBean {
        private final Map<String, TabularData> configs = new Hashtable<String, TabularData>();
        private final Map<String, ManagedService> services = new Hashtable<String, ManagedService>();
        private long bundles;

        @Override
        public TabularData getInstances() throws OpenDataException {
            String[] items = { "Name", "Pid", "State", "Is Root", "Location", "JavaOpts", "Ssh Port", "RMI Registry Port", "RMI Server Port" };
            CompositeType row = new CompositeType("Instance", "Instance", items, items,
                    new OpenType<?>[] { STRING, INTEGER, STRING, BOOLEAN, STRING, STRING, INTEGER, INTEGER, INTEGER });
            TabularData result = new TabularDataSupport(new TabularType("Instances", "Instances", row, new String[] { "Name" }));
            result.put(new CompositeDataSupport(row, items, new Object[] { System.getProperty("karaf.name"), (int) ProcessHandle.current().pid(),
                    "Started", true, System.getProperty("user.dir"), System.getenv("JAVA_OPTS"), 0, Integer.getInteger("brooklyn.jmx-agent.jmx-port"),
                    Integer.getInteger("brooklyn.jmx-agent.rmi-port") }));
            return result;
        }

        @Override
        public void installFeature(String name) {
            // Only venue-activemq and venue-qpid are accepted, and both register the same
            // VenueService under its pid, whereas Karaf resolves any feature from its repositories
            // and installs its bundles.
            if (!name.matches("venue-(activemq|qpid)")) throw new IllegalArgumentException("No feature named " + name);
            services.put(VenueService.PID, new VenueService());
        }

        @Override
        public synchronized long installBundle(String location) throws Exception {
            // Only checks that the location opens and returns a counter from 1; unlike the OSGi
            // framework MBean, no bundle is installed and no real bundle id is given.
            new URL(location).openStream().close();
            return ++bundles;
        }

        @Override
        public TabularData getProperties(String pid) {
            return configs.getOrDefault(pid, new TabularDataSupport(JmxConstants.PROPERTIES_TYPE));
        }

        /** stores the properties and hands them to the service under the pid, as Config Admin does */
        @Override
        public void update(String pid, TabularData table) throws Exception {
            configs.put(pid, table);
            Hashtable<String, Object> properties = new Hashtable<String, Object>();
            for (Object row : table.values()) {
                properties.put((String) ((CompositeData) row).get(JmxConstants.KEY), ((CompositeData) row).get(JmxConstants.VALUE));
            }
            if (services.containsKey(pid)) services.get(pid).updated(properties);
        }
    }
}
