/*
 * Runs a Monterey venue inside a Karaf OSGi container and drives it entirely over JMX. preStart
 * creates the actors group and computes the venue MBean name. postDriverStart connects JMX,
 * deploys bundles, installs the broker feature, rewrites the venue service properties, waits for
 * the venue MBean and pushes metrics settings to it. connectSensors relies on that MBean name and
 * a connected jmxHelper; it builds the lock manager, enrichers, notification listeners and a
 * polling JMX feed. postStart then joins the enclosing network, and preStop leaves it before JMX
 * is disconnected.
 */
package monterey.brooklyn;

import brooklyn.enricher.RollingTimeWindowMeanEnricher;
import brooklyn.enricher.TimeWeightedDeltaEnricher;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.java.JavaAppUtils;
import brooklyn.entity.messaging.activemq.ActiveMQBroker;
import brooklyn.entity.messaging.qpid.QpidBroker;
import brooklyn.entity.osgi.karaf.KarafContainerImpl;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.event.AttributeSensor;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.event.adapter.JmxHelper;
import brooklyn.event.adapter.JmxPostProcessors;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.feed.PollConfig;
import brooklyn.event.feed.jmx.JmxAttributePollConfig;
import brooklyn.event.feed.jmx.JmxFeed;
import brooklyn.event.feed.jmx.JmxNotificationSubscriptionConfig;
import brooklyn.policy.loadbalancing.BalanceableContainer;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.MutableMap;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.internal.Repeater;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorSpec;
import monterey.brooklyn.qpid.QpidMontereyBroker;
import monterey.control.VenueManager;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;
import monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener;
import monterey.venue.management.metrics.VenueMetrics;

import org.osgi.jmx.JmxConstants;

public class KarafVenueImpl extends KarafContainerImpl implements KarafVenue {
    public static final String VENUE_SERVICE_CFG = "etc/monterey.venue.service.cfg";
    
    /**
     * MBean names used below: the framework MBean is awaited before bundles are installed, and the
     * Config Admin MBean reads and rewrites the venue service properties.
     */
    public static final String OSGI_FRAMEWORK = "osgi.core:type=framework,version=1.5";
    public static final String OSGI_COMPENDIUM = "osgi.compendium:service=cm,version=1.3";
            
    /**
     * Maps the configured broker class to the suffix of the Karaf feature to install; lookup is by
     * exact class, so subclasses are not matched, and both Qpid classes share the "qpid" feature.
     */
    private static final Map<Class, String> brokerClassFeatureNameMap = Maps.newLinkedHashMap();
    static {
        brokerClassFeatureNameMap.put(ActiveMQBroker.class, "activemq");
        brokerClassFeatureNameMap.put(QpidBroker.class, "qpid");
        brokerClassFeatureNameMap.put(QpidMontereyBroker.class, "qpid");
    }
    
    // Transient state, for keep track of connected stuff
    private transient ObjectName venueObjectName;
    /**
     * Created in connectSensors and stopped in disconnectSensors; it stays null until then, which
     * disconnectSensors checks.
     */
    private transient JmxFeed jmxFeed;
    /**
     * Built in connectSensors, so it is null until sensors are connected; the feed's error handler
     * relies on it being set.
     */
    private transient VenueManager venueLockManager;

    public KarafVenueImpl() {
        this(Maps.newLinkedHashMap(), null);
    }

    public KarafVenueImpl(Map properties) {
        this(properties, null);
    }

    public KarafVenueImpl(Entity parent) {
        this(Maps.newLinkedHashMap(), parent);
    }

    /**
     * Every other constructor delegates here, defaulting properties to an empty map and/or parent
     * to null.
     */
    public KarafVenueImpl(Map properties, Entity parent) {
        super(properties, parent);
    }

    @Override
    public String getVenueId() {
        return getConfig(VENUE_ID);
    }

    /**
     * Wraps the configured string id in a new VenueId on every call.
     */
    public VenueId getVenueIdStronglyTyped() {
        return new VenueId(getVenueId());
    }

    public String getBrokerType() {
        return getAttribute(BROKER_TYPE);
    }

    @Override
    public DynamicGroup getActorsGroup() {
        return getAttribute(ACTORS_GROUP);
    }

    @Override
    public VenueManager getVenueLockManager() {
        return venueLockManager;
    }

