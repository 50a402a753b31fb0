package monterey.brooklyn;

import brooklyn.event.feed.jmx.JmxHelper;

import javax.management.ObjectName;

public class Venues {

    /**
     * The id goes in as is, so an id holding a comma or equals sign gives a different or malformed
     * name.
     */
    public static final String VENUE_MBEAN_NAME_FMT = "monterey:type=Venue,id=%s";

    /** the name under which the venue's MBean is registered */
    public static ObjectName getVenueMBeanName(String venueId) {
        return JmxHelper.createObjectName(String.format(VENUE_MBEAN_NAME_FMT, venueId));
    }
}
