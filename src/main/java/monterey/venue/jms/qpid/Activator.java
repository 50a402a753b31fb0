/*
 * Publishes the Qpid JMS admin services into the OSGi framework. On start it builds one QpidAdmin
 * per ActorMigrationMode constant, each configured with that mode's name, and registers it under
 * both the JmsAdmin and QpidAdmin class names with properties naming the broker type and the mode.
 * On stop it withdraws every registration and then closes every admin it created. The two
 * collections are the only state carried from start to stop.
 */
package monterey.venue.jms.qpid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    public static final String QPID_SERVICE = "monterey.venue.qpid";

    private static final Logger LOG = new LoggerFactory().getLogger(QPID_SERVICE);

    /**
     * Filled in start and drained in stop; clearing both lists in stop lets a later start on the
     * same instance begin empty.
     */
    private final Collection<ServiceRegistration> registrations = new ArrayList<>();
    private final Collection<JmsAdmin> admins  = new ArrayList<>();

    @Override
    public void start(BundleContext context) throws Exception {
        LOG.info("Started %s bundle (version %s)",
                context.getBundle().getSymbolicName(),
                context.getBundle().getVersion());

        for (ActorMigrationMode mode : ActorMigrationMode.values()) {
            // The mode goes in as a one-entry map keyed by ACTOR_MIGRATION_MODE_PROPERTY, so the
            // number of admins equals the number of ActorMigrationMode constants.
            JmsAdmin admin = new QpidAdmin(Collections.singletonMap(JmsAdmin.ACTOR_MIGRATION_MODE_PROPERTY, mode.name()));
            admins.add(admin);
            // Listing both class names lets a lookup by either JmsAdmin or QpidAdmin find the same
            // object, and the properties let a consumer filter on broker-type and
            // actor-migration-mode to pick the admin for one mode.
            registrations.add(context.registerService(
                    new String[]{JmsAdmin.class.getName(), QpidAdmin.class.getName()},
                    admin, newDictionary("qpid", mode)));
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        LOG.info("Stopped %s bundle (version %s)",
                context.getBundle().getSymbolicName(),
                context.getBundle().getVersion());
        // Registrations are withdrawn before the admins are closed, so each admin stops being
        // published before it is shut down.
        for (ServiceRegistration registration : registrations) {
            registration.unregister();
        }
        registrations.clear();

        for (JmsAdmin admin : admins) {
            admin.close();
        }
        admins.clear();
    }

    /**
     * Builds a Hashtable because registerService takes a Dictionary; the values are the broker
     * type string and the enum constant's name.
     */
    private Dictionary newDictionary(String brokerType, ActorMigrationMode migrationMode) {
        Map result = new HashMap();
        result.put("broker-type", brokerType);
        result.put("actor-migration-mode", migrationMode.name());
        return new Hashtable<>(result);
    }
}
