/*
 * Checks how QpidJmsNaming turns the names from DefaultJmsNaming into Qpid address strings built
 * with ADDRESS_FMT, PRODUCER_ADDRESS_FMT and CONSUMER_ADDRESS_FMT. Each test builds both namings
 * with the same mode and venue and derives each expected value by passing the raw name through a
 * format. In durable-subscription mode, producer and consumer names share the plain address. In
 * atomic-switch mode, they get the producer and consumer formats, and the consumer form also
 * carries the raw consumer suffix.
 */
package monterey.venue.jms.qpid;

import static monterey.venue.jms.qpid.QpidJmsNaming.*;
import static org.junit.Assert.*;

import monterey.venue.jms.spi.DefaultJmsNaming;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

import org.junit.Test;

public class QpidJmsNamingTest {

    private final VenueId venue = new VenueId("v1");
    private final BasicActorRef actor = new BasicActorRef("a1");

    @Test
    public void durableSubscriptionModeUsesPlainAddresses() throws Exception {
        ActorMigrationMode mode = ActorMigrationMode.USE_DURABLE_SUBSCRIPTION;
        DefaultJmsNaming raw = new DefaultJmsNaming(mode, venue);
        QpidJmsNaming q = new QpidJmsNaming(mode, venue);
        String actorAddr = String.format(ADDRESS_FMT, raw.toJmsTopicName(actor));
        String topicAddr = String.format(ADDRESS_FMT, raw.toJmsTopicName("news"));
        assertEquals(actorAddr, q.toJmsTopicName(actor));
        // In this mode the consumer side of an actor uses the same address as the producer side.
        assertEquals(actorAddr, q.toJmsConsumerTopicName(actor));
        assertEquals(topicAddr, q.toJmsTopicName("news"));
        // The consumer id "c1" makes no difference to the address in durable-subscription mode.
        assertEquals(topicAddr, q.toJmsConsumerTopicName("news", "c1"));
        assertEquals(String.format(ADDRESS_FMT, raw.toJmsTopicName(venue)), q.toJmsTopicName(venue));
    }

    @Test
    public void atomicSwitchModeUsesExchangeBindings() throws Exception {
        ActorMigrationMode mode = ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH;
        DefaultJmsNaming raw = new DefaultJmsNaming(mode, venue);
        QpidJmsNaming q = new QpidJmsNaming(mode, venue);
        // The producer format takes "monterey" as its first argument, ahead of the raw topic name.
        assertEquals(String.format(PRODUCER_ADDRESS_FMT, "monterey", raw.toJmsTopicName(actor)), q.toJmsTopicName(actor));
        assertEquals(String.format(PRODUCER_ADDRESS_FMT, "monterey", raw.toJmsTopicName("news")), q.toJmsTopicName("news"));
        assertEquals(String.format(CONSUMER_ADDRESS_FMT, "monterey", raw.toJmsTopicName(actor), raw.toJmsConsumerTopicSuffix(actor)),
                q.toJmsConsumerTopicName(actor));
        assertEquals(String.format(CONSUMER_ADDRESS_FMT, "monterey", raw.toJmsTopicName("news"), raw.toJmsConsumerTopicSuffix("news", "c1")),
                q.toJmsConsumerTopicName("news", "c1"));
        // Venue topics keep the plain address even in atomic-switch mode.
        assertEquals(String.format(ADDRESS_FMT, raw.toJmsTopicName(venue)), q.toJmsTopicName(venue));
    }
}
