/*
 * Exposes actor hosting through JMX. createActor and moveIn validate the spec, open a HostedActor
 * with stopped JMS connections to every broker, start or resume its sequencer, and then start
 * delivery. moveOut stops delivery, suspends the actor and closes it while keeping its durable
 * subscriptions, returning a Handover that moveIn on another venue takes. terminateActor and
 * shutdown stop delivery, terminate the sequencer and end the subscriptions. setBrokerType must
 * come before addBroker, and at least one addBroker must come before any actor is opened. A single
 * scheduler thread sends periodic metrics notifications and runs actor self-termination. The
 * actors map is shared by MBean calls, JMS listener threads and that thread.
 */
package monterey.venue;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.StandardEmitterMBean;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MetricProvider;
import monterey.actor.MetricSupport;
import monterey.actor.impl.ActorSequencer;
import monterey.actor.impl.ActorWrapper;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * Hosts actors. Each actor has its own JMS connection to each broker, whose client id is the
 * actor's id, and consumes its topic (and the topics it subscribes to) through durable
 * subscriptions on every broker, so a message sent through any of them reaches it; it sends
 * through the primary broker. When the actor moves out they are closed, so messages queue at the
 * brokers until the new venue reopens them. The venue is driven through its MBean,
 * {@link VenueControllerMBean}.
 */
public class Venue extends StandardEmitterMBean implements VenueControllerMBean {

    private static final Logger LOG = new LoggerFactory().getLogger(Venue.class);

    /** the actor strategy that instantiates the class named by the spec's type */
    public static final String POJO_STRATEGY = "pojo";

    /**
     * Name of the durable subscription on the actor's own topic. Each broker connection's client
     * id is the actor id, so a new venue reopening this name on the same broker receives the
     * messages queued while the actor moved.
     */
    private static final String OWN_SUBSCRIPTION = "actor";

    /**
     * Maps each broker type to the JmsAdmin class that setBrokerType loads by reflection; both
     * qpid keys select the same class.
     */
    private static final Map<String, String> JMS_ADMIN_CLASSES = ImmutableMap.of(
            "activemq", "monterey.venue.jms.activemq.ActiveMqAdmin",
            "qpid", "monterey.venue.jms.qpid.QpidAdmin",
            "qpid+plugin", "monterey.venue.jms.qpid.QpidAdmin");

    /** what moves with an actor from one venue to the next */
    private static class Handover implements Serializable {
        private static final long serialVersionUID = -6375416286418227014L;
        /**
         * state is what sequencer.suspend returned and is passed to sequencer.resume in moveIn.
         * topics is a copy of the actor's subscriptions, so the new venue resubscribes to the same
         * names.
         */
        final Object state;
        final ActorMetrics metrics;
        final List<String> topics;

        Handover(Object state, ActorMetrics metrics, List<String> topics) {
            this.state = state;
            this.metrics = metrics;
            this.topics = topics;
        }
    }

    private final VenueId venueId;
    /**
     * Keyed by actor id. An actor is put here only at the end of a successful open and removed by
     * close.
     */
    private final Map<String, HostedActor> actors = new ConcurrentHashMap<String, HostedActor>();
    private final VenueMetrics venueMetrics = new VenueMetrics();
    /**
     * Sequence numbers for all notifications of both types, starting at 1.
     */
    private final AtomicLong notificationSequence = new AtomicLong();
    /**
     * One thread, so metrics notifications and actor self-terminations never run at the same time.
     * shutdown() stops it.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Null until setBrokerType; volatile so the getters can read it without the venue's monitor.
     */
    private volatile JmsAdmin jmsAdmin;
    private volatile boolean messageSourceCounting;
    /**
     * This field and metricsNotifier are only touched under the venue's monitor.
     */
    private int metricsNotificationPeriod;
    private ScheduledFuture<?> metricsNotifier;

    public Venue(VenueId venueId) throws NotCompliantMBeanException {
        super(VenueControllerMBean.class, new NotificationBroadcasterSupport());
        this.venueId = Preconditions.checkNotNull(venueId, "venueId");
        // Notifications start at construction, every 1000 ms.
        setMetricsNotificationPeriod(1000);
    }

    @Override
    public String getVenueId() {
        return venueId.getId();
    }

