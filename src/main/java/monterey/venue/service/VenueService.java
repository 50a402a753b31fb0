package monterey.venue.service;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import monterey.brooklyn.Venues;
import monterey.venue.Venue;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.VenueId;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * The venue service of the Karaf distribution, configured under {@link #PID} as KarafVenueImpl
 * writes it: the first configuration makes the {@link Venue}, sets its broker type with the JMS
 * admin properties, and registers its MBean.
 */
public class VenueService implements ManagedService {

    /**
     * Configuration keys read here are "monterey.venue-id", "monterey.broker-type",
     * "monterey.actor-migration-mode" and those under JMS_ADMIN.
     */
    public static final String PID = "monterey.venue.service";
    private static final String JMS_ADMIN = "monterey.jms-admin.";

    private Venue venue;

    @Override
    public synchronized void updated(Dictionary properties) throws ConfigurationException {
        // null while the pid has no configuration
        if (properties == null || venue != null) return;
        // Only the first non-null configuration takes effect; once a venue exists, later updates
        // return before this point and change nothing.
        String venueId = (String) properties.get("monterey.venue-id");
        Map<String, String> jmsAdminProperties = new HashMap<String, String>();
        for (Object key : Collections.list(properties.keys())) {
            // Keys with the prefix reach the JMS admin with it stripped, so "monterey.jms-admin.x"
            // becomes "x". A non-String key throws ClassCastException outside the try.
            if (((String) key).startsWith(JMS_ADMIN)) jmsAdminProperties.put(((String) key).substring(JMS_ADMIN.length()), (String) properties.get(key));
        }
        // Put after the loop, so it replaces any prefixed key of the same name. It stores null
        // when the property is absent.
        jmsAdminProperties.put(JmsAdmin.ACTOR_MIGRATION_MODE_PROPERTY, (String) properties.get("monterey.actor-migration-mode"));
        try {
            venue = new Venue(new VenueId(venueId));
            venue.setBrokerType((String) properties.get("monterey.broker-type"), jmsAdminProperties);
            ManagementFactory.getPlatformMBeanServer().registerMBean(venue, Venues.getVenueMBeanName(venueId));
        } catch (Exception e) {
            // Any failure, including MBean registration, is reported as a ConfigurationException
            // naming the venue id.
            throw new ConfigurationException(null, "Cannot start venue " + venueId, e);
        }
    }
}
