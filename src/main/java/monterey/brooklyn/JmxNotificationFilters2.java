/*
 * Delegates to Brooklyn's JmxNotificationFilters to get a filter that accepts notifications of one
 * type.
 */
package monterey.brooklyn;

import brooklyn.event.feed.jmx.JmxNotificationFilters;

import javax.management.NotificationFilter;

public class JmxNotificationFilters2 {

    public static NotificationFilter matchesType(String type) {
        return JmxNotificationFilters.matchesType(type);
    }
}
