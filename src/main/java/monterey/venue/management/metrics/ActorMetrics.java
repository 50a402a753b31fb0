/*
 * Holds runtime counters for one actor and converts them to and from JMX open data. The venue
 * drives an instance through event callbacks for status changes, processing start and stop,
 * inbound and outbound messages, start, termination and migration moves. These update the message
 * totals, per-source counts, queue lengths and two TimeCounter stopwatches for up time and
 * processing time. refreshMetrics pulls the current queue length and custom metrics from the
 * attached supplier and provider, so it must run before toJmxCompositeData for the export to
 * include them. toJmxCompositeData builds data of JMX_COMPOSITE_TYPE; fromJmxCompositeData and
 * fromMap rebuild an instance from data with the same item names, and immutableCopy takes a
 * snapshot.
 */
package monterey.venue.management.metrics;

import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.MetricProvider;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;

/**
 * Contains basic metrics for a single Actor.
 */
@Beta
public class ActorMetrics implements Serializable {
    private static final long serialVersionUID = -3545049408265502910L;
    private static final Logger LOG = new LoggerFactory().getLogger(ActorMetrics.class);

    /**
     * Item names shared by both key/value row types; the first one, key, is the index column of
     * each tabular type.
     */
    private static String[] keyValue = {
            "key", "value"
    };

    private static String customPropertiesTypeName = "java.util.Map<java.lang.String, java.lang.String>";
    private static OpenType<?>[] customPropertiesOpenTypes = {
            SimpleType.STRING, SimpleType.STRING
    };
    private static String customMetricsTypeName = "java.util.Map<java.lang.String, java.lang.Object>";
    /**
     * The value column is typed STRING, which matches the Map<String, String> held in
     * customMetrics.
     */
    private static OpenType<?>[] customMetricsOpenTypes = {
            SimpleType.STRING, SimpleType.STRING
    };

    private static final CompositeType customPropertiesRowType;
    private static final TabularType customPropertiesTabularType;
    private static final CompositeType customMetricsRowType;
    private static final TabularType customMetricsTabularType;
    private static final ArrayType<?> messageSourceCountsType;