    @Override
    public List<String> getBrokerUrls() {
        List<String> result = new ArrayList<String>();
        // Before a broker type is set, the list is empty and the primary URL below is null.
        if (jmsAdmin != null) {
            for (BrokerId brokerId : jmsAdmin.getBrokers()) {
                result.add(brokerId.getUrl());
            }
        }
        return result;
    }

    @Override
    public String getPrimaryBrokerUrl() {
        BrokerId primary = (jmsAdmin != null) ? jmsAdmin.getPrimaryBroker() : null;
        return (primary != null) ? primary.getUrl() : null;
    }

    @Override
    public synchronized int getMetricsNotificationPeriod() {
        return metricsNotificationPeriod;
    }

    @Override
    public synchronized void setMetricsNotificationPeriod(int periodMillis) {
        Preconditions.checkArgument(periodMillis > 0, "period must be positive: %s", periodMillis);
        // cancel(false) lets a notification already running finish. The new schedule waits one
        // full period first; for example, setting 500 sends the next notification 500 ms later and
        // then every 500 ms.
        if (metricsNotifier != null) metricsNotifier.cancel(false);
        metricsNotificationPeriod = periodMillis;
        metricsNotifier = executor.scheduleAtFixedRate(new Runnable() {
            @Override public void run() {
                notifyMetrics();
            }
        }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean getActorMetricsMessageSourceCountingEnablement() {
        return messageSourceCounting;
    }

    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        // Existing actors are updated here; actors created later read the flag in the HostedActor
        // constructor.
        messageSourceCounting = enabled;
        for (HostedActor actor : actors.values()) {
            actor.metrics.setMessageSourceCountingEnablement(enabled);
        }
    }

    @Override
    public void setBrokerType(String brokerType, Map<String, String> properties) {
        // An unknown type fails with IllegalArgumentException. The chosen class needs a public
        // constructor that takes a Map. Any reflection failure is rethrown unchecked. Replacing
        // the admin does not touch connections already opened by actors.
        String className = JMS_ADMIN_CLASSES.get(brokerType);
        Preconditions.checkArgument(className != null, "Unknown broker type %s in venue %s", brokerType, venueId);
        try {
            jmsAdmin = (JmsAdmin) Class.forName(className).getConstructor(Map.class).newInstance(properties);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public synchronized void addBroker(String brokerUrl) {
        Preconditions.checkState(jmsAdmin != null, "No broker type set in venue %s", venueId);
        BrokerId brokerId = new BrokerId(brokerUrl);
        // A broker the admin already knows is ignored, so repeated announcements are harmless.
        if (jmsAdmin.getBrokers().contains(brokerId)) return;
        jmsAdmin.addBroker(brokerId);
        // The admin starts with the first broker. HostedActor.open requires a started admin, so no
        // actor can be created before one addBroker.
        if (!jmsAdmin.isStarted()) jmsAdmin.start(venueId);
        for (HostedActor actor : actors.values()) {
            try {
                actor.link(brokerId);
            } catch (JMSException e) {
                // The failure is logged only, and the actor keeps its links to the other brokers.
                LOG.warn(e, "Failed to connect actor %s in venue %s to broker %s", actor.ref, venueId, brokerId);
            }
        }
    }

    @Override
    public void createActor(String strategy, ActorSpec spec) {
        // newActor checks the strategy, id, uniqueness and class before anything is opened. open
        // registers the actor with stopped connections, the sequencer starts, and connect starts
        // delivery, so no message reaches the actor before it has started.
        HostedActor actor = new HostedActor(spec, newActor(strategy, spec), new ActorMetrics(new BasicActorRef(spec.getId()), ActorStatus.INITIALIZING));
        actor.open(Collections.<String>emptyList());
        try {
            actor.sequencer.start(actor.context, null);
        } catch (RuntimeException e) {
            // A failed start ends the new actor's durable subscriptions and removes it from the
            // venue before the error propagates.
            actor.close(true);
            throw e;
        }
        // If delivery cannot start, connect terminates the actor itself and throws.
        actor.connect();
    }

    @Override
    public Serializable moveOut(String actorId) {
        // An unknown id fails with IllegalArgumentException.
        HostedActor actor = getActor(actorId);
        try {
            // Order matters. Delivery stops first, so no message arrives after the state is
            // captured. close(false) then keeps the durable subscriptions, so messages sent during
            // the move wait at the brokers.
            actor.stop();
            Object state = actor.sequencer.suspend();
            actor.close(false);
            return new Handover(state, actor.metrics, new ArrayList<String>(actor.topics));
        } catch (JMSException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void moveIn(String strategy, ActorSpec spec, Serializable state) {
        // The state must be a Handover from moveOut; anything else throws ClassCastException.
        Handover handover = (Handover) state;
        HostedActor actor = new HostedActor(spec, newActor(strategy, spec), handover.metrics);
        // Reopening the same subscription names on the same brokers picks up the messages queued
        // during the move.
        actor.open(handover.topics);
        try {
            actor.sequencer.resume(actor.context, handover.state);
        } catch (RuntimeException e) {
            // A failed resume closes without unsubscribing, so the queued messages stay at the
            // brokers.
            actor.close(false);
            throw e;
        }
        // Delivery starts only after the metrics record the completed move-in.
        actor.metrics.onMoveInComplete();
        actor.connect();
    }

    @Override
    public void terminateActor(String actorId) {
        HostedActor actor = actors.get(actorId);
        // Unlike moveOut, an unknown id is ignored here.
        if (actor != null) actor.terminate(false);
    }

    @Override
    public void shutdown() {
        // terminate removes each actor from the map while it is being iterated, which
        // ConcurrentHashMap's iterators allow.
        for (HostedActor actor : actors.values()) {
            actor.terminate(true);
        }
        // shutdownNow stops the metrics notifications and drops any queued self-terminations.
        executor.shutdownNow();
        if (jmsAdmin != null) jmsAdmin.close();
    }

    private HostedActor getActor(String actorId) {
        HostedActor result = actors.get(actorId);
        Preconditions.checkArgument(result != null, "No actor %s in venue %s", actorId, venueId);
        return result;
    }

    private Actor newActor(String strategy, ActorSpec spec) {
        Preconditions.checkArgument(POJO_STRATEGY.equals(strategy), "Unknown actor strategy %s for %s", strategy, spec);
        Preconditions.checkArgument(spec.hasId(), "Actor spec has no id: %s", spec);
        // An id already hosted here is rejected.
        Preconditions.checkArgument(!actors.containsKey(spec.getId()), "Actor %s already in venue %s", spec.getId(), venueId);
        Class<?> type;
        try {
            // Class.forName resolves the type with the class loader that loaded Venue.
            type = Class.forName(spec.getType());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Actor type " + spec.getType() + " not found", e);
        }
        Preconditions.checkArgument(Actor.class.isAssignableFrom(type), "Type %s is not an actor class", spec.getType());
        try {
            // The actor class needs an accessible no-argument constructor.
            return (Actor) type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot instantiate actor type " + spec.getType() + ": " + e, e);
        }
    }

    private void notify(String type, Object userData) {
        Notification notification = new Notification(type, this, notificationSequence.incrementAndGet(), System.currentTimeMillis());
        notification.setUserData(userData);
        sendNotification(notification);
    }

    private void notifyMetrics() {
        try {
            // Each run refreshes every actor's metrics, sums their queue lengths into the venue
            // metrics, and sends the venue metrics and then the table of actor metrics. For
            // example, two actors with 3 and 4 queued messages give a venue queue length of 7.
            TabularData table = new TabularDataSupport(ActorMetrics.JMX_TABULAR_TYPE);
            long queueLength = 0;
            for (HostedActor actor : actors.values()) {
                actor.metrics.refreshMetrics();
                queueLength += actor.metrics.getQueueLength();
                table.put(actor.metrics.toJmxCompositeData());
            }
            venueMetrics.setQueueLength(queueLength);
            notify(VENUE_METRICS, venueMetrics.toJmxCompositeData());
            notify(ACTOR_METRICS, table);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and this run's notifications are not sent.
            Thread.currentThread().interrupt();
        } catch (OpenDataException e) {
            // Catching this keeps the periodic task alive, because a scheduleAtFixedRate task
            // whose run throws is not run again.
            LOG.warn(e, "Failed to notify metrics of venue %s", venueId);
        }
    }

    /**
     * An actor in this venue, with its JMS connections, one to each broker, and the session through
     * which it sends; it processes its messages one at a time.
     */
    private class HostedActor implements JmsMessageListener {
        final ActorSpec spec;
        final ActorRef ref;
        final ActorMetrics metrics;
        final ActorSequencer sequencer;
        /**
         * The context handed to the sequencer on start or resume, through which the actor acts.
         */
        final ActorContext context = new Context();
        /**
         * The topic names the actor subscribes to, kept so that a later-linked broker or a
         * Handover can resubscribe. Copy-on-write iteration works on a snapshot.
         */
        final Set<String> topics = new CopyOnWriteArraySet<String>();
        /**
         * One link per broker, keyed by broker id.
         */
        final Map<BrokerId, Link> links = new ConcurrentHashMap<BrokerId, Link>();
        /**
         * Set by connect. Links added after it start delivering at once.
         */
        volatile boolean connected;
        /**
         * session and producer belong to the primary broker's connection and are used for every
         * send.
         */
        Session session;
        MessageProducer producer;

        HostedActor(ActorSpec spec, Actor actor, ActorMetrics metrics) {
            this.spec = spec;
            this.ref = new BasicActorRef(spec.getId());
            this.metrics = metrics;
            // Applies the venue's current source-counting setting, including to metrics carried in
            // from a Handover.
            metrics.setMessageSourceCountingEnablement(messageSourceCounting);
            this.sequencer = new ActorSequencer(new ActorWrapper(actor, ref), metrics, venueMetrics);
        }

        /** opens the (stopped) connections and the actor's subscriptions, and adds it to the venue */
        void open(List<String> topicNames) {
            // Requires setBrokerType and at least one addBroker first.
            Preconditions.checkState(jmsAdmin != null && jmsAdmin.isStarted(), "Venue %s has no broker", venueId);
            try {
                synchronized (Venue.this) {
                    // Topics are recorded before linking, so each Link.open subscribes them.
                    topics.addAll(topicNames);
                    for (BrokerId brokerId : jmsAdmin.getBrokers()) {
                        link(brokerId);
                    }
                    session = links.get(jmsAdmin.getPrimaryBroker()).connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    // A producer with no fixed destination, so each send names its own topic.
                    producer = session.createProducer(null);
                    // The actor is added last, so the venue only sees fully opened actors.
                    actors.put(ref.getId(), this);
                }
            } catch (Exception e) {
                // close(true) closes any links already opened. Because the actor was never put in
                // the map, it does not decrement the actor count, matching the onActorAdded that
                // was skipped.
                close(true);
                throw Throwables.propagate(e);
            }
            venueMetrics.onActorAdded();
        }

        /** connects the actor to the broker: its own topic and its topics are subscribed there too */
        void link(BrokerId brokerId) throws JMSException {
            // The connection is registered before it is opened, so close reaches it even if open
            // fails.
            Link link = new Link(jmsAdmin.newConnection(brokerId, ref.getId()));
            links.put(brokerId, link);
            link.open();
            // New connections start stopped. They start here only once the actor has connected;
            // before that, connect starts them.
            if (connected) link.connection.start();
        }

        /** starts delivery; if that fails, the actor is terminated */
        void connect() {
            // Set before starting, so a broker linked concurrently also starts delivering.
            connected = true;
            try {
                for (Link link : links.values()) {
                    link.connection.start();
                }
            } catch (Exception e) {
                // A failed start terminates the actor forcibly and ends its subscriptions.
                terminate(true);
                throw Throwables.propagate(e);
            }
        }

        /** stops delivery, once the messages being processed are done */
        void stop() throws JMSException {
            for (Link link : links.values()) {
                link.connection.stop();
            }
        }

        void subscribe(String topicName) throws JMSException {
            // The topic is recorded first, so brokers linked later subscribe it too.
            // Link.subscribe skips a topic it already has.
            topics.add(topicName);
            for (Link link : links.values()) {
                link.subscribe(topicName);
            }
        }

        void unsubscribe(String topicName) throws JMSException {
            topics.remove(topicName);
            for (Link link : links.values()) {
                link.unsubscribe(topicName);
            }
        }

        String subscriptionName(String topicName) {
            // For example, topic "news" gives the durable subscription name "topic:news", which
            // cannot clash with the own-topic name "actor".
            return "topic:" + topicName;
        }

        /** messages arrive through each broker's session; they are processed one at a time */
        @Override
        public synchronized void onMessage(Message message) {
            // A failing message is logged and not rethrown. Under auto-acknowledge the listener
            // then returns normally, so the message counts as consumed.
            try {
                final ActorRef source = JmsAdmin.getSource(message);
                sequencer.onMessage(JmsAdmin.getPayload(message), new MessageContext() {
                    @Override public ActorRef getSource() {
                        return source;
                    }
                });
            } catch (Exception e) {
                LOG.warn(e, "Actor %s in venue %s failed to process message", ref, venueId);
            }
        }

        /** terminates the actor, ending its subscriptions, and removes it from the venue */
        void terminate(boolean force) {
            try {
                // Stopping first means no new message arrives while the sequencer terminates. A
                // failure to stop is logged and termination goes on.
                stop();
            } catch (JMSException e) {
                LOG.warn(e, "Failed to stop delivery to actor %s in venue %s", ref, venueId);
            }
            try {
                // A sequencer that has already terminated is not terminated again.
                if (sequencer.getStatus() != ActorStatus.TERMINATED) sequencer.terminate(force);
            } finally {
                // Subscriptions are ended and connections closed even if the sequencer's terminate
                // throws.
                close(true);
            }
        }

        /** closes the connections, ending the durable subscriptions too if unsubscribe is set */
        void close(boolean unsubscribe) {
            // Removes the entry only if it maps to this instance, so the actor count is
            // decremented once, however often close runs.
            if (actors.remove(ref.getId(), this)) venueMetrics.onActorRemoved();
            for (Link link : links.values()) {
                link.close(unsubscribe);
            }
        }

        void send(Topic destination, Object payload) throws JMSException {
            // Every send uses the primary broker's session and producer, and counts as one venue
            // outbound message.
            producer.send(destination, jmsAdmin.newMessage(session, payload, ref));
            venueMetrics.onOutboundMessage();
        }

        /** the actor's connection to one broker, with its subscriptions there */
        private class Link {
            final Connection connection;
            final Map<String, MessageConsumer> topicConsumers = new ConcurrentHashMap<String, MessageConsumer>();
            Session session;
            MessageConsumer consumer;

            Link(Connection connection) {
                this.connection = connection;
            }

            void open() throws JMSException {
                session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                // The actor's own topic is subscribed under the fixed OWN_SUBSCRIPTION name, and
                // then each recorded topic is subscribed.
                Topic topic = session.createTopic(jmsAdmin.getNaming().toJmsConsumerTopicName(ref));
                consumer = session.createDurableSubscriber(topic, OWN_SUBSCRIPTION);
                consumer.setMessageListener(HostedActor.this);
                for (String topicName : topics) {
                    subscribe(topicName);
                }
            }

            void subscribe(String topicName) throws JMSException {
                // A topic already subscribed on this broker is skipped.
                if (topicConsumers.containsKey(topicName)) return;
                Topic topic = session.createTopic(jmsAdmin.getNaming().toJmsConsumerTopicName(topicName, ref.getId()));
                MessageConsumer topicConsumer = session.createDurableSubscriber(topic, subscriptionName(topicName));
                topicConsumer.setMessageListener(HostedActor.this);
                topicConsumers.put(topicName, topicConsumer);
            }

            void unsubscribe(String topicName) throws JMSException {
                // Removed first. An unknown topic does nothing.
                MessageConsumer topicConsumer = topicConsumers.remove(topicName);
                if (topicConsumer != null) {
                    // The consumer is closed before unsubscribing, because JMS does not allow
                    // removing a durable subscription that still has an active consumer.
                    topicConsumer.close();
                    session.unsubscribe(subscriptionName(topicName));
                }
            }

            void close(boolean unsubscribe) {
                try {
                    // Without unsubscribe only the connection is closed, so the durable
                    // subscriptions stay on the broker. session is null if open failed before
                    // creating it.
                    if (unsubscribe && session != null) {
                        if (consumer != null) consumer.close();
                        // The keys are copied because unsubscribe removes them from the map.
                        for (String topicName : new ArrayList<String>(topicConsumers.keySet())) {
                            unsubscribe(topicName);
                        }
                        session.unsubscribe(OWN_SUBSCRIPTION);
                    }
                } catch (JMSException e) {
                    LOG.warn(e, "Failed to end subscriptions of actor %s in venue %s", ref, venueId);
                } finally {
                    try {
                        // The connection is closed even if ending the subscriptions failed.
                        connection.close();
                    } catch (JMSException e) {
                        LOG.warn(e, "Failed to close connection of actor %s in venue %s", ref, venueId);
                    }
                }
            }
        }

        /**
         * The actor's view of the venue; it also serves as its MetricSupport.
         */
        private class Context implements ActorContext, MetricSupport {
            @Override
            public Map<String, ? extends Serializable> getConfigurationParams() {
                Map<String, ? extends Serializable> config = spec.getConfiguration();
                // A null configuration becomes an empty map; otherwise the actor gets a read-only
                // view.
                return (config != null) ? Collections.unmodifiableMap(config) : Collections.<String, Serializable>emptyMap();
            }

            @Override
            public ActorRef getSelf() {
                return ref;
            }

            @Override
            public void sendTo(ActorRef recipient, Object message) {
                try {
                    // Sends go through the shared session to the recipient's topic. The metrics
                    // are updated only after a successful send, and JMS errors are rethrown
                    // unchecked.
                    send(session.createTopic(jmsAdmin.getNaming().toJmsTopicName(recipient)), message);
                    metrics.onOutboundDirectMessage(recipient);
                } catch (JMSException e) {
                    throw Throwables.propagate(e);
                }
            }

            @Override
            public void publish(String topic, Object message) {
                try {
                    send(session.createTopic(jmsAdmin.getNaming().toJmsTopicName(topic)), message);
                    metrics.onOutboundPublishedMessage(topic);
                } catch (JMSException e) {
                    throw Throwables.propagate(e);
                }
            }

            @Override
            public void subscribe(String topic) {
                try {
                    HostedActor.this.subscribe(topic);
                } catch (JMSException e) {
                    throw Throwables.propagate(e);
                }
            }

            @Override
            public void unsubscribe(String topic) {
                try {
                    HostedActor.this.unsubscribe(topic);
                } catch (JMSException e) {
                    throw Throwables.propagate(e);
                }
            }

            @Override
            public ActorRef lookupActor(String name) {
                // Builds a reference from the name without checking that such an actor exists.
                return new BasicActorRef(name);
            }

            @Override
            public ActorRef newActor(ActorSpec definition) {
                // A spec without an id gets 8 random characters, written into the caller's spec.
                // The control plane is asked by notification to create the actor, and the
                // reference is returned without waiting for it.
                if (!definition.hasId()) definition.id(IdGenerator.makeRandomId(8));
                Venue.this.notify(REQUEST_NEW_ACTOR, definition);
                return new BasicActorRef(definition.getId());
            }

            @Override
            public MetricSupport getMetricSupport() {
                return this;
            }

            /** terminates once the current message is processed, then tells the control plane */
            @Override
            public void terminate() {
                // Running on the venue's thread, not the message thread, lets stop() wait for the
                // current onMessage to return instead of the listener waiting on itself.
                executor.execute(new Runnable() {
                    @Override public void run() {
                        HostedActor.this.terminate(false);
                        // The control plane is notified only after the actor is terminated and
                        // removed.
                        Venue.this.notify(ACTOR_TERMINATED, ref.getId());
                    }
                });
            }

            @Override
            public void setProperty(String name, String value) {
                // These property and metric-provider calls only forward to the actor's metrics.
                metrics.setCustomProperty(name, value);
            }

            @Override
            public void clearProperty(String name) {
                metrics.clearCustomProperty(name);
            }

            @Override
            public void clearAllProperties() {
                metrics.clearCustomProperties();
            }

            @Override
            public void setMetricProvider(MetricProvider metricProvider) {
                metrics.setMetricProvider(metricProvider);
            }

            @Override
            public void clearMetricProvider() {
                metrics.clearMetricProvider();
            }
        }
    }
}
