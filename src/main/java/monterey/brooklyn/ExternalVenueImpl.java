/*
 * Models a venue that runs in another process and is driven over JMX. init builds a child dynamic
 * group of Actor entities whose VENUE_ID attribute matches this venue's configured id. It also
 * adds enrichers that turn message totals into per-second rates and rolling means. connect must
 * run before the JMX setters: it opens the connection, waits for the venue MBean, routes its
 * notifications to REQUEST_ACTOR events and a lock manager, and registers the venue with the
 * ancestor MontereyNetwork. It then starts a 500 ms feed that keeps SERVICE_UP, broker URLs and
 * metrics current, and stop tears all of this down and unmanages the entity.
 */
package monterey.brooklyn;

import brooklyn.enricher.RollingTimeWindowMeanEnricher;
import brooklyn.enricher.TimeWeightedDeltaEnricher;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.java.JavaAppUtils;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.event.AttributeSensor;
import brooklyn.event.adapter.JmxPostProcessors;
import brooklyn.event.adapter.JmxSensorAdapter;
import brooklyn.event.adapter.SensorRegistry;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.feed.ConfigToAttributes;
import brooklyn.event.feed.PollConfig;
import brooklyn.event.feed.jmx.JmxAttributePollConfig;
import brooklyn.event.feed.jmx.JmxFeed;
import brooklyn.event.feed.jmx.JmxHelper;
import brooklyn.event.feed.jmx.JmxNotificationSubscriptionConfig;
import brooklyn.location.Location;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.MutableMap;
import brooklyn.util.exceptions.Exceptions;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import groovy.time.TimeDuration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorSpec;
import monterey.control.VenueManager;
import monterey.venue.DelegatingVenueOutboundControl;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;
import monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener;
import monterey.venue.management.metrics.VenueMetrics;

/** 
 * Represents a Monterey venue that is running in an external process,
 * reached over JMX (see {@link #connect()}).
 */
public class ExternalVenueImpl extends AbstractEntity implements ExternalVenue {
    /**
     * Child group filled by the filter set up in init; getBalanceableItems casts each of its
     * members to Actor.
     */
    DynamicGroup actors;
    /**
     * Created in connect and null before it, so getVenueLockManager returns null until the venue
     * is connected.
     */
    private VenueManager venueLockManager;
    private VenueInboundControl inboundControl;
    private DelegatingVenueOutboundControl outboundControl;
    /**
     * Assigned at the start of connect; setMetricsNotificationPeriod and
     * setActorMetricsMessageSourceCountingEnablement dereference it, so they need connect to have
     * run first.
     */
    private JmxHelper jmxHelper;
    /**
     * Looked up from the venue id in connect and shared by every JMX read, write and subscription
     * in this class.
     */
    private ObjectName venueObjectName;
    private JmxFeed jmxFeed;
    private SensorRegistry sensorRegistry;
    private JmxSensorAdapter jmxAdapter;
    
	public ExternalVenueImpl() {
		this(MutableMap.of(), null);
	}
	public ExternalVenueImpl(Map flags) {
		this(flags, null);
	}
	public ExternalVenueImpl(Entity parent) {
        this(MutableMap.of(), parent);
    }
    public ExternalVenueImpl(Map flags, Entity parent) {
        super(flags, parent);
    }

