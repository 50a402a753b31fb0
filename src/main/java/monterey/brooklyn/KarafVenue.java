/*
 * Declares a venue hosted in a Karaf container, redefining the container's version, instance name,
 * JMX credential, timeout and context keys with venue-specific defaults, each settable through the
 * flag named in its SetFromFlag annotation. It also adds sensors for the broker type and actors
 * group, plus URL scheme names.
 */
package monterey.brooklyn;

import brooklyn.config.ConfigKey;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.osgi.karaf.KarafContainer;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.event.AttributeSensor;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

@ImplementedBy(KarafVenueImpl.class)
public interface KarafVenue extends KarafContainer, Venue {

    @SetFromFlag("version")
    public static final ConfigKey<String> SUGGESTED_VERSION = new BasicConfigKey<String>(KarafContainer.SUGGESTED_VERSION, "4.0.0-M4");
    @SetFromFlag("karafName")
    public static final BasicAttributeSensorAndConfigKey<String> KARAF_NAME = new BasicAttributeSensorAndConfigKey<String>(
            KarafContainer.KARAF_NAME, "monterey");
    @SetFromFlag("jmxUser")
    public static final BasicAttributeSensorAndConfigKey<String> JMX_USER = new BasicAttributeSensorAndConfigKey<String>(Attributes.JMX_USER, "admin");
    @SetFromFlag("jmxPassword")
    public static final BasicAttributeSensorAndConfigKey<String> JMX_PASSWORD = new BasicAttributeSensorAndConfigKey<String>(
            Attributes.JMX_PASSWORD, "admin");
    @SetFromFlag("jmxTimeout")
    public static final ConfigKey<Long> JMX_TIMEOUT = new BasicConfigKey<Long>(Long.class, "jmx.timeout", "JMX timeout", 180000L);
    @SetFromFlag("jmxContext")
    public static final BasicAttributeSensorAndConfigKey<String> JMX_CONTEXT = new BasicAttributeSensorAndConfigKey<String>(
            KarafContainer.JMX_CONTEXT, "karaf-" + KARAF_NAME.getConfigKey().getDefaultValue());
    @SetFromFlag("loggingPropertiesFile")
    public static final ConfigKey<String> SUGGESTED_LOGGING_PROPERTIES_FILE = new BasicConfigKey<String>(String.class,
            "monterey.venue.loggingPropertiesFile", "Logging properties file path");
    /**
     * Both sensors have empty descriptions and, unlike the keys above, no config key or flag.
     */
    public static final AttributeSensor<String> BROKER_TYPE = new BasicAttributeSensor<String>(String.class, "monterey.karafvenue.brokerType", "");
    public static final AttributeSensor<DynamicGroup> ACTORS_GROUP = new BasicAttributeSensor<DynamicGroup>(DynamicGroup.class, 
            "monterey.karafvenue.actorsGroup", "");
    
    /**
     * Bare scheme names without the trailing colon.
     */
    public static final String WRAP_SCHEME = "wrap";
    public static final String FILE_SCHEME = "file";
    public static final String MVN_SCHEME = "mvn";
    public static final String HTTP_SCHEME = "http";
}