    static {
        // Building open types can throw the checked OpenDataException; rethrowing it unchecked
        // makes a bad type definition fail class initialisation.
        try {
            customPropertiesRowType =
                    new CompositeType(customPropertiesTypeName, customPropertiesTypeName, keyValue, keyValue, customPropertiesOpenTypes);
            customPropertiesTabularType =
                    new TabularType(customPropertiesTypeName, customPropertiesTypeName, customPropertiesRowType, new String[]{"key"});

            customMetricsRowType =
                    new CompositeType(customMetricsTypeName, customMetricsTypeName, keyValue, keyValue, customMetricsOpenTypes);
            customMetricsTabularType =
                    new TabularType(customMetricsTypeName, customMetricsTypeName, customMetricsRowType, new String[]{"key"});

            // Used for array of arrays -- one dimension for 'counts' entries, one dimension for 'actorId', 'count' members of that entry
            messageSourceCountsType =
                    new ArrayType(2, SimpleType.STRING);

        } catch (OpenDataException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Names, descriptions and types are parallel arrays in which index i describes the same item.
     * The factory methods read items by these indexes, from 0 for actorId to 9 for
     * messageSourceCounts, so any reordering must be applied to all three arrays and to the value
     * array in toJmxCompositeData.
     */
    private static final String[] JMX_ITEM_NAMES = {
            "actorId", "actorStatus", "totalMessagesReceived", "totalMessagesSent", "queueLength", "upTime", "processingTime", "customProperties", "customMetrics", "messageSourceCounts"
    };

    private static final String[] JMX_ITEM_DESCRIPTIONS = {
            "actor's id", "actor's status (string representation of ActorStatus)", "total number inbound messages to actor since actor's epoch", "total number outbound messages from actor since actor's epoch", "number of queued messages, waiting to be processed by the actor", "total time (millis) that actor has been non-paused", "total time (millis) that actor has spent processing requests", "actor custom properties", "actor custom metrics", "total number inbound messages received from different actors (keyed off that actor source)"
    };

    private static final OpenType<?>[] ITEM_TYPES = {
            SimpleType.STRING, SimpleType.STRING, SimpleType.LONG, SimpleType.LONG, SimpleType.INTEGER, SimpleType.LONG, SimpleType.LONG, customPropertiesTabularType, customMetricsTabularType, messageSourceCountsType
    };

    public static final CompositeType JMX_COMPOSITE_TYPE;
    public static final TabularType JMX_TABULAR_TYPE;

    static {
        try {
            JMX_COMPOSITE_TYPE = new CompositeType("monterey.metrics.actor", "Actor runtime metrics", JMX_ITEM_NAMES, JMX_ITEM_DESCRIPTIONS, ITEM_TYPES);
            // Rows of the tabular type are indexed by actorId, so a table holds at most one row
            // per actor.
            JMX_TABULAR_TYPE = new TabularType("monterey.metrics.actors", "Runtime metrics for actors", JMX_COMPOSITE_TYPE, new String[]{"actorId"});
        } catch (OpenDataException e) {
            throw Throwables.propagate(e);
        }
    }

    private final ActorRef actorRef;
    private final String actorId;
    private final TimeCounter upTimeCounter = new TimeCounter();
    private final TimeCounter processingTimeCounter = new TimeCounter();
    private volatile ActorStatus actorStatus;
    private volatile long totalMessagesReceived = 0;
    private volatile long totalMessagesSent = 0;
    /**
     * Queue length is split in two: localQueueLength is the last value read from the supplier, and
     * forwardingQueueLength counts messages carried over by onMoveOut and drained by
     * onInboundForwardedMessage.
     */
    private volatile int localQueueLength = 0;
    private volatile int forwardingQueueLength = 0; // msgs forwarded to this actor when in transit
    /**
     * The supplier and the provider are transient and come back null after deserialization;
     * refreshMetrics then leaves localQueueLength as it was and resets customMetrics to empty.
     */
    private transient volatile Supplier<Integer> queueLengthSupplier;
    private volatile boolean messageSourceCountingEnablement = false;
    /**
     * Counts inbound messages per source actor, and only while messageSourceCountingEnablement is
     * true.
     */
    private final ConcurrentMap<ActorRef, Long> messageSourceCounts = new ConcurrentHashMap<>();
    private transient volatile MetricProvider metricProvider;
    private volatile Map<String, String> customProperties = new ConcurrentHashMap<>();
    private volatile Map<String, String> customMetrics = Collections.emptyMap();
    private volatile long migrationCount = 0;

    /**
     * The casts assume the types in ITEM_TYPES, so a missing numeric item fails with
     * NullPointerException on unboxing. The rebuilt instance has a zero forwarding queue, so its
     * getQueueLength equals the exported queueLength.
     */
    public static ActorMetrics fromJmxCompositeData(CompositeData data) throws OpenDataException {
        BasicActorRef actorRef = new BasicActorRef((String) data.get(JMX_ITEM_NAMES[0]));
        ActorStatus actorStatus = ActorStatus.valueOf((String) data.get(JMX_ITEM_NAMES[1]));
        ActorMetrics result = new ActorMetrics(actorRef, actorStatus);
        result.totalMessagesReceived = (Long) data.get(JMX_ITEM_NAMES[2]);
        result.totalMessagesSent = (Long) data.get(JMX_ITEM_NAMES[3]);
        result.localQueueLength = (Integer) data.get(JMX_ITEM_NAMES[4]);
        result.upTimeCounter.setCount((Long) data.get(JMX_ITEM_NAMES[5]));
        result.processingTimeCounter.setCount((Long) data.get(JMX_ITEM_NAMES[6]));

        Map<String, String> customProperties = new HashMap<>();
        TabularDataSupport foundCustomProperties = (TabularDataSupport) data.get(JMX_ITEM_NAMES[7]);
        // Tabular items may be absent; null leaves an empty map instead of failing.
        if (foundCustomProperties != null) {
            for (Object o : foundCustomProperties.values()) {
                CompositeData cd = (CompositeData) o;
                customProperties.put((String) cd.get("key"), (String) cd.get("value"));
            }
        }
        result.customProperties = customProperties;

        Map<String, String> customMetrics = new HashMap<>();
        TabularDataSupport foundCustomMetrics = (TabularDataSupport) data.get(JMX_ITEM_NAMES[8]);
        if (foundCustomMetrics != null) {
            for (Object o : foundCustomMetrics.values()) {
                CompositeData cd = (CompositeData) o;
                customMetrics.put((String) cd.get("key"), (String) cd.get("value"));
            }
        }
        result.customMetrics = customMetrics;

        Map<ActorRef, Long> messageSourceCounts = new HashMap<>();
        // Each row is a {sourceId, count} string pair as written by toJmxCompositeData; for
        // example, {"a1", "42"} becomes BasicActorRef a1 with count 42. A non-numeric count throws
        // NumberFormatException.
        Object[][] foundMessageSourceCounts = (Object[][]) data.get(JMX_ITEM_NAMES[9]);
        if (foundMessageSourceCounts != null) {
            for (Object[] o : foundMessageSourceCounts) {
                ActorRef sourceRef = new BasicActorRef((String) o[0]);
                long sourceCount = Long.parseLong((String) o[1]);
                messageSourceCounts.put(sourceRef, sourceCount);
            }
            result.messageSourceCounts.putAll(messageSourceCounts);
        }
        return result;
    }

    /**
     * Timers are read through getters, which fold in running time, so the copy holds totals up to
     * this call; its counters start paused and stay fixed. Custom maps become ImmutableMap
     * snapshots, so setCustomProperty on the copy throws UnsupportedOperationException.
     */
    public static ActorMetrics immutableCopy(ActorMetrics metrics) {
        ActorMetrics result = new ActorMetrics(metrics.actorRef, metrics.actorStatus);

        result.messageSourceCountingEnablement = metrics.messageSourceCountingEnablement;
        result.totalMessagesSent = metrics.getTotalMessagesSent();
        result.totalMessagesReceived = metrics.getTotalMessagesReceived();
        result.localQueueLength = metrics.localQueueLength;
        result.forwardingQueueLength = metrics.forwardingQueueLength;
        result.upTimeCounter.setCount(metrics.getUpTime());
        result.processingTimeCounter.setCount(metrics.getProcessingTime());
        result.customProperties = ImmutableMap.copyOf(metrics.customProperties);
        result.customMetrics = ImmutableMap.copyOf(metrics.customMetrics);
        result.messageSourceCounts.putAll(metrics.messageSourceCounts);

        return result;
    }

    /**
     * Reads the same items as fromJmxCompositeData but from a plain map, so the tabular items must
     * still be TabularDataSupport instances and the source counts an Object[][] of string pairs.
     */
    public static ActorMetrics fromMap(Map<String, ?> data) throws OpenDataException {
        BasicActorRef actorRef = new BasicActorRef((String) data.get(JMX_ITEM_NAMES[0]));
        ActorStatus actorStatus = ActorStatus.valueOf((String) data.get(JMX_ITEM_NAMES[1]));
        ActorMetrics result = new ActorMetrics(actorRef, actorStatus);
        result.totalMessagesReceived = (Long) data.get(JMX_ITEM_NAMES[2]);
        result.totalMessagesSent = (Long) data.get(JMX_ITEM_NAMES[3]);
        result.localQueueLength = (Integer) data.get(JMX_ITEM_NAMES[4]);
        result.upTimeCounter.setCount((Long) data.get(JMX_ITEM_NAMES[5]));
        result.processingTimeCounter.setCount((Long) data.get(JMX_ITEM_NAMES[6]));

        Map<String, String> customProperties = new HashMap<>();
        TabularDataSupport foundCustomProperties = (TabularDataSupport) data.get(JMX_ITEM_NAMES[7]);
        if (foundCustomProperties != null) {
            for (Object o : foundCustomProperties.values()) {
                CompositeData cd = (CompositeData) o;
                customProperties.put((String) cd.get("key"), (String) cd.get("value"));
            }
        }
        result.customProperties = customProperties;

        Map<String, String> customMetrics = new HashMap<>();
        TabularDataSupport foundCustomMetrics = (TabularDataSupport) data.get(JMX_ITEM_NAMES[8]);
        if (foundCustomMetrics != null) {
            for (Object o : foundCustomMetrics.values()) {
                CompositeData cd = (CompositeData) o;
                customMetrics.put((String) cd.get("key"), (String) cd.get("value"));
            }
        }
        result.customMetrics = customMetrics;

        Map<ActorRef, Long> messageSourceCounts = new HashMap<>();
        Object[][] foundMessageSourceCounts = (Object[][]) data.get(JMX_ITEM_NAMES[9]);
        if (foundMessageSourceCounts != null) {
            for (Object[] o : foundMessageSourceCounts) {
                ActorRef sourceRef = new BasicActorRef((String) o[0]);
                long sourceCount = Long.parseLong((String) o[1]);
                messageSourceCounts.put(sourceRef, sourceCount);
            }
            result.messageSourceCounts.putAll(messageSourceCounts);
        }
        return result;
    }

    /**
     * Both arguments are required; actorId is cached from the ref for export.
     */
    public ActorMetrics(ActorRef actorRef, ActorStatus actorStatus) {
        this.actorRef = Preconditions.checkNotNull(actorRef, "actorRef");
        this.actorId = actorRef.getId();
        this.actorStatus = Preconditions.checkNotNull(actorStatus, "actorStatus");
    }

    public void setMessageSourceCountingEnablement(boolean enabled) {
        this.messageSourceCountingEnablement = enabled;
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public ActorStatus getActorStatus() {
        return actorStatus;
    }

    public long getTotalMessagesReceived() {
        return totalMessagesReceived;
    }

    public long getTotalMessagesSent() {
        return totalMessagesSent;
    }

    /**
     * Sum of the supplier's last reading and the messages still owed from a migration; for
     * example, local 3 and forwarding 5 gives 8.
     */
    public long getQueueLength() {
        return localQueueLength + forwardingQueueLength;
    }

    public void setQueueLengthSupplier(Supplier<Integer> supplier) {
        queueLengthSupplier = supplier;
    }

    public long getUpTime() {
        return upTimeCounter.getCount();
    }

    public long getProcessingTime() {
        return processingTimeCounter.getCount();
    }

    public boolean isMessageSourceCountingEnabled() {
        return messageSourceCountingEnablement;
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see later updates and can change its
     * contents.
     */
    public Map<ActorRef, Long> getMessageSourceCounts() {
        return messageSourceCounts;
    }

    /**
     * A read-only view over the map held at call time; because setCustomProperty writes that same
     * map, the view reflects later puts.
     */
    public Map<String, String> getCustomProperties() {
        return Collections.unmodifiableMap(customProperties);
    }

    public Map<String, String> getCustomMetrics() {
        return Collections.unmodifiableMap(customMetrics);
    }

    public void setCustomProperty(String key, String val) {
        customProperties.put(key, val);
    }

    public void clearCustomProperty(String key) {
        customProperties.remove(key);
    }

    public void clearCustomProperties() {
        customProperties.clear();
    }

    public void setMetricProvider(MetricProvider metricProvider) {
        this.metricProvider = metricProvider;
    }

    public void clearMetricProvider() {
        metricProvider = null;
    }

    public void onStatusChanged(ActorStatus actorStatus) {
        this.actorStatus = Preconditions.checkNotNull(actorStatus, "actorStatus");
    }

    public void onStartProcessing() {
        processingTimeCounter.resume();
    }

    public void onStopProcessing() {
        processingTimeCounter.pause();
    }

    public void onInboundForwardedMessage() {
        // The count never goes below zero, so forwarded messages that arrive after it reaches zero
        // are ignored.
        if (forwardingQueueLength > 0) { // Not 0 in a migrated actor - initialized to number of forwarded msgs
            forwardingQueueLength--;
        }
    }

    public void onMoveInComplete() {
        // Drops any forwarded messages still counted once the move in has finished.
        forwardingQueueLength = 0;
    }

    public void onInboundMessage(MessageContext messageContext) {
        // The total always counts. Per-source counting also needs enablement and a non-null
        // source; putIfAbsent seeds 1 for a new source, and otherwise the old value plus one is
        // written, for example 4 becomes 5.
        totalMessagesReceived += 1;

        if (messageSourceCountingEnablement) {
            ActorRef sourceRef = (messageContext != null ? messageContext.getSource() : null);
            if (sourceRef != null) {
                Long oldVal = messageSourceCounts.putIfAbsent(sourceRef, 1L);
                if (oldVal != null) {
                    messageSourceCounts.put(sourceRef, oldVal + 1L);
                }
            }
        }
    }

    /**
     * Direct and published sends add to one shared total; neither the destination nor the topic is
     * recorded.
     */
    public void onOutboundDirectMessage(ActorRef destination) {
        totalMessagesSent += 1;
    }

    public void onOutboundPublishedMessage(String topicName) {
        totalMessagesSent += 1;
    }

    public void onStart() {
        upTimeCounter.resume();
    }

    public void onTerminated() {
        upTimeCounter.pause();
    }

    /**
     * The supplier is read one last time before it is dropped, and that reading moves into
     * forwardingQueueLength along with any earlier carry-over. For example, local 3 and forwarding
     * 2 become forwarding 5 and local 0, so getQueueLength stays at 5 across the move.
     */
    public void onMoveOut() {
        migrationCount += 1;
        upTimeCounter.pause();
        if (queueLengthSupplier != null) {
            localQueueLength = queueLengthSupplier.get();
        }
        forwardingQueueLength = localQueueLength + forwardingQueueLength; // carry over from prev migrate-in
        queueLengthSupplier = null;
        localQueueLength = 0;
    }

    public void onMoveIn() {
        upTimeCounter.resume();
    }

    /**
     * An InterruptedException from the provider is rethrown so the caller sees the interruption;
     * any other failure is logged and the previous customMetrics are kept. With no provider,
     * custom metrics reset to empty.
     */
    public void refreshMetrics() throws InterruptedException {
        if (queueLengthSupplier != null) {
            localQueueLength = queueLengthSupplier.get();
        }

        if (metricProvider != null) {
            try {
                customMetrics = metricProvider.getMetrics();
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                LOG.error(e, "Venue error obtaining custom metrics from provider for actor %s", actorRef);
            }
        } else {
            customMetrics = Collections.emptyMap();
        }
    }

    /**
     * The queueLength item carries localQueueLength alone, without the forwarding count.
     */
    public CompositeData toJmxCompositeData() throws OpenDataException {

        TabularData customPropertiesTabular = new TabularDataSupport(customPropertiesTabularType);
        for (Map.Entry<String, String> e : customProperties.entrySet()) {
            Map<String, Object> compositeEntry = new HashMap<>();
            compositeEntry.put("key", e.getKey());
            compositeEntry.put("value", e.getValue());
            customPropertiesTabular.put(new CompositeDataSupport(customPropertiesRowType, compositeEntry));
        }

        TabularData customMetricsTabular = new TabularDataSupport(customMetricsTabularType);
        for (Map.Entry<String, ? extends Object> e : customMetrics.entrySet()) {
            Map<String, Object> compositeEntry = new HashMap<>();
            compositeEntry.put("key", e.getKey());
            compositeEntry.put("value", e.getValue());
            customMetricsTabular.put(new CompositeDataSupport(customMetricsRowType, compositeEntry));
        }

        // Flattens a copy of the source counts, which messages may change meanwhile, into string
        // pairs to match the two-dimensional string ArrayType.
        Map<ActorRef, Long> sourceCounts = new HashMap<>(messageSourceCounts);
        // Rows are sized from the copy, so the index cannot outrun the array even if the live map
        // grows meanwhile.
        String[][] messageSourceCountsArray = new String[sourceCounts.size()][];
        int count = 0;
        for (Map.Entry<ActorRef, Long> entry : sourceCounts.entrySet()) {
            messageSourceCountsArray[count++] = new String[]{entry.getKey().getId(), Long.toString(entry.getValue())};
        }

        // Values follow JMX_ITEM_NAMES order; the two timer reads also fold in elapsed running
        // time.
        return new CompositeDataSupport(JMX_COMPOSITE_TYPE, JMX_ITEM_NAMES,
                new Object[]{actorId, actorStatus.toString(), totalMessagesReceived, totalMessagesSent, localQueueLength,
                        upTimeCounter.getCount(), processingTimeCounter.getCount(), customPropertiesTabular, customMetricsTabular,
                        messageSourceCountsArray});
    }

    /**
     * A stopwatch that accumulates milliseconds while running. It starts paused, and its
     * synchronized methods keep count and lastTimeIncremented consistent with each other.
     */
    private static class TimeCounter implements Serializable {
        private static final long serialVersionUID = -5537226348845538532L;

        private volatile boolean paused = true;
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong lastTimeIncremented = new AtomicLong();

        /**
         * While running, it adds the time since the last mark and moves the mark to now, so
         * repeated reads never double count. For example, resumed at 1000 and read at 1500 adds
         * 500; a read at 1700 then adds 200.
         */
        synchronized long getCount() {
            if (!paused) {
                count.addAndGet(System.currentTimeMillis() - lastTimeIncremented.getAndSet(System.currentTimeMillis()));
            }
            return count.get();
        }

        /**
         * Replaces the total without touching the paused flag or the mark, so a running counter
         * keeps accumulating from its last mark.
         */
        synchronized void setCount(Long val) {
            count.set(val);
        }

        synchronized void pause() {
            // Folds in the time since the mark, then stops; calling it when already paused changes
            // nothing.
            if (!paused) {
                count.addAndGet(System.currentTimeMillis() - lastTimeIncremented.getAndSet(System.currentTimeMillis()));
                paused = true;
            }
        }

        synchronized void resume() {
            // The mark is set only on the change from paused to running, so a second resume cannot
            // discard time that has already elapsed.
            if (paused) {
                lastTimeIncremented.set(System.currentTimeMillis());
                paused = false;
            }
        }
    }
}
