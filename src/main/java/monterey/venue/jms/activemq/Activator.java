/*
 * On bundle start, creates an ActiveMqAdmin set to the durable-subscription actor migration mode
 * and registers it as an OSGi service. On stop, it unregisters that service and closes the admin.
 * Stop relies on the registration that start stored, so the two run as a pair.
 */
package monterey.venue.jms.activemq;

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

    public static final String ACTIVEMQ_SERVICE = "monterey.venue.activemq";
    private static final Logger LOG = new LoggerFactory().getLogger(ACTIVEMQ_SERVICE);

    private JmsAdmin admin;
    private ServiceRegistration registration;

    public Activator() {
    }

    @Override
    public void start(BundleContext context) throws Exception {
        LOG.info("Started %s bundle (version %s)", context.getBundle().getSymbolicName(), 
                context.getBundle().getVersion());       
       
        // FIXME activemq properties should be passed in to the activator 
        admin = new ActiveMqAdmin(Collections.singletonMap(JmsAdmin.ACTOR_MIGRATION_MODE_PROPERTY, ActorMigrationMode.USE_DURABLE_SUBSCRIPTION.name()));
        // Registering under both interface names lets lookups by JmsAdmin or by ActiveMqAdmin find
        // the same admin instance.
        registration = context.registerService(
                new String[] { JmsAdmin.class.getName(), ActiveMqAdmin.class.getName() }, 
                admin, 
                newDictionary("activemq", ActorMigrationMode.USE_DURABLE_SUBSCRIPTION)
        );
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        LOG.info("Stopped %s bundle (version %s)", context.getBundle().getSymbolicName(), 
                context.getBundle().getVersion());
        // The registration is removed before the admin is closed, so new lookups stop finding the
        // admin before it shuts down.
        registration.unregister();
        if (admin != null)
            admin.close();
    }
    
    /**
     * Service properties must be a Dictionary, so the map is copied into a Hashtable. For example,
     * this gives broker-type=activemq and actor-migration-mode=USE_DURABLE_SUBSCRIPTION.
     */
    private Dictionary newDictionary(String brokerType, ActorMigrationMode migrationMode) {
        Map result = new HashMap();
        result.put("broker-type", brokerType);
        result.put("actor-migration-mode", migrationMode.name());
        return new Hashtable(result);
    }
}
