/*
 * A JMS message listener that can also be told when forwarding has finished.
 */
package monterey.actor.impl;

import monterey.venue.jms.JmsMessageListener;

public interface HandoverForwardingListener extends JmsMessageListener {

    void onForwardingComplete();
}
