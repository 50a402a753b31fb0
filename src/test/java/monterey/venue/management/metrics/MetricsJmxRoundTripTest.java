/*
 * Checks that ActorMetrics and VenueMetrics keep their values through conversion to JMX
 * CompositeData and back. ActorMetrics is also checked through a plain map built from the
 * CompositeData items. The actor test drives the metrics through a status change, counted inbound
 * messages from two sources, an outbound message, a custom property, a metric provider, a
 * queue-length supplier and start/processing/termination timing. assertSameMetrics then compares
 * every getter on the original and the rebuilt copy.
 */
package monterey.venue.management.metrics;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import javax.management.openmbean.CompositeData;

import monterey.actor.ActorRef;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;

import org.junit.Test;

public class MetricsJmxRoundTripTest {

    /**
     * Compares getter by getter, so the check does not depend on any equals defined on
     * ActorMetrics.
     */
    private static void assertSameMetrics(ActorMetrics x, ActorMetrics y) {
        assertEquals(x.getActorRef(), y.getActorRef());
        assertEquals(x.getActorStatus(), y.getActorStatus());
        assertEquals(x.getTotalMessagesReceived(), y.getTotalMessagesReceived());
        assertEquals(x.getTotalMessagesSent(), y.getTotalMessagesSent());
        assertEquals(x.getQueueLength(), y.getQueueLength());
        assertEquals(x.getUpTime(), y.getUpTime());
        assertEquals(x.getProcessingTime(), y.getProcessingTime());
        assertEquals(x.getCustomProperties(), y.getCustomProperties());
        assertEquals(x.getCustomMetrics(), y.getCustomMetrics());
        assertEquals(x.getMessageSourceCounts(), y.getMessageSourceCounts());
    }

    @Test
    public void actorMetricsSurviveCompositeDataAndMap() throws Exception {
        ActorMetrics m = new ActorMetrics(new BasicActorRef("a1"), ActorStatus.INITIALIZING);
        m.onStatusChanged(ActorStatus.RUNNING);
        // Source counting is enabled before the inbound messages so they are counted per source:
        // s1 twice and s2 once, giving the 2 expected for s1.
        m.setMessageSourceCountingEnablement(true);
        final ActorRef s1 = new BasicActorRef("s1"), s2 = new BasicActorRef("s2");
        m.onInboundMessage(() -> s1);
        m.onInboundMessage(() -> s1);
        m.onInboundMessage(() -> s2);
        m.onOutboundDirectMessage(s1);
        m.setCustomProperty("colour", "blue");
        Map<String, String> custom = new HashMap<>();
        custom.put("hits", "17");
        m.setMetricProvider(() -> new HashMap<>(custom));
        m.setQueueLengthSupplier(() -> 6);
        // The queue length of 6 and the custom metrics are checked only after this refresh.
        m.refreshMetrics();
        m.onStart();
        // Uptime spans both 10 ms sleeps while processing time spans only the second, which gives
        // uptime > processing time > 0.
        Thread.sleep(10);
        m.onStartProcessing();
        Thread.sleep(10);
        m.onStopProcessing();
        m.onTerminated();

        // guard against a vacuous round trip of empty values
        assertEquals(3, m.getTotalMessagesReceived());
        assertEquals(6, m.getQueueLength());
        assertEquals(custom, m.getCustomMetrics());
        assertEquals(2L, (long) m.getMessageSourceCounts().get(s1));
        assertTrue(m.getUpTime() > m.getProcessingTime() && m.getProcessingTime() > 0);

        CompositeData data = m.toJmxCompositeData();
        assertSameMetrics(m, ActorMetrics.fromJmxCompositeData(data));

        Map<String, Object> map = new HashMap<>();
        // The map keys are the composite type's item names, so fromMap gets the same names that
        // fromJmxCompositeData reads.
        for (String name : data.getCompositeType().keySet()) map.put(name, data.get(name));
        assertSameMetrics(m, ActorMetrics.fromMap(map));
    }

    @Test
    public void venueMetricsSurviveCompositeData() throws Exception {
        VenueMetrics v = new VenueMetrics();
        v.onActorAdded();
        v.onInboundMessage();
        v.onInboundMessage();
        v.onOutboundMessage();
        v.setQueueLength(9);
        // Expected back: 1 actor, 2 messages received, 1 sent and a queue length of 9.
        VenueMetrics r = VenueMetrics.fromJmxCompositeData(v.toJmxCompositeData());
        assertEquals(1, r.getNumActors());
        assertEquals(2, r.getTotalMessagesReceived());
        assertEquals(1, r.getTotalMessagesSent());
        assertEquals(9, r.getQueueLength());
    }
}
