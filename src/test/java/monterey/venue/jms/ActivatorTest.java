/*
 * Tests that each JMS activator registers its JmsAdmin services while its bundle is started and
 * withdraws them when the bundle stops. Before each test, startFramework builds a fresh OSGi
 * framework with storage in the per-test temporary folder; stopFramework stops it afterwards. Each
 * test calls install to write a jar and install it, then starts and stops the bundle. Between
 * those calls it queries the framework's service registry, and findAdmin selects admins by an LDAP
 * filter on the broker-type and actor-migration-mode service properties.
 */
package monterey.venue.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import monterey.venue.jms.activemq.ActiveMqAdmin;
import monterey.venue.jms.qpid.QpidAdmin;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Each Activator as the Bundle-Activator of a bundle in an embedded Felix framework; the bundle
 * has only a manifest, and its classes come through boot delegation.
 */
public class ActivatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Framework framework;

    @Before
    public void startFramework() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, folder.newFolder("felix").getAbsolutePath());
        // Boot delegation of every package sends all class loads to the parent loader, so a bundle
        // jar with no classes can still load its activator, and the admin classes it registers are
        // the same Class objects the assertions compare with getClass.
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
        // The parent is the loader that loaded the framework, here the test classpath, which holds
        // the activators and admins.
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        // The first FrameworkFactory on the classpath is used; with none, next() throws
        // NoSuchElementException.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
    }

    @After
    public void stopFramework() throws Exception {
        framework.stop();
        // Waits at most ten seconds for the framework to finish stopping before the next test
        // builds its own.
        framework.waitForStop(10000);
    }

    @Test
    public void activeMqActivatorRegistersItsAdminWhileStarted() throws Exception {
        Bundle bundle = install(monterey.venue.jms.activemq.Activator.class);
        bundle.start();
        assertEquals(ActiveMqAdmin.class, findAdmin("(&(broker-type=activemq)(actor-migration-mode=USE_DURABLE_SUBSCRIPTION))").getClass());
        // The ActiveMQ activator registers exactly one JmsAdmin in all, not one per migration
        // mode.
        assertEquals(1, framework.getBundleContext().getServiceReferences(JmsAdmin.class.getName(), null).length);
        bundle.stop();
        // With no matching services, getServiceReferences returns null rather than an empty array.
        assertNull(framework.getBundleContext().getServiceReferences(JmsAdmin.class.getName(), null));
    }

    /** each admin is unregistered before it is closed, so no user is left holding a closed one */
    @Test
    public void qpidActivatorRegistersAnAdminPerMigrationModeWhileStarted() throws Exception {
        // For each of the two migration modes, the Qpid activator must register exactly one admin
        // carrying that mode, both as a service property and from getActorMigrationMode.
        Bundle bundle = install(monterey.venue.jms.qpid.Activator.class);
        bundle.start();
        for (String mode : new String[] {"USE_DURABLE_SUBSCRIPTION", "USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH"}) {
            JmsAdmin admin = findAdmin("(&(broker-type=qpid)(actor-migration-mode=" + mode + "))");
            assertEquals(QpidAdmin.class, admin.getClass());
            assertEquals(mode, admin.getActorMigrationMode().name());
            // Gives each admin one broker, so the count read at unregistration shows whether the
            // admin still holds it.
            admin.addBroker(new BrokerId("amqp://guest:guest@/test?brokerlist='tcp://localhost:5672'"));
        }
        final List<Integer> brokersWhenUnregistered = new CopyOnWriteArrayList<Integer>();
        // The listener is added only after the bundle has started, so it sees only the events
        // caused by stop. UNREGISTERING is delivered while the service is still registered, so
        // getService still returns the admin.
        framework.getBundleContext().addServiceListener(new ServiceListener() {
            @Override public void serviceChanged(ServiceEvent event) {
                if (event.getType() == ServiceEvent.UNREGISTERING) {
                    brokersWhenUnregistered.add(((JmsAdmin) framework.getBundleContext().getService(event.getServiceReference())).getBrokers().size());
                }
            }
        });
        bundle.stop();
        // Two entries of 1: both admins were unregistered, and each still had its broker at that
        // moment.
        assertEquals(Arrays.asList(1, 1), brokersWhenUnregistered);
        assertNull(framework.getBundleContext().getServiceReferences(JmsAdmin.class.getName(), null));
    }

    /**
     * Builds a jar whose only content is a manifest naming the activator, and installs it without
     * starting it. The symbolic name and the file name both come from the activator's package, so
     * the two activators give distinct bundles.
     */
    private Bundle install(Class<?> activator) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, activator.getPackage().getName());
        attributes.putValue(Constants.BUNDLE_VERSION, "1.0.0");
        attributes.putValue(Constants.BUNDLE_ACTIVATOR, activator.getName());
        // TemporaryFolder.newFile throws if the file already exists, so one test can install a
        // given activator only once.
        File jar = folder.newFile(activator.getPackage().getName() + ".jar");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return framework.getBundleContext().installBundle(jar.toURI().toString());
    }

    private JmsAdmin findAdmin(String filter) throws Exception {
        BundleContext context = framework.getBundleContext();
        ServiceReference[] references = context.getServiceReferences(JmsAdmin.class.getName(), filter);
        // The filter is passed as the assertion message, so a failure shows which lookup did not
        // find exactly one admin.
        assertEquals(filter, 1, references.length);
        return (JmsAdmin) context.getService(references[0]);
    }
}
