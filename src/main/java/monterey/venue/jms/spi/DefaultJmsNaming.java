/*
 * Builds the JMS topic names for actors, named topics and venues by putting a fixed prefix before
 * an id. It also builds the suffixes that separate one topic's consumers across venues and
 * clients. The venue id is fixed at construction; the migration mode is only kept for subclasses.
 */
package monterey.venue.jms.spi;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.VenueId;

/**
 * Names the JMS topics of actors, named topics and venues, as raw topic names. Consumers use the
 * same names; their suffixes tell apart the consumers of one topic in different venues and
 * clients.
 */
public class DefaultJmsNaming {

    public static final String ACTOR_TOPIC_PREFIX = "monterey.actor.";
    public static final String TOPIC_PREFIX = "monterey.topic.";
    public static final String VENUE_TOPIC_PREFIX = "monterey.venue.";

    protected final ActorMigrationMode actorMigrationMode;
    protected final VenueId venueId;

    public DefaultJmsNaming(ActorMigrationMode actorMigrationMode, VenueId venueId) {
        this.actorMigrationMode = actorMigrationMode;
        this.venueId = venueId;
    }

    public String toJmsTopicName(ActorRef actorRef) throws JMSException {
        // For example, actor id "a1" gives "monterey.actor.a1".
        return ACTOR_TOPIC_PREFIX + actorRef.getId();
    }

    public String toJmsTopicName(String topicName) throws JMSException {
        return TOPIC_PREFIX + topicName;
    }

    public String toJmsTopicName(VenueId venueId) throws JMSException {
        return VENUE_TOPIC_PREFIX + venueId.getId();
    }

    /**
     * Here consumers subscribe to the same name that senders publish to; subclasses may override
     * this to return something else.
     */
    public String toJmsConsumerTopicName(ActorRef actorRef) throws JMSException {
        return toJmsTopicName(actorRef);
    }

    public String toJmsConsumerTopicName(String topicName, String clientId) throws JMSException {
        // clientId is not used here; it only changes the suffix.
        return toJmsTopicName(topicName);
    }

    public String toJmsConsumerTopicSuffix(ActorRef actorRef) throws JMSException {
        return venueId.getId();
    }

    public String toJmsConsumerTopicSuffix(String topicName, String clientId) throws JMSException {
        // For example, client "c" in venue "v1" gives "c.v1". A null clientId gives "null.v1"
        // through string concatenation.
        return clientId + "." + venueId.getId();
    }
}
