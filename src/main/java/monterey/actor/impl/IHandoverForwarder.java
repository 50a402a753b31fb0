/*
 * A JMS message listener type that adds no members of its own.
 */
package monterey.actor.impl;

import monterey.venue.jms.JmsMessageListener;

public interface IHandoverForwarder extends JmsMessageListener {

}