    public void init() {
        actors = addChild(EntitySpecs.spec(DynamicGroup.class)
                .displayName("Actors at venue "+getVenueId())
                .configure(DynamicGroup.ENTITY_FILTER, new Predicate<Entity>() {
					public boolean apply(Entity e) {
						if (e instanceof Actor) {
							// An actor with no VENUE_ID yet is excluded, because equals returns
							// false for a null argument.
							if (getVenueId().equals(e.getAttribute(Actor.VENUE_ID))) {
								return true;
							}
						}
						return false;
					}
				}));
		// A null producer subscribes to VENUE_ID on every entity, so the group is notified
		// whenever any actor's venue changes and can re-run its filter.
		actors.addSubscription(null, Actor.VENUE_ID, Predicates.alwaysTrue());
        
        setAttribute(PLANNED_TERMINATING, false);
        setAttribute(TERMINATED, false);
        
        // The totals come from the venue metrics notification handled in connect; these per-second
        // deltas then feed the rolling-mean enrichers below, which average them over
        // MESSAGING_PER_SECOND_PERIOD.
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_RECEIVED, MESSAGES_RECEIVED_PER_SECOND));
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_SENT, MESSAGES_SENT_PER_SECOND));        
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(this, MESSAGES_RECEIVED_PER_SECOND, AVG_MESSAGES_RECEIVED_PER_SECOND, MESSAGING_PER_SECOND_PERIOD));
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(this, MESSAGES_SENT_PER_SECOND, AVG_MESSAGES_SENT_PER_SECOND, MESSAGING_PER_SECOND_PERIOD));

        // LOCATION is optional; when it is absent, setLocation can add a location later, since it
        // requires the list to be empty.
        if (getConfig(LOCATION) != null) addLocations(ImmutableList.of(getConfig(LOCATION)));
    }

    public String getVenueId() {
		return getConfig(VENUE_ID);
	}
	
    /**
     * Builds a new VenueId from the config value on each call.
     */
    public VenueId getVenueIdStronglyTyped() {
		return new VenueId(getConfig(VENUE_ID));
	}
	
	@Override
	public VenueManager getVenueLockManager() {
		return venueLockManager;
	}
	
	@Override
	public DynamicGroup getActorsGroup() {
		return actors;
	}

	/**
	 * The remote MBean is written first, so the sensor is updated only if the JMX write did not
	 * throw.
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
	 * Allowed once: the precondition throws IllegalStateException if any location is already
	 * present, including one added by init from LOCATION config.
	 */
	public void setLocation(Location location) {
    	Preconditions.checkState(getLocations().isEmpty(), "locations already "+getLocations()+"; cannot set to "+location);
        
        LOG.info("Setting location of external venue "+getVenueId()+" to "+location);
        getLocations().add(location);
        // FIXME: should be in super, for this one-off?
        emit(Attributes.LOCATION_CHANGED, null);
    }
    
	/**
	 * Order matters: the MBean must exist before its attributes are written, and the lock manager
	 * must exist before its outbound listener is attached. The network transition also runs before
	 * SERVICE_UP is set to true.
	 */
	public void connect() {
		// FIXME: Where should this be called? stop() disconnects it.
        ConfigToAttributes.apply(this);

		// FIXME: Should not be in connect!
        try {
            jmxHelper = new JmxHelper(this);
            jmxHelper.connect(0);

            venueObjectName = Venues.getVenueMBeanName(getVenueId());
            // Waits up to 60 seconds (60*1000 ms) for the remote venue to register its MBean.
            jmxHelper.assertMBeanExistsEventually(venueObjectName, 60*1000);
            
            setMetricsNotificationPeriod(getConfig(METRICS_NOTIFICATION_PERIOD));
            setActorMetricsMessageSourceCountingEnablement(getConfig(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT));
            
            VenueControllerMBean venueControllerMBean =
                jmxHelper.getProxyObject(venueObjectName, VenueControllerMBean.class);
            VenueInboundControlToJmx venueInboundControl = new VenueInboundControlToJmx(getVenueIdStronglyTyped(), venueControllerMBean);
            
            venueLockManager = new VenueLockManagerImpl(this, getVenueIdStronglyTyped(), venueInboundControl);
            
            jmxHelper.addNotificationListener(venueObjectName, new NotificationListener() {
				public void handleNotification(Notification notif, Object callback) {
					// TODO Should this be generic across all types of venue? 
					//      Also see VenueListener.requestNewActor?
					if (notif.getType().equals("monterey.event.requestNewActor")) {
						// For requestNewActor notifications, the user data carries the ActorSpec,
						// which is re-emitted locally as a REQUEST_ACTOR event.
						ActorSpec spec = (ActorSpec) notif.getUserData();
						emit(REQUEST_ACTOR, spec);
					}
				}});
            
            // No filter is given, so this adapter receives every notification from the venue
            // MBean, just as the listener above does.
            jmxHelper.addNotificationListener(venueObjectName,
            		new VenueNotificationListenerToVenueOutboundListener(
            				venueLockManager.getVenueOutboundListener()));

            venueInboundControl.setBrokerType(getConfig(BROKER_TYPE), getConfig(JMS_ADMIN_PROPERTIES));
            
            findMontereyNetwork().execVenueAdditionTransition(getVenueIdStronglyTyped(), this);
            setAttribute(SERVICE_UP, true);

            ConfigToAttributes.apply(this);

            sensorRegistry = new SensorRegistry(this);
            // TimeDuration(0, 0, 0, 500) means hours, minutes, seconds and millis, so this adapter
            // polls every 500 ms, matching the feed below.
            jmxAdapter = sensorRegistry.register(new JmxSensorAdapter(MutableMap.of("period",  new TimeDuration(0, 0, 0, 500))));
            // The notification handlers set sensors themselves and return PollConfig.UNSET, so
            // this sensor only satisfies the subscription config's type and is never given a
            // value.
            AttributeSensor<Object> IGNORED_ATTRIBUTE = new BasicAttributeSensor<Object>(Object.class, "monterey.venue.ignored", "ignored (dummy) attribute");

            // Reading the VenueId attribute serves only as a liveness probe: any successful read
            // sets SERVICE_UP to true.
            jmxFeed = JmxFeed.builder()
                    .entity(this)
                    .period(500, TimeUnit.MILLISECONDS)
                    .pollAttribute(new JmxAttributePollConfig<Boolean>(SERVICE_UP)
                            .objectName(venueObjectName)
                            .attributeName("VenueId")
                            .onSuccess(Functions.constant(true))
                            .onError(new Function<Exception, Boolean>() {
                                // Only the first failed poll marks the lock manager failed, with a
                                // message naming the JMX URL. Later failures just report
                                // SERVICE_UP false, because isFailed is then true.
                                @Override public Boolean apply(@Nullable Exception input) {
                                    if (!venueLockManager.isFailed()) {
                                        String msg = String.format("Detected failure of %s; cannot reach %s over JMX via %s", 
                                                ExternalVenueImpl.this, venueObjectName, jmxHelper.getUrl());
                                        LOG.warn(msg);
                                        venueLockManager.setFailed(new Exception(msg));
                                    }
                                    return false;
                                }}))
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
                                @Override public Object apply(@Nullable Notification input) {
                                    VenueMetrics metrics;
                                    try {
                                        // A payload that cannot be converted is rethrown
                                        // unchecked, so none of the four sensors is updated from
                                        // that notification.
                                        metrics = VenueMetrics.fromJmxCompositeData((CompositeData) input.getUserData());
                                    } catch (OpenDataException e) {
                                        throw Exceptions.propagate(e);
                                    }
                                        
                                    setAttribute(NUM_ACTORS, metrics.getNumActors());
                                    setAttribute(TOTAL_MESSAGES_RECEIVED, metrics.getTotalMessagesReceived());
                                    setAttribute(TOTAL_MESSAGES_SENT, metrics.getTotalMessagesSent());
                                    setAttribute(QUEUE_LENGTH, metrics.getQueueLength());
                                    
                                    // UNSET tells the feed not to write IGNORED_ATTRIBUTE.
                                    return PollConfig.UNSET;
                                }}))
                    .subscribeToNotification(new JmxNotificationSubscriptionConfig<Object>(IGNORED_ATTRIBUTE)
                                .objectName(venueObjectName)
                                .notificationFilter(JmxNotificationFilters2.matchesType("monterey.event.metrics.actors"))
                                .onNotification(new Function<Notification, Object>() {
                                    @Override public Object apply(@Nullable Notification input) {
                                        // Each row's key is a list whose first element is the
                                        // actor id. For example, a row keyed ["a1"] looks up actor
                                        // a1 and passes it that row's column map, while rows for
                                        // actors the network does not know are skipped.
                                        Map<List<?>,Map<String,Object>> table = JmxPostProcessors.tabularDataToMapOfMaps((TabularData) input.getUserData());
                                        for (Map.Entry<List<?>,Map<String,Object>> entry : table.entrySet()) {
                                            String actorId = JavaGroovyEquivalents.asString(entry.getKey().get(0));
                                            Actor actor = findMontereyNetwork().getActor(new BasicActorRef(actorId));
                                            if (actor!=null) actor.onMetricsChanged(entry.getValue());
                                        }
                                        
                                        return PollConfig.UNSET;
                                    }}))
                    .build();

            JavaAppUtils.connectMXBeanSensors(this, jmxAdapter);

            // If the state is already ON_FIRE, it is kept rather than masked with RUNNING.
            if (getAttribute(SERVICE_STATE)!=Lifecycle.ON_FIRE)
                setAttribute(SERVICE_STATE, Lifecycle.RUNNING);

        } catch (Exception e) {
            // Any failure during connection disconnects, marks the entity ON_FIRE and is rethrown unchecked.
            if (jmxHelper != null) jmxHelper.disconnect();
            setAttribute(SERVICE_STATE, Lifecycle.ON_FIRE);
            throw Exceptions.propagate(e);
        }
	}
	
	/**
	 * Intentionally empty: this entity launches nothing and becomes live through connect.
	 */
	@Override
	public void start(Collection<? extends Location> locs) {
	}
    
    /**
     * Removes the venue from the network first, then stops polling, closes JMX, unmanages the
     * entity and detaches it from its parent. Any exception sets the state to ON_FIRE and is
     * rethrown unchecked.
     */
    public void stop() {
        setAttribute(SERVICE_STATE, Lifecycle.STOPPING);
        try {
        	findMontereyNetwork().execVenueShutdownTransition(getVenueIdStronglyTyped());

        	// The null checks let stop run after a connect that failed early or never ran.
        	if (sensorRegistry != null) sensorRegistry.close();
        	if (jmxFeed != null) jmxFeed.stop();
        	if (jmxHelper != null) jmxHelper.disconnect();
        	
            if (getManagementContext() != null) {
                // Needed when destroying manually; otherwise it will continue
                // trying to access the remote server, logging exceptions.
                getManagementContext().unmanage(this);
            }
            clearParent();
            // The state moves to STOPPED only if nothing changed it during teardown.
            if (getAttribute(SERVICE_STATE) == Lifecycle.STOPPING) {
                setAttribute(SERVICE_STATE, Lifecycle.STOPPED);
            }
        } catch (Exception e) {
            setAttribute(SERVICE_STATE, Lifecycle.ON_FIRE);
            throw Exceptions.propagate(e);
        }
    }
    
    /**
     * Always throws, whatever the current state.
     */
    public void restart() {
        // TODO We need startability from the ON_FIRE state
    	throw new UnsupportedOperationException();
    }
	
	/**
	 * Relies on the group filter admitting only Actor instances; the LinkedHashSet keeps the
	 * group's iteration order.
	 */
	@Override
	public Set<Actor> getBalanceableItems() {
		Set<Actor> result = Sets.newLinkedHashSet();
		for (Entity e : actors.getMembers()) {
			result.add((Actor)e);
		}
		return result;
	}
	
	/**
	 * Used by connect, stop and the actor-metrics handler to reach the nearest MontereyNetwork
	 * ancestor.
	 */
	private MontereyNetwork findMontereyNetwork() {
        return Entities2.findAncestor(this, MontereyNetwork.class);
	}
}
