/*
 * Opens one connection to each broker the admin lists, in the constructor. On each connection it
 * creates a receiving session subscribed to the topic named after this prodder's own ref, so a
 * reply arriving through any broker reaches onReceived. Sending uses a single session and producer
 * on the first broker's connection. sendTo and publish share them and are synchronized, because a
 * JMS session is meant for one thread at a time. Each received payload bumps an atomic count and,
 * optionally, is appended to a list guarded by its own monitor. close closes every connection,
 * which stops the listeners.
 */
package monterey.brooklyn.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;

/**
 * Sends messages to actors and topics from outside the network, as a pseudo-actor with its own
 * id, so actors can reply to it; it counts (and, if asked, keeps) the messages it receives. It
 * sends through its admin's primary broker, and receives through all of its brokers.
 */
public class ActorProdder {

    private final JmsAdmin jmsAdmin;
    private final ActorRef self;
    private final boolean preserveReceivedMessages;
    private final List<Connection> connections = new ArrayList<Connection>();
    private final Session session;
    private final MessageProducer producer;
    private final List<Object> receivedMessages = new ArrayList<Object>();
    private final AtomicInteger receivedMessageCount = new AtomicInteger();

    public ActorProdder(JmsAdmin jmsAdmin, String name) throws JMSException {
        this(jmsAdmin, name, true);
    }

    public ActorProdder(JmsAdmin jmsAdmin, String name, boolean preserveReceivedMessages) throws JMSException {
        this.jmsAdmin = jmsAdmin;
        this.self = new BasicActorRef(name);
        this.preserveReceivedMessages = preserveReceivedMessages;
        // If the admin lists no brokers, connections stays empty and get(0) below throws
        // IndexOutOfBoundsException.
        for (BrokerId brokerId : jmsAdmin.getBrokers()) {
            Connection connection = jmsAdmin.newConnection(brokerId, null);
            connections.add(connection);
            Session receiving = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            receiving.createConsumer(receiving.createTopic(jmsAdmin.getNaming().toJmsConsumerTopicName(self))).setMessageListener(new MessageListener() {
                @Override public void onMessage(Message message) {
                    onReceived(message);
                }
            });
            // Delivery to the listener begins only once the connection is started.
            connection.start();
        }
        // The sending session is created after every receiver has started, so a reply to the first
        // message sent can already be received.
        this.session = connections.get(0).createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The producer has no fixed destination; each send names its own topic.
        this.producer = session.createProducer(null);
    }

    public ActorRef getSelf() {
        return self;
    }

    public synchronized void sendTo(ActorRef recipient, Object payload) throws JMSException {
        // self is passed along with the payload, so the recipient can address its reply to this
        // prodder's consumer topic.
        producer.send(session.createTopic(jmsAdmin.getNaming().toJmsTopicName(recipient)), jmsAdmin.newMessage(session, payload, self));
    }

    public synchronized void publish(String topic, Object payload) throws JMSException {
        producer.send(session.createTopic(jmsAdmin.getNaming().toJmsTopicName(topic)), jmsAdmin.newMessage(session, payload, self));
    }

    /** the messages received so far, in order (none unless preserving them) */
    public List<Object> getReceivedMessages() {
        synchronized (receivedMessages) {
            // A copy is returned, so callers may iterate it while the listener thread keeps
            // adding.
            return new ArrayList<Object>(receivedMessages);
        }
    }

    public int getReceivedMessageCount() {
        return receivedMessageCount.get();
    }

    public void close() throws JMSException {
        for (Connection connection : connections) {
            connection.close();
        }
    }

    private void onReceived(Message message) {
        try {
            Object payload = JmsAdmin.getPayload(message);
            if (preserveReceivedMessages) {
                synchronized (receivedMessages) {
                    receivedMessages.add(payload);
                }
            }
            // The count rises for every readable message even when payloads are not kept, so
            // callers can poll it with preservation off.
            receivedMessageCount.incrementAndGet();
        } catch (JMSException e) {
            // This is thrown on the JMS delivery thread; an unreadable message is neither stored
            // nor counted.
            throw new IllegalStateException("Prodder " + self + " cannot read message " + message, e);
        }
    }
}
