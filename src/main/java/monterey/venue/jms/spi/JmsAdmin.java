package monterey.venue.jms.spi;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Connects a venue (or a prodder) to its brokers: the first broker added is the primary, through
 * which it sends, while it receives through every broker. Topics are named by {@link #getNaming()}
 * once started; messages are object messages that carry their sender's actor id in
 * {@link #SOURCE_PROPERTY}.
 */
public abstract class JmsAdmin {

    /** the property that selects the {@link ActorMigrationMode}, by name */
    public static final String ACTOR_MIGRATION_MODE_PROPERTY = "actor.migration.mode";

    /** the message property that carries the id of the sending actor */
    public static final String SOURCE_PROPERTY = "montereySource";

    protected final Map<String, String> properties;
    protected final ActorMigrationMode actorMigrationMode;
    private final List<BrokerId> brokers = new CopyOnWriteArrayList<BrokerId>();
    private volatile DefaultJmsNaming naming;

    protected JmsAdmin(Map<String, String> properties) {
        this.properties = properties;
        String mode = properties.get(ACTOR_MIGRATION_MODE_PROPERTY);
        // With no property, durable subscriptions are used. A name that is not an
        // ActorMigrationMode constant makes valueOf throw IllegalArgumentException.
        this.actorMigrationMode = (mode != null) ? ActorMigrationMode.valueOf(mode) : ActorMigrationMode.USE_DURABLE_SUBSCRIPTION;
    }

    protected abstract DefaultJmsNaming newNaming(VenueId venueId);

    protected abstract Connection createConnection(BrokerId brokerId, String clientId) throws JMSException;

    public void addBroker(BrokerId brokerId) {
        // Duplicates are ignored, so the first broker added stays the primary.
        if (!brokers.contains(brokerId)) brokers.add(brokerId);
    }

    public List<BrokerId> getBrokers() {
        // The live list, not a copy. Being copy-on-write, it can be iterated while brokers are
        // added or cleared.
        return brokers;
    }

    /** the first broker added, or null if there is none */
    public BrokerId getPrimaryBroker() {
        return brokers.isEmpty() ? null : brokers.get(0);
    }

    public void start(VenueId venueId) {
        // Throws IllegalStateException unless at least one broker was added.
        Preconditions.checkState(!brokers.isEmpty(), "No brokers to start %s with", this);
        // Setting naming is what marks the admin as started. newNaming runs only after the broker
        // check.
        naming = newNaming(venueId);
    }

    public boolean isStarted() {
        return naming != null;
    }

    public DefaultJmsNaming getNaming() {
        return naming;
    }

    public ActorMigrationMode getActorMigrationMode() {
        return actorMigrationMode;
    }

    /** a new (stopped) connection to the given broker, with the given client id unless that is null */
    public Connection newConnection(BrokerId brokerId, String clientId) throws JMSException {
        // Throws IllegalStateException before start and after close.
        Preconditions.checkState(isStarted(), "%s not started", this);
        return createConnection(brokerId, clientId);
    }

    public Message newMessage(Session session, Object payload, ActorRef source) throws JMSException {
        // The payload must be Serializable, or the cast throws ClassCastException.
        ObjectMessage result = session.createObjectMessage((Serializable) payload);
        if (source != null) result.setStringProperty(SOURCE_PROPERTY, source.getId());
        return result;
    }

    public static Object getPayload(Message message) throws JMSException {
        // Only object messages are accepted; any other kind throws ClassCastException.
        return ((ObjectMessage) message).getObject();
    }

    /** the sending actor, or null if the message was not sent by one */
    public static ActorRef getSource(Message message) throws JMSException {
        String source = message.getStringProperty(SOURCE_PROPERTY);
        return (source != null) ? new BasicActorRef(source) : null;
    }

    /** forgets the brokers; connections already made are their users' to close */
    public void close() {
        brokers.clear();
        // Afterwards isStarted() is false. Starting again needs brokers added anew.
        naming = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + brokers + ")";
    }
}
