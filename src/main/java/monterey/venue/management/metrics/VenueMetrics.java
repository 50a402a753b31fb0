/*
 * Keeps a venue's running totals: its actor count, the messages its actors received and sent, and
 * its current queue length. The counters are thread-safe and updated one event at a time. The
 * values can be exported as JMX CompositeData and read back in through a fixed composite type
 * whose names, descriptions and types are parallel arrays.
 */
package monterey.venue.management.metrics;

import com.google.common.base.Throwables;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Contains basic metrics for a venue, summed over its actors.
 */
public class VenueMetrics implements Serializable {

    private static final long serialVersionUID = 4402166017366460181L;

    /**
     * The three arrays match by index: entry 0 is numActors, with type INTEGER, and entries 1 to 3
     * are LONG. Reordering one array without the others breaks the composite type and the reads by
     * index below.
     */
    private static final String[] JMX_ITEM_NAMES = {
            "numActors", "totalMessagesReceived", "totalMessagesSent", "queueLength"
    };

    private static final String[] JMX_ITEM_DESCRIPTIONS = {
            "number of actors in the venue", "total number inbound messages to the venue's actors", "total number outbound messages from the venue's actors", "number of queued messages, waiting to be processed by the venue's actors"
    };

    private static final OpenType<?>[] ITEM_TYPES = {
            SimpleType.INTEGER, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG
    };

    public static final CompositeType JMX_COMPOSITE_TYPE;

    static {
        try {
            // Failure is rethrown unchecked, which makes the class fail to initialize.
            JMX_COMPOSITE_TYPE = new CompositeType("monterey.metrics.venue", "Venue runtime metrics", JMX_ITEM_NAMES, JMX_ITEM_DESCRIPTIONS, ITEM_TYPES);
        } catch (OpenDataException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * The counters are atomic because many actors update them concurrently. queueLength is set
     * rather than incremented, so volatile is enough for it.
     */
    private final AtomicInteger numActors = new AtomicInteger();
    private final AtomicLong totalMessagesReceived = new AtomicLong();
    private final AtomicLong totalMessagesSent = new AtomicLong();
    private volatile long queueLength;

    /**
     * Reads each item by name and unboxes it. A missing item gives a NullPointerException, and an
     * item of the wrong type gives a ClassCastException.
     */
    public static VenueMetrics fromJmxCompositeData(CompositeData data) throws OpenDataException {
        VenueMetrics result = new VenueMetrics();
        result.numActors.set((Integer) data.get(JMX_ITEM_NAMES[0]));
        result.totalMessagesReceived.set((Long) data.get(JMX_ITEM_NAMES[1]));
        result.totalMessagesSent.set((Long) data.get(JMX_ITEM_NAMES[2]));
        result.queueLength = (Long) data.get(JMX_ITEM_NAMES[3]);
        return result;
    }

    public CompositeData toJmxCompositeData() throws OpenDataException {
        // Values go in name order; autoboxing yields Integer and Long to match ITEM_TYPES. The
        // four reads are separate, so the snapshot is not atomic across fields.
        return new CompositeDataSupport(JMX_COMPOSITE_TYPE, JMX_ITEM_NAMES,
                new Object[]{numActors.get(), totalMessagesReceived.get(), totalMessagesSent.get(), queueLength});
    }

    public int getNumActors() {
        return numActors.get();
    }

    public long getTotalMessagesReceived() {
        return totalMessagesReceived.get();
    }

    public long getTotalMessagesSent() {
        return totalMessagesSent.get();
    }

    public long getQueueLength() {
        return queueLength;
    }

    public void setQueueLength(long queueLength) {
        this.queueLength = queueLength;
    }

    public void onActorAdded() {
        numActors.incrementAndGet();
    }

    public void onActorRemoved() {
        // Has no floor: more removals than additions drive the count negative.
        numActors.decrementAndGet();
    }

    public void onInboundMessage() {
        totalMessagesReceived.incrementAndGet();
    }

    public void onOutboundMessage() {
        totalMessagesSent.incrementAndGet();
    }
}
