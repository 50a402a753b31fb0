/*
 * Turns actor, topic and venue names into Qpid address strings for JMS destinations. Each method
 * first takes the plain name from DefaultJmsNaming, then wraps it in one of three address formats.
 * In USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH mode, producers address a binding on the monterey
 * exchange keyed by the plain name, while each consumer gets its own named link whose key adds a
 * per-consumer suffix. In every other mode, and always for venue names, both sides use the single
 * ADDRESS_FMT form on amq.topic.
 */
package monterey.venue.jms.qpid;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.jms.spi.DefaultJmsNaming;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.VenueId;

public class QpidJmsNaming extends DefaultJmsNaming {
    public static final String MONTEREY_EXCHANGE_NAME = "monterey";
    /**
     * Plain form with one argument: the raw name becomes the subject under amq.topic.
     */
    public static final String ADDRESS_FMT = "'amq.topic'/'%1$s'; { create: always, assert: never }";
    /**
     * Producer form: %1$s is the exchange, and %2$s is the raw name, used as both the address
     * subject and the binding key.
     */
    public static final String PRODUCER_ADDRESS_FMT = "'%1$s'/'%2$s'; { create: never, assert: never, " +
            "node: { type: topic, x-bindings: [ { exchange: '%1$s', key: '%2$s' } ] } }";
    /**
     * Consumer form: with exchange monterey, raw name foo and suffix c1, it yields address
     * 'monterey'/'foo' with link name and binding key both 'foo:c1', so each distinct suffix gets
     * its own link and key.
     */
    public static final String CONSUMER_ADDRESS_FMT = "'%1$s'/'%2$s'; { create: always, assert: never, " +
            "link: { name: '%2$s:%3$s', reliability: unreliable, auto-delete: true }, " +
            "node: { type: topic, x-bindings:[ { exchange: '%1$s', key: '%2$s:%3$s' } ] } }";

    public QpidJmsNaming(ActorMigrationMode actorMigrationMode, VenueId venueId){
        super(actorMigrationMode, venueId);
    }

    @Override
    public String toJmsConsumerTopicName(ActorRef actorRef) throws JMSException {
        String rawName = super.toJmsTopicName(actorRef);
        // Only the atomic-switch mode needs the per-consumer suffix; other modes share the plain
        // topic address and never compute a suffix.
        if (actorMigrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH) {
            return String.format(CONSUMER_ADDRESS_FMT, MONTEREY_EXCHANGE_NAME, rawName, toJmsConsumerTopicSuffix(actorRef));
        } else {
            return String.format(ADDRESS_FMT, rawName);
        }
    }

    @Override
    public String toJmsConsumerTopicName(String topicName, String clientId) throws JMSException {
        String rawName = super.toJmsTopicName(topicName);
        // Same choice as the ActorRef overload, but the suffix is built from the topic name and
        // client id.
        if (actorMigrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH) {
            return String.format(CONSUMER_ADDRESS_FMT, MONTEREY_EXCHANGE_NAME, rawName, toJmsConsumerTopicSuffix(topicName, clientId));
        } else {
            return String.format(ADDRESS_FMT, rawName);
        }
    }

    @Override
    public String toJmsTopicName(ActorRef actorRef) throws JMSException {
        String rawName = super.toJmsTopicName(actorRef);
        // Producer side of the same mode switch: the key is the raw name alone, without the
        // consumer suffix.
        if (actorMigrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH) {
            return String.format(PRODUCER_ADDRESS_FMT, MONTEREY_EXCHANGE_NAME, rawName);
        } else {
            return String.format(ADDRESS_FMT, rawName);
        }
    }

    @Override
    public String toJmsTopicName(String topicName) throws JMSException {
        String rawName = super.toJmsTopicName(topicName);
        if (actorMigrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH) {
            return String.format(PRODUCER_ADDRESS_FMT, MONTEREY_EXCHANGE_NAME, rawName);
        } else {
            return String.format(ADDRESS_FMT, rawName);
        }
    }

    @Override
    public String toJmsTopicName(VenueId venueId) throws JMSException {
        // Venue topics ignore the migration mode and always take the plain amq.topic form.
        String rawName = super.toJmsTopicName(venueId);
        return String.format(ADDRESS_FMT, rawName);
    }
}