    /**
     * Writes the period to the venue MBean first and then mirrors it in the sensor; needs
     * venueObjectName set and jmxHelper connected, so it is only usable after postDriverStart has
     * waited for the MBean.
     */
    @Override
    public void setMetricsNotificationPeriod(int periodMillis) {
        jmxHelper.setAttribute(venueObjectName, "MetricsNotificationPeriod", periodMillis);
        setAttribute(METRICS_NOTIFICATION_PERIOD, periodMillis);
    }

    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        jmxHelper.setAttribute(venueObjectName, "ActorMetricsMessageSourceCountingEnablement", enabled);
        setAttribute(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, enabled);
    }
    
    /**
     * The SSH driver in this document implements this interface.
     */
    @Override
    public Class getDriverInterface() {
        return KarafVenueDriver.class;
    }

    /**
     * Transient fields are lost on rebind, so the MBean name and a fresh JmxHelper are rebuilt
     * before super's hooks run and use them.
     */
    @Override
    protected void callRebindHooks() {
        venueObjectName = Venues.getVenueMBeanName(getVenueId());
        jmxHelper = new JmxHelper(this);
        jmxHelper.connect(0);
        super.callRebindHooks();
    }

    /**
     * Runs before the driver starts the container, so nothing here touches JMX.
     */
    @Override
    public void preStart() {
        super.preStart();
        
        setAttribute(Attributes.JMX_CONTEXT, "jmxrmi");
        setAttribute(PLANNED_TERMINATING, false);
        setAttribute(TERMINATED, false);
        
        // The group selects actors whose venue id matches this venue, is parented to this venue's
        // parent rather than to the venue, and must be managed explicitly.
        DynamicGroup actors = getEntityManager().createEntity(EntitySpecs.spec(DynamicGroup.class)
                .displayName("Actors at "+getVenueId())
                .configure(DynamicGroup.ENTITY_FILTER, EntityPredicates.actorInVenue(getVenueId()))
                .parent(getParent()));
        setAttribute(ACTORS_GROUP, actors);
        Entities.manage(actors);

        // Computed here so that postDriverStart can wait for this MBean and connectSensors can
        // proxy it.
        venueObjectName = Venues.getVenueMBeanName(getVenueId());
    }

    @Override
    public void postDriverStart() {
        // Order matters: JMX must be connected before bundles or features are installed, and the
        // venue MBean only needs to exist once the broker feature and service properties are in
        // place.
        super.postDriverStart();

        // Published before connecting, so the URL sensor is available even if the connection then
        // times out.
        setAttribute(JMX_SERVICE_URL, JmxHelper.toConnectorUrl(this));
        long timeout = getConfig(JMX_TIMEOUT);
        
        jmxHelper.connect(timeout);
        
        // Install the bundles
        List<String> bundles = getConfig(MontereyNetwork.BUNDLES);
        // A null bundle list skips deployment; a bundle whose URI cannot be parsed is logged and
        // skipped while the rest are still installed.
        if (bundles != null) {
            jmxHelper.assertMBeanExistsEventually(JmxHelper.createObjectName(OSGI_FRAMEWORK), timeout);
            for (String bundle : bundles) {
                try {
                    deployBundle(bundle);
                } catch (URISyntaxException urise) {
                    LOG.warn("Could not parse bundle URI {} - {}", bundle, urise);
                }
            }
        }
        emit(Attributes.LOCATION_CHANGED, null);

        // Install the right broker
        String brokerType = brokerClassFeatureNameMap.get(getConfig(MontereyNetwork.BROKER_TYPE));
        // For example QpidBroker.class maps to "qpid", so the feature "venue-qpid" is installed
        // and "qpid" is also written as monterey.broker-type.
        setAttribute(BROKER_TYPE, brokerType);
        installFeature(String.format("venue-%s", brokerType));

        // Set up monterey-services to have the right information:
        //     * venue-id
        //     * broker-type
        //     * broker-config (turning it into properties)
        updateMontereyVenueServiceProperties();
        
        // The next two calls write attributes on this MBean, so they must wait until it is
        // registered.
        jmxHelper.assertMBeanExistsEventually(venueObjectName, timeout);
        
        setMetricsNotificationPeriod(getConfig(KarafVenue.METRICS_NOTIFICATION_PERIOD));
        
        setActorMetricsMessageSourceCountingEnablement(getConfig(KarafVenue.ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT));
    }

    /**
     * Wires the venue's JMX side to Brooklyn sensors; every step needs jmxHelper connected and
     * venueObjectName set.
     */
    @Override
    protected void connectSensors() {
        super.connectSensors();
        
        // SERVICE_UP is instead driven by the JMX feed below and by postStart
        sensorRegistry.removeSensor(SERVICE_UP);

        VenueControllerMBean venueControllerMBean = jmxHelper.getProxyObject(venueObjectName, VenueControllerMBean.class);
        VenueInboundControlToJmx venueInboundControl = new VenueInboundControlToJmx(getVenueIdStronglyTyped(), venueControllerMBean);
        // The lock manager sends control calls to the venue through the MBean proxy; it also
        // supplies the outbound listener registered below.
        venueLockManager = new VenueLockManagerImpl(this, getVenueIdStronglyTyped(), venueInboundControl);

        // Update the actors group
        getActorsGroup().addSubscription(null, Actor.VENUE_ID);
        // Group membership changes are re-emitted as BalanceableContainer item events, so
        // load-balancing consumers see actors arriving and leaving this venue.
        subscribe(getActorsGroup(), DynamicGroup.MEMBER_ADDED, new SensorEventListener<Entity>() {
            @Override
            public void onEvent(SensorEvent<Entity> event) {
                emit(BalanceableContainer.ITEM_ADDED, event.getValue());
            }});
        subscribe(getActorsGroup(), DynamicGroup.MEMBER_REMOVED, new SensorEventListener<Entity>() {
            @Override
            public void onEvent(SensorEvent<Entity> event) {
                emit(BalanceableContainer.ITEM_REMOVED, event.getValue());
            }});
        
        
        // Message totals from the metrics notifications become per-second rates, which the
        // rolling-mean enrichers then smooth over MESSAGING_PER_SECOND_PERIOD.
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(
                this, TOTAL_MESSAGES_RECEIVED, MESSAGES_RECEIVED_PER_SECOND));
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(
                this, TOTAL_MESSAGES_SENT, MESSAGES_SENT_PER_SECOND));
        addEnricher(new RollingTimeWindowMeanEnricher<>(
                this, MESSAGES_RECEIVED_PER_SECOND, AVG_MESSAGES_RECEIVED_PER_SECOND, MESSAGING_PER_SECOND_PERIOD));
        addEnricher(new RollingTimeWindowMeanEnricher<>(
                this, MESSAGES_SENT_PER_SECOND, AVG_MESSAGES_SENT_PER_SECOND, MESSAGING_PER_SECOND_PERIOD));

        // Only "monterey.event.requestNewActor" notifications are handled here; their user data
        // must be an ActorSpec, which is re-emitted as REQUEST_ACTOR.
        jmxHelper.addNotificationListener(venueObjectName, new NotificationListener() {
            @Override
            public void handleNotification(Notification notif, Object callback) {
                if (notif.getType().equals("monterey.event.requestNewActor")) {
                    emit(REQUEST_ACTOR, (ActorSpec) notif.getUserData());
                }
            }});

        // All venue notifications are also passed to the lock manager's outbound listener.
        jmxHelper.addNotificationListener(venueObjectName, new VenueNotificationListenerToVenueOutboundListener(venueLockManager.getVenueOutboundListener())); 
        

        // Notification handlers below set the real sensors themselves and return PollConfig.UNSET,
        // so this placeholder sensor is never actually set.
        AttributeSensor<Object> IGNORED_ATTRIBUTE = new BasicAttributeSensor<Object>(Object.class, "monterey.venue.ignored", "ignored (dummy) attribute");
        
        // Every 500 ms the feed reads VenueId; any successful read sets SERVICE_UP to true, and a
        // failed read sets it to false.
        jmxFeed = JmxFeed.builder()
                .entity(this)
                .period(500, TimeUnit.MILLISECONDS)
                .pollAttribute(new JmxAttributePollConfig<Boolean>(SERVICE_UP)
                        .objectName(venueObjectName)
                        .attributeName("VenueId")
                        .onSuccess(Functions.constant(true))
                        .onError(new Function<Exception, Boolean>() {
                                // Only the first failure is logged and recorded on the lock
                                // manager; once it reports isFailed, later errors just return
                                // false.
                                @Override public Boolean apply(@Nullable Exception exception) {
                                    // Log only if we haven't realised that we've failed already
                                    if (!venueLockManager.isFailed()) {
                                        String msg = String.format("Detected failure of %s; cannot reach %s over JMX via %s", 
                                                KarafVenueImpl.this, venueObjectName, jmxHelper.getUrl());
                                        LOG.warn(msg);
                                        venueLockManager.setFailed(new Exception(msg));
                                    }
                                    return false;
                                }
                            }))
                .pollAttribute(new JmxAttributePollConfig<List<String>>(BROKER_URLS)
                        .objectName(venueObjectName)
                        .attributeName("BrokerUrls"))
                .pollAttribute(new JmxAttributePollConfig<String>(PRIMARY_BROKER_URL)
                        .objectName(venueObjectName)
                        .attributeName("PrimaryBrokerUrl"))
                .subscribeToNotification(new JmxNotificationSubscriptionConfig<Object>(IGNORED_ATTRIBUTE)
                        .objectName(venueObjectName)
                        .notificationFilter(JmxNotificationFilters2.matchesType("monterey.event.metrics.venue"))
                        .onNotification(new Function<Notification, Object>() {
                                // Copies the four venue-level metrics onto sensors; an
                                // OpenDataException is rethrown unchecked. The two totals feed the
                                // per-second enrichers above.
                                @Override public Object apply(@Nullable Notification notif) {
                                    VenueMetrics metrics;
                                    try {
                                        metrics = VenueMetrics.fromJmxCompositeData((CompositeData) notif.getUserData());
                                    } catch (OpenDataException e) {
                                        throw Exceptions.propagate(e);
                                    }
                                    KarafVenueImpl.this.setAttribute(NUM_ACTORS, metrics.getNumActors());
                                    KarafVenueImpl.this.setAttribute(TOTAL_MESSAGES_RECEIVED, metrics.getTotalMessagesReceived());
                                    KarafVenueImpl.this.setAttribute(TOTAL_MESSAGES_SENT, metrics.getTotalMessagesSent());
                                    KarafVenueImpl.this.setAttribute(QUEUE_LENGTH, metrics.getQueueLength());
                                    return PollConfig.UNSET;
                                }
                            }))
                .subscribeToNotification(new JmxNotificationSubscriptionConfig<Object>(IGNORED_ATTRIBUTE)
                        .objectName(venueObjectName)
                        .notificationFilter(JmxNotificationFilters2.matchesType("monterey.event.metrics.actors"))
                        .onNotification(new Function<Notification, Object>() {
                                // Each row key's first element is taken as the actor id; rows
                                // whose actor the network cannot find are skipped, and the rest
                                // hand their column map to that actor.
                                @Override public Object apply(@Nullable Notification notif) {
                                    Map<List<?>, Map<String, Object>> table = JmxPostProcessors.tabularDataToMapOfMaps((TabularData)notif.getUserData());
                                    
                                    for (Map.Entry<List<?>, Map<String, Object>> entry : table.entrySet()) {
                                        String actorId = JavaGroovyEquivalents.asString(entry.getKey().get(0));
                                        Actor actor = findMontereyNetwork().getActor(new BasicActorRef(actorId));
                                        if (actor != null) {
                                            actor.onMetricsChanged(entry.getValue());
                                        }
                                    }
                                    return PollConfig.UNSET;
                                }
                            }))
                .build();

        // Adds the standard JVM MXBean sensors over the superclass's JMX adapter.
        JavaAppUtils.connectMXBeanSensors(this, jmxAdapter);
    }


    @Override
    protected void disconnectSensors() {
        super.disconnectSensors();
        // Null when connectSensors never ran, for example if startup failed early.
        if (jmxFeed != null) jmxFeed.stop();
    }

    @Override
    protected void postStart() {
        // The venue joins the network before SERVICE_UP is set, so the sensor turns true only
        // after the addition transition returns.
        findMontereyNetwork().execVenueAdditionTransition(getVenueIdStronglyTyped(), this);
        setAttribute(SERVICE_UP, true);
    }

    @Override
    public Set<Actor> getBalanceableItems() {
        // Returns a new set built from the group's current members; the cast assumes the group
        // filter admits only Actor entities.
        Set<Actor> result = Sets.newLinkedHashSet();
        for (Entity e : getActorsGroup().getMembers()) {
            result.add((Actor)e);
        }
        return result;
    }

    /**
     * Reads the current "monterey.venue.service" properties from Config Admin as a table, overlays
     * venue, broker-client and actor-factory entries, and writes the whole table back.
     */
    private void updateMontereyVenueServiceProperties() {
        TabularData table = (TabularData) jmxHelper.operation(OSGI_COMPENDIUM, "getProperties", "monterey.venue.service");
        // If the display name is null or empty under Groovy truth, the venue id is used as the
        // venue name.
        Map<String, String> additionalVals = MutableMap.<String, String>builder()
                .put("monterey.venue-id", getVenueId())
                .put("monterey.venue-type", "brooklyn")
                .put("monterey.broker-type", getBrokerType())
                .put("monterey.venue-name", (JavaGroovyEquivalents.groovyTruth(getDisplayName()) ? getDisplayName() : getVenueId()))
                .put("monterey.actor-migration-mode", getConfig(ACTOR_MIGRATION_MODE).name())
                .build();
        Map brokerConfig = getConfig(MontereyNetwork.BROKER_CONFIG);
        Map<?,?> clientConfig = (Map<?,?>) brokerConfig.get("clientConfig");
        if (clientConfig != null) {
            for (Map.Entry<?,?> entry : clientConfig.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                additionalVals.put("monterey.jms-admin."+key, value);
            }
        }

        // Each actor-factory entry becomes a property prefixed "monterey.actor-factory."; keys and
        // values must be Strings or the casts fail.
        for (Map.Entry<?,?> entry : getConfig(ACTOR_FACTORIES).entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            additionalVals.put("monterey.actor-factory."+key, value);
        }

        try {
            for (Map.Entry<String, String> entry : additionalVals.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Every value is stored as a String-typed row.
                CompositeData data = new CompositeDataSupport(JmxConstants.PROPERTY_TYPE, MutableMap.of("Key", key, "Type", "String", "Value", value));
                // The existing row for the key is removed first because TabularData.put rejects a
                // row whose key is already present.
                table.remove(data.getAll(new String[] { "Key" }));
                table.put(data);
            }
        } catch (OpenDataException e) {
            throw Exceptions.propagate(e);
        }
        LOG.info("Updating monterey-service configuration with changes {}", additionalVals);
        if (LOG.isTraceEnabled()) LOG.trace("Updating monterey-service configuration with new configuration {}", table);

        // The update call replaces the service's whole configuration with the merged table.
        jmxHelper.operation(OSGI_COMPENDIUM, "update", "monterey.venue.service", table);
    }

    @Override
    public void installFeature(final String featureName) {
        try {
            LOG.info("Installing feature {} via JMX", featureName);
            Repeater.create("Wait for Karaf, to install feature "+featureName)
                    .limitIterationsTo(40) // real check on timing is below, per iteration
                    .limitTimeTo(getConfig(JMX_TIMEOUT), TimeUnit.MILLISECONDS)
                    .every(500, TimeUnit.MILLISECONDS)
                    .until(new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                // The features MBean name embeds the configured Karaf instance
                                // name, for example "org.apache.karaf:type=features,name=root".
                                jmxHelper.operation(String.format("org.apache.karaf:type=features,name=%s", getConfig(KarafVenue.KARAF_NAME.getConfigKey())), "installFeature", featureName);
                                // The condition holds once the operation returns without throwing;
                                // rethrowException lets the last failure escape to the catch
                                // below.
                                return true;
                            }})
                            .rethrowException()
                            .run();
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Thin wrapper that lets postDriverStart catch URISyntaxException per bundle.
     */
    private void deployBundle(String bundle) throws URISyntaxException {
        super.installBundle(bundle);
    }

    @Override
    public void preStop() {
        // The network's shutdown transition runs before super.preStop, while the JMX connection is
        // still open.
        findMontereyNetwork().execVenueShutdownTransition(getVenueIdStronglyTyped());
        super.preStop();
        // jmxHelper can be null if the venue never got far enough to create one.
        if (jmxHelper != null) jmxHelper.disconnect();
    }

    /**
     * Finds the nearest MontereyNetwork ancestor; actor lookup and the addition and shutdown
     * transitions all go through it.
     */
    private MontereyNetwork findMontereyNetwork() {
        return Entities2.findAncestor(this, MontereyNetwork.class);
    }
}
