/*
 * Listens for a venue's JMX notifications and passes each actor-termination notification on to a
 * VenueOutboundListener as a call.
 */
package monterey.venue.management.jmx;

import javax.management.Notification;
import javax.management.NotificationListener;

import monterey.venue.management.BasicActorRef;

/**
 * Turns a venue's outbound notifications into calls on a {@link VenueOutboundListener}.
 */
public class VenueNotificationListenerToVenueOutboundListener implements NotificationListener {

    private final VenueOutboundListener listener;

    public VenueNotificationListenerToVenueOutboundListener(VenueOutboundListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        // Metrics and new-actor requests share this channel and are ignored here.
        if (VenueControllerMBean.ACTOR_TERMINATED.equals(notification.getType())) {
            // Expects the user data to be the actor's id as a String. Null user data makes
            // BasicActorRef throw, and any other type fails the cast.
            listener.onActorTerminated(new BasicActorRef((String) notification.getUserData()));
        }
    }
}
