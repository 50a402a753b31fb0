package monterey.venue.jms;

import javax.jms.MessageListener;

/**
 * Receives the JMS messages of a venue's consumer.
 */
public interface JmsMessageListener extends MessageListener {
}
