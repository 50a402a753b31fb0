/*
 * Runs a Monterey network as a Brooklyn entity. start() creates its children: a broker fabric and
 * a venue fabric, whose per-location clusters build brokers and venues through factories, plus
 * parents for broker wrappers and external venues and a dynamic group of actors. It records each
 * child in an attribute and then starts the broker fabric before the venue fabric. Broker, venue
 * and actor changes go through transition objects that all use the MontereyEntityRegistry as their
 * adapter, so start() or rebind() must create the registry before any transition or lookup.
 * Optional follow-the-sun, load-balancing and resizing policies hang off pools built from venue
 * and actor groups, and stop() destroys them before the network-kill transition. Network status is
 * recomputed from venue and broker counts whenever a fabric's size changes or a member starts.
 */
package monterey.brooklyn;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static brooklyn.util.JavaGroovyEquivalents.asString;

import brooklyn.entity.Entity;
import brooklyn.entity.Group;
import brooklyn.entity.basic.AbstractConfigurableEntityFactory;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.BasicEntity;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.basic.EntityFactory;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.group.Cluster;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.entity.group.DynamicFabric;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.messaging.activemq.ActiveMQBroker;
import brooklyn.entity.messaging.qpid.QpidBroker;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.entity.trait.Resizable;
import brooklyn.event.AttributeSensor;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.event.feed.ConfigToAttributes;
import brooklyn.location.Location;
import brooklyn.management.EntityManager;
import brooklyn.policy.Policy;
import brooklyn.policy.autoscaling.AutoScalerPolicy;
import brooklyn.policy.autoscaling.ResizeOperator;
import brooklyn.policy.followthesun.DefaultFollowTheSunModel;
import brooklyn.policy.followthesun.FollowTheSunModel;
import brooklyn.policy.followthesun.FollowTheSunParameters;
import brooklyn.policy.followthesun.FollowTheSunPolicy;
import brooklyn.policy.followthesun.FollowTheSunPool;
import brooklyn.policy.ha.MemberFailureDetectionPolicy;
import brooklyn.policy.loadbalancing.BalanceableWorkerPool;
import brooklyn.policy.loadbalancing.DefaultBalanceablePoolModel;
import brooklyn.policy.loadbalancing.ItemsInContainersGroup;
import brooklyn.policy.loadbalancing.LoadBalancingPolicy;
import brooklyn.util.GroovyJavaMethods;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.MutableMap;
import brooklyn.util.MutableSet;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.task.ParallelTask;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import groovy.lang.Closure;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.brooklyn.MontereyNetworkStatus.NetworkStatus;
import monterey.brooklyn.policy.ActorFailureDetectionPolicy;
import monterey.brooklyn.util.ActorProdder;
import monterey.brooklyn.util.BasicStartableEntity;
import monterey.brooklyn.util.DynamicClusterWithPostStartHook;
import monterey.brooklyn.util.DynamicFabricWithPostStartHook;
import monterey.brooklyn.util.NoApiActorProdder;
import monterey.control.TransitionFailureException;
import monterey.control.TransitionLockHealthChecker;
import monterey.control.transitions.ActorAdditionTransition;
import monterey.control.transitions.ActorMigrationTransition;
import monterey.control.transitions.ActorTerminationTransition;
import monterey.control.transitions.BrokerAdditionTransition;
import monterey.control.transitions.NetworkKillTransition;
import monterey.control.transitions.VenueAdditionTransition;
import monterey.control.transitions.VenueFailedTransition;
import monterey.util.IdGenerator;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MontereyNetworkImpl extends AbstractEntity implements MontereyNetwork {

	/**
	 * Factory for Karaf venues: each new venue gets a random 8-character venue id, then the
	 * caller's flags, and is created as a child of the given parent.
	 */
	private static class KarafVenueFactory extends AbstractConfigurableEntityFactory<Venue> {

		public KarafVenueFactory() {
		}

		public Venue newEntity2(Map flags, Entity parent) {
			String venueId = IdGenerator.makeRandomId(8);
			// The result is discarded; the call only makes creation fail with
			// IllegalStateException when the parent has no MontereyNetwork among its ancestors.
			findMontereyNetworkAncestor(parent).getMontereyEntityRegistry();
			return getEntityManager(parent).createEntity(EntitySpecs.spec(KarafVenue.class)
					.parent(parent)
					.configure("venueId", venueId)
					.configure(flags));
		}
		
		/**
		 * The entity must implement EntityLocal, or the cast throws ClassCastException.
		 */
		private EntityManager getEntityManager(Entity entity) {
			return ((EntityLocal)entity).getManagementContext().getEntityManager();
		}
		
		/**
		 * The search starts at the entity itself, so a MontereyNetwork passed directly is
		 * returned, and then climbs one parent at a time until the parent is null.
		 */
		private MontereyNetwork findMontereyNetworkAncestor(Entity entity) {
			Entity contender = entity;
			while (contender != null) {
				if (contender instanceof MontereyNetwork) return (MontereyNetwork) contender;
				contender = contender.getParent();
			}
			throw new IllegalStateException("Entity "+entity+" does not have MontereyNetwork as an ancestor");
		}
	}

	/**
	 * Factory for brokers of a configured class: each broker gets the factory's configFlags merged
	 * with the per-call flags and is created as a child of the given parent.
	 */
	private static class MessageBrokerFactory extends AbstractConfigurableEntityFactory<MessageBroker> {
		private Class brokerType;
		private Map configFlags = Maps.newLinkedHashMap();

		public MessageBrokerFactory() {
			configFlags = Maps.newLinkedHashMap();
		}

		public MessageBrokerFactory(Class brokerType, Map configFlags) {
			this.brokerType = brokerType;
			this.configFlags = configFlags;
		}

		public MessageBroker newEntity2(Map flags, Entity parent) {
			// Per-call flags are added last, so they win on a shared key: configFlags {a=1, b=2}
			// with flags {b=3} gives {a=1, b=3}.
			Map brokerFlags = MutableMap.builder().putAll(configFlags).putAll(flags).build();
			LOG.info("Creating new broker: flags={}; configFlags={}; brokerFlags={}; parent={}", new Object[] { flags, configFlags, brokerFlags, parent });
			// This check only runs when JVM assertions are enabled; otherwise a wrong type
			// surfaces in createEntity or in the cast.
			assert MessageBroker.class.isAssignableFrom(brokerType);
			try {
				return (MessageBroker) getEntityManager(parent).createEntity(EntitySpecs.spec(brokerType)
						.parent(parent)
						.configure(brokerFlags));
			} catch (Exception e) {
				LOG.error("Unable to instantiate instance of {}: {}", brokerType, e.getMessage());
				// Creation failures are logged with the broker class and then rethrown unchecked.
				throw Exceptions.propagate(e);
			}
		}
		
		private EntityManager getEntityManager(Entity entity) {
			return ((EntityLocal)entity).getManagementContext().getEntityManager();
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(MontereyNetwork.class);

	/**
	 * Lock for the check-then-register step in doCreateActor, so that two creations with the same
	 * actor id cannot both pass the existence check.
	 */
	private final Object actorCreationMutex = new Object();
	private boolean configured;
	private TransitionLockHealthChecker transitionLockHealthChecker;
	/**
	 * Replaced by start() and by rebind(); null until one of them runs, and every transition and
	 * actor or venue lookup in this class reads it.
	 */
	private MontereyEntityRegistry montereyEntityRegistry;
	/**
	 * Gates updateMontereyStatus: set true just before the broker fabric starts and false at the
	 * beginning of stop().
	 */
	private boolean networkRunning = false;
	/**
	 * Held so that stop() can destroy the policy; createFollowTheSunPolicy overwrites it on each
	 * call.
	 */
	private FollowTheSunPolicy followTheSunPolicy;
	private List<LoadBalancingPolicy> loadBalancingPolicies = Lists.newArrayList();
	/**
	 * Keyed by the location given to createLoadBalancingPolicy, so that createResizingPolicy can
	 * find the pool for the same location.
	 */
	private Map<Location, BalanceableWorkerPool> loadBalancingPools = Maps.newLinkedHashMap();
	/**
	 * Resizing policies created so far, each destroyed by stop().
	 */
	private List<AutoScalerPolicy> autoScalerPolicies = Lists.newArrayList();

	public MontereyNetworkImpl() {
		this(Maps.newLinkedHashMap(), null);
	}

	public MontereyNetworkImpl(Map properties) {
		this(properties, null);
	}

	public MontereyNetworkImpl(Entity parent) {
		this(Maps.newLinkedHashMap(), parent);
	}

	/**
	 * All other constructors delegate here; a null parent is passed when none is given.
	 */
	public MontereyNetworkImpl(Map properties, Entity parent) {
		super(properties, parent);
	}

	/**
	 * Null until start() or rebind() has built the registry.
	 */
	public MontereyEntityRegistry getMontereyEntityRegistry() {
		return montereyEntityRegistry;
	}

	/**
	 * The fabric and group getters read attributes that start() sets, so they return null before
	 * start().
	 */
	public DynamicFabric getBrokerFabric() {
		return getAttribute(BROKER_FABRIC);
	}

	public DynamicFabric getVenueFabric() {
		return getAttribute(VENUE_FABRIC);
	}
	
	private BasicStartableEntity getExternalVenuesParent() {
		return getAttribute(EXTERNAL_VENUES);
	}

	public DynamicGroup getActorsGroup() {
		return getAttribute(ACTORS_GROUP);
	}
	@Deprecated
	public DynamicGroup getActors() { return getActorsGroup(); } 
	
	private Entity getBrokerWrappersParent() {
		return getAttribute(BROKER_WRAPPERS);
	}
	
	/**
	 * Falls back to an empty immutable map when no type has been registered, so lookups simply
	 * miss.
	 */
	private Map<String, ActorType> getActorTypes() {
		Map<String, ActorType> result = getAttribute(REGISTERED_ACTOR_TYPES);
		return (result != null) ? result : (Map)ImmutableMap.of();
	}
	
	/**
	 * A configured BROKER_FACTORY takes precedence; otherwise a new MessageBrokerFactory is built
	 * on each call from BROKER_TYPE and BROKER_CONFIG.
	 */
	private EntityFactory<? extends MessageBroker> getBrokerFactory() {
		EntityFactory<? extends MessageBroker> result = getConfig(BROKER_FACTORY);
		if (result != null) {
			return result;
		} else {
			return new MessageBrokerFactory(getConfig(BROKER_TYPE), getConfig(BROKER_CONFIG));
		}
	}
	
	/**
	 * A configured VENUE_FACTORY takes precedence; otherwise a new KarafVenueFactory is built on
	 * each call.
	 */
	private EntityFactory<? extends Venue> getVenueFactory() {
		EntityFactory<? extends Venue> result = getConfig(VENUE_FACTORY);
		if (result != null) {
			return result;
		} else {
			return new KarafVenueFactory();
		}
	}
	
	/**
	 * Only the fabric children that are DynamicClusters count, and the result is an immutable
	 * snapshot taken at call time.
	 */
	public Collection<DynamicCluster> getVenueClusters() {
		return ImmutableList.copyOf(Iterables.filter(getVenueFabric().getChildren(), DynamicCluster.class));
	}
	
	public Collection<DynamicCluster> getBrokerClusters() {
		return ImmutableList.copyOf(Iterables.filter(getBrokerFabric().getChildren(), DynamicCluster.class));
	}


	public Actor getActor(ActorRef actorRef) {
		return montereyEntityRegistry.lookupActor(actorRef);
	}

	public Venue getVenue(VenueId venueId) {
		return montereyEntityRegistry.lookupVenue(venueId);
	}
	
	public Venue getVenue(String venueId) {
		return montereyEntityRegistry.lookupVenue(new VenueId(venueId));
	}

	/**
	 * Venues inside the venue clusters come first, then every child of the external-venues parent;
	 * the external children are added without a type check.
	 */
	public List<Venue> getVenues() {
		List<Venue> result = Lists.newArrayList();
		for (Cluster cluster: getVenueClusters()) {
			for (Entity venue: cluster.getChildren()) {
				if (venue instanceof Venue) result.add((Venue) venue);
			}
		}
		result.addAll((Collection)getExternalVenuesParent().getChildren());
		return result;
	}

	/**
	 * Only members of broker clusters are counted; entities that are not MessageBrokers are
	 * skipped.
	 */
	public List<MessageBroker> getBrokers() {
		List<MessageBroker> result = Lists.newArrayList();
		for (Cluster cluster: getBrokerClusters()) {
			for (Entity broker: cluster.getChildren()) {
				if (broker instanceof MessageBroker) result.add((MessageBroker) broker);
			}
		}
		return result;
	}
	
	@Override
	public void onManagementStarting() {
		// A network that was already RUNNING when management started rebuilds its registry from
		// existing children; a new one (null or CREATED) is marked CREATED; any other state is
		// only logged, so no registry is built.
		Lifecycle state = getAttribute(SERVICE_STATE);
		if (state == Lifecycle.RUNNING) {
			rebind();
		} else if (state == null || state == Lifecycle.CREATED) {
			setAttribute(SERVICE_STATE, Lifecycle.CREATED);
		} else {
			LOG.warn("On start-up of {}, not (re)binding because state is {}", this, state);
		}
	}
	
	/**
	 * Replaces the registry with one built from the broker wrappers, all venues and the members of
	 * the actors group that are not terminated. It relies on the child entities created by start()
	 * already existing.
	 */
	public void rebind() {
		montereyEntityRegistry = new MontereyEntityRegistry(getManagementContext());
		// What watches the registry is pointed at the new one.
		if (transitionLockHealthChecker != null) transitionLockHealthChecker.shutdown();
		transitionLockHealthChecker = new TransitionLockHealthChecker(montereyEntityRegistry);
		// Old failure-detection policies are removed so that exactly one remains, bound to the new
		// registry.
		for (Policy policy : getPolicies()) {
			if (policy instanceof ActorFailureDetectionPolicy) removePolicy(policy);
		}
		addPolicy(new ActorFailureDetectionPolicy(montereyEntityRegistry));
		for (Entity rawBroker : getBrokerWrappersParent().getChildren()) {
			// The cast holds because postStartBroker only puts MontereyBroker wrappers under this
			// parent.
			MontereyBroker broker = (MontereyBroker) rawBroker;
			montereyEntityRegistry.add(broker.getConfig(MontereyBroker.BROKER_ID), broker);
		}
		for (Venue venue : getVenues()) {
			montereyEntityRegistry.add(new VenueId(venue.getVenueId()), venue);
		}
		for (Entity rawActor : getActors().getMembers()) {
			Actor actor = (Actor) rawActor;
			// Terminated actors are not registered again, so their refs do not resolve after
			// rebind.
			if (Boolean.TRUE.equals(actor.getAttribute(Actor.TERMINATED))) continue;
			montereyEntityRegistry.add(actor.getActorRef(), actor);
		}
	}
	
	/**
	 * Order matters: the child entities and attributes come first, then the registry, before any
	 * fabric starts, because postStartBroker runs transitions against it. The broker fabric starts
	 * before the venue fabric, and actor requests and initial actors are handled only after both.
	 * Any Throwable marks the entity ON_FIRE and is rethrown.
	 */
	public void start(final Collection<? extends Location> locations) {
		LOG.info("Starting MontereyNetwork {} in locations {}", this, locations);

		// Copies config values into the attributes that mirror them before the rest of start()
		// reads state.
		ConfigToAttributes.apply(this);

		setAttribute(SERVICE_STATE, Lifecycle.STARTING);
		
		try {
			// The internal handler runs before the configured listener, so the broker wrapper and
			// its addition transition already exist when the listener sees the broker.
			final Function<MessageBroker, Void> postStartBroker = new Function<MessageBroker, Void>() {
				public Void apply(MessageBroker broker) {
					postStartBroker(broker);
					getConfig(brokerPostStartListener).apply(broker);
					return null;
				}};

			// As for brokers, the internal status update runs before the configured venue
			// listener.
			final Function<Venue, Void> postStartVenue = new Function<Venue, Void>() {
				public Void apply(Venue venue) {
					postStartVenue(venue);
					getConfig(venuePostStartListener).apply(venue);
					return null;
				}
			};
		
			// One broker cluster per fabric location. Each member is built by the broker factory
			// and passed to postStartBroker once started. INITIAL_SIZE is set after the caller's
			// flags, and every cluster gets member-failure detection.
			EntityFactory<Cluster> brokerClusterFactory = new AbstractConfigurableEntityFactory<Cluster>() {
				public Cluster newEntity2(Map flags, Entity fabric) {
					return getEntityManager().createEntity(EntitySpecs.spec(DynamicClusterWithPostStartHook.class)
							.parent(fabric)
							.configure("factory", getBrokerFactory())
							.configure("postStartEntity", postStartBroker)
							.configure(flags)
							.configure(Cluster.INITIAL_SIZE, getConfig(INITIAL_NUM_BROKERS_PER_LOCATION))
							.policy(new MemberFailureDetectionPolicy()));
				}
			};		

			// Same pattern as the broker clusters, but members come from the venue factory, the
			// initial size is INITIAL_NUM_VENUES_PER_LOCATION, and each started venue is passed to
			// postStartVenue.
			EntityFactory<Cluster> venueClusterFactory = new AbstractConfigurableEntityFactory<Cluster>() {
				public Cluster newEntity2(Map flags, Entity fabric) {
					return getEntityManager().createEntity(EntitySpecs.spec(DynamicClusterWithPostStartHook.class)
							.parent(fabric)
							.configure("factory", getVenueFactory())
							.configure("postStartEntity", postStartVenue)
							.configure(flags)
							.configure(Cluster.INITIAL_SIZE, getConfig(INITIAL_NUM_VENUES_PER_LOCATION))
							.policy(new MemberFailureDetectionPolicy()));
				}
			};
			
			// Each child is managed and stored in an attribute right away, so the getters and
			// subscriptions below can reach it.
			DynamicFabric brokerFabric = addChild(EntitySpecs.spec(DynamicFabricWithPostStartHook.class)
					.configure("factory", brokerClusterFactory)
					.configure("postStartEntity", getConfig(brokerClusterPostStartListener))
					.configure("displayName", "Monterey Broker fabric")
					.configure("displayNamePrefix", "Broker cluster: "));
			Entities.manage(brokerFabric);
			setAttribute(BROKER_FABRIC, brokerFabric);
			
			DynamicFabric venueFabric = addChild(EntitySpecs.spec(DynamicFabricWithPostStartHook.class)
					.configure("factory", venueClusterFactory)
					.configure("postStartEntity", getConfig(venueClusterPostStartListener))
					.configure("displayName", "Monterey Venue fabric")
					.configure("displayNamePrefix", "Venue cluster: "));
			Entities.manage(venueFabric);
			setAttribute(VENUE_FABRIC, venueFabric);
			
			Entity brokerWrappersParent = addChild(EntitySpecs.spec(BasicEntity.class)
					.displayName("Monterey broker wrappers"));
			Entities.manage(brokerWrappersParent);
			setAttribute(BROKER_WRAPPERS, brokerWrappersParent);

			// The group's members are entities that are instances of Actor; created actors are
			// also parented to this group in doCreateActor.
			DynamicGroup actorsGroup = addChild(EntitySpecs.spec(DynamicGroup.class)
					.displayName("Monterey Actors")
					.configure(DynamicGroup.ENTITY_FILTER, Predicates.instanceOf(Actor.class)));
			Entities.manage(actorsGroup);
			setAttribute(ACTORS_GROUP, actorsGroup);

			BasicStartableEntity externalVenues = addChild(EntitySpecs.spec(BasicStartableEntity.class)
					.displayName("External Venues"));
			Entities.manage(externalVenues);
			setAttribute(EXTERNAL_VENUES, externalVenues);
			
			// Each fabric-size event supplies one count and recomputes the other, so the status
			// reflects both; events before networkRunning is true change nothing.
			subscribe(getBrokerFabric(), DynamicFabric.FABRIC_SIZE, new SensorEventListener<Integer>() {
				public void onEvent(SensorEvent<Integer> brokerCount) {
					updateMontereyStatus(getVenues().size(), brokerCount.getValue());
				}
			});
			subscribe(getVenueFabric(), DynamicFabric.FABRIC_SIZE, new SensorEventListener<Integer>() {
				public void onEvent(SensorEvent<Integer> venueCount) {
					updateMontereyStatus(venueCount.getValue(), getBrokers().size());
				}
			});

			// The registry is built before the fabrics start, because broker post-start
			// transitions register against it.
			montereyEntityRegistry = new MontereyEntityRegistry(getManagementContext());
			transitionLockHealthChecker = new TransitionLockHealthChecker(montereyEntityRegistry);
			
			addPolicy(new ActorFailureDetectionPolicy(montereyEntityRegistry));

			// At most MAX_LOCATIONS locations are used, in the order given: with MAX_LOCATIONS 2
			// and locations [a, b, c], only [a, b] are used.
			Collection<Location> locationsToUse = ImmutableList.<Location>copyOf(locations).subList(0, Math.min(getConfig(MAX_LOCATIONS), locations.size()));
			
			// Each actor type entry may give "strategy" (default DEFAULT_ACTOR_STRATEGY), "config"
			// (default empty map) and "bundles" (default empty set); a missing key or a null value
			// takes the default.
			Map<String, Map<String, ?>> actorTypes = getConfig(ACTOR_TYPES);
			LOG.debug("Registering {} actor type(s)", (actorTypes != null ? actorTypes.size() : 0));
			for (Entry<String, Map<String, ?>> entry : actorTypes.entrySet()) {
				String type = entry.getKey();
				Map<String, ?> typeConfig = entry.getValue();
				String strategy = JavaGroovyEquivalents.asString(getFromMap(typeConfig, "strategy", getConfig(DEFAULT_ACTOR_STRATEGY)));
				Map config = (Map) getFromMap(typeConfig, "config", MutableMap.of());
				Set bundles = (Set) getFromMap(typeConfig, "bundles", MutableSet.of());
				addActorType(type, strategy, config, bundles);
			}
			
			LOG.info("Starting broker fabric in {}", locationsToUse);
			// The flag is set before the fabrics start so that their size events update the
			// status; while both counts are zero, the STARTING status is kept.
			networkRunning = true;
			setAttribute(NETWORK_STATUS, NetworkStatus.STARTING.toString());
			getBrokerFabric().start(locationsToUse);
			
			getConfig(brokerFabricPostStartListener).apply(getBrokerFabric());
			
			LOG.info("Starting venue fabric in {}", locationsToUse);
			getVenueFabric().start(locationsToUse);
			
			getConfig(venueFabricPostStartListener).apply(getVenueFabric());
			
			LOG.debug("Subscribe to all requestNewActor events");
			// A null producer subscribes to REQUEST_ACTOR from any entity. A spec without an id
			// fails checkArgument inside the listener, and no actor is created.
			subscribe(null, Venue.REQUEST_ACTOR, new SensorEventListener<ActorSpec>() {
				public void onEvent(SensorEvent<ActorSpec> event) {
					ActorSpec spec = event.getValue();
					checkArgument(spec.hasId(), "Actor spec must have ID set in "+Venue.REQUEST_ACTOR+" event");
					doCreateActor(spec);
				}
			});
			
			// Each initial actor map supplies type, displayName, description, config, actorId and
			// immovable. Only Boolean.TRUE for immovable gives IMMOVABLE; anything else gives
			// MOVABLE.
			List<Map<String, ?>> initialActors = getConfig(INITIAL_ACTORS);
			if (initialActors != null && initialActors.size() > 0) {
				LOG.info("Starting {} initial actor(s)", initialActors.size());
				List<Runnable> creationTasks = Lists.newArrayList();
				for (final Map<String, ?> actorConfig : initialActors) {
					creationTasks.add(new Runnable() {
						public void run() {
							ActorSpec spec = new ActorSpec(asString(actorConfig.get("type")), asString(actorConfig.get("displayName")),
									asString(actorConfig.get("description")), (Map) actorConfig.get("config"),
									Boolean.TRUE.equals(actorConfig.get("immovable")) ? ActorMovability.IMMOVABLE : ActorMovability.MOVABLE);
							spec.setId(asString(actorConfig.get("actorId")));
							doCreateActor(spec);
						}});
				}
				try {
					// All creations run in parallel, and start() blocks on get() until every one
					// has finished.
					getExecutionContext().submit(new ParallelTask(creationTasks)).get();
				} catch (Exception e) {
					Exceptions.propagate(e);
				}
			} else {
				LOG.info("Starting no initial actors, as none defined");
			}
			
			// SERVICE_UP is set only once the fabrics and initial actors are in place.
			setAttribute(SERVICE_UP, true);
			updateMontereyStatus(getVenues().size(), getBrokers().size());
			
			// RUNNING replaces only STARTING, so a state set elsewhere while starting is kept.
			if (getAttribute(SERVICE_STATE) == Lifecycle.STARTING) {
				setAttribute(SERVICE_STATE, Lifecycle.RUNNING);
			}
		} catch (Throwable t) {
			setAttribute(SERVICE_STATE, Lifecycle.ON_FIRE);
			throw Exceptions.propagate(t);
		}
	}

	/**
	 * networkRunning is cleared first, so that fabric size events during shutdown do not overwrite
	 * the STOPPING or STOPPED status. The policies are destroyed, the network-kill transition
	 * runs, and the fabrics are stopped in the finally block whether or not the transition
	 * succeeded.
	 */
	@Override
	public void stop() {
		networkRunning = false;
		setAttribute(NETWORK_STATUS, NetworkStatus.STOPPING.toString());
		setAttribute(SERVICE_STATE, Lifecycle.STOPPING);

		if (followTheSunPolicy != null) followTheSunPolicy.destroy();
		for (LoadBalancingPolicy policy : loadBalancingPolicies) {
			policy.destroy();
		}
		for (AutoScalerPolicy policy : autoScalerPolicies) {
			policy.destroy();
		}
		
		try {
			// With no registry (start() and rebind() never ran), the kill transition is skipped
			// and only the fabrics are stopped.
			if (montereyEntityRegistry != null) {
				NetworkKillTransition transition = new NetworkKillTransition();
				transition.setBrooklynAdapter(montereyEntityRegistry);
				transition.execute();
			}
			if (getAttribute(SERVICE_STATE) == Lifecycle.STOPPING) {
				setAttribute(SERVICE_STATE, Lifecycle.STOPPED);
			}
		} catch (Exception e) {
			LOG.warn("Error executing transition to stop monterey network; attempting to continue...", e);
			// The state is set to ON_FIRE before the finally block, so the STOPPED checks below
			// leave it as ON_FIRE.
			setAttribute(SERVICE_STATE, Lifecycle.ON_FIRE);
			throw Exceptions.propagate(e);
		} finally {
			try {
				// The venue fabric stops first, then the external venues, then the broker fabric.
				// Null checks cover a network whose start() never created these children.
				DynamicFabric venueFabric = getVenueFabric();
				BasicStartableEntity externalVenuesParent = getExternalVenuesParent();
				DynamicFabric brokerFabric = getBrokerFabric();
				if (venueFabric != null) venueFabric.stop();
				if (externalVenuesParent != null) externalVenuesParent.stop();
				if (brokerFabric != null) brokerFabric.stop();
			} finally {
				// The inner finally shuts down the health checker and records the stopped status
				// even if stopping a fabric throws.
				if (transitionLockHealthChecker != null) transitionLockHealthChecker.shutdown();
				setAttribute(SERVICE_UP, false);
				setAttribute(NETWORK_STATUS, NetworkStatus.STOPPED.toString());
				if (getAttribute(SERVICE_STATE) == Lifecycle.STOPPING) {
					setAttribute(SERVICE_STATE, Lifecycle.STOPPED);
				}
			}
		}
	}

	public void restart() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Adds an already-running venue reachable over JMX. The venue is created under the
	 * external-venues parent, managed, connected, and counted in the network status.
	 */
	public Venue registerVenue(String venueId, String jmxConnectionUrl, String locationId) {
		checkNotNull(venueId, "venueId");
		checkNotNull(jmxConnectionUrl, "jmxConnectionUrl");
		LOG.info("Registering external venue {}, {}, location {}", new Object[] {venueId, jmxConnectionUrl, locationId});

		Location location = null;
		if (locationId != null) {
			// The location is looked up by id among the application's locations; an unknown id
			// only logs a warning, and the venue is created with a null location.
			location = Iterables.find(getApplication().getLocations(), EntityPredicates.locationIdEqualTo(locationId), null);
			if (location == null) LOG.warn("Unknown location {} when registering venue {}", locationId, venueId);
		}
		Class<? extends MessageBroker> brokerClazz = getConfig(BROKER_TYPE);
		ActorMigrationMode actorMigrationMode = getConfig(ACTOR_MIGRATION_MODE);
		// A broker class and migration mode pair that is not in brokerClazzToType gives a null
		// broker type here.
		String brokerType = getBrokerType(brokerClazz, actorMigrationMode);
		
		// The properties map gives the migration mode, as a string, under the key the venue's
		// JMS admin reads.
		Map<String,String> jmsAdminProperties
			= MutableMap.of(JmsAdmin.ACTOR_MIGRATION_MODE_PROPERTY, actorMigrationMode.toString());
		
		ExternalVenue venue = getEntityManager()
				.createEntity(EntitySpecs.spec(ExternalVenue.class)
					.configure("venueId", venueId)
					.configure("jmxServiceUrl", jmxConnectionUrl)
					.configure("brokerType", brokerType)
					.configure("jmsAdminProperties", jmsAdminProperties)
					.configure("location", location)
					.parent(getExternalVenuesParent()));
		
		Entities.manage(venue);
		// The venue is connected only after it is managed.
		venue.connect();
		updateMontereyStatus(getVenues().size(), getBrokers().size());
		
		return venue;
	}

	/**
	 * Each call creates a new venue group, a pool holding that group and the actors group, and a
	 * policy attached to the pool. The actor usage sensor is the metric the policy works from.
	 */
	public FollowTheSunPolicy createFollowTheSunPolicy(final AttributeSensor actorUsageSensor) {
		DefaultFollowTheSunModel<Venue, Actor> followTheSunModel = new DefaultFollowTheSunModel<Venue, Actor>("followTheSun-model");

		DynamicGroup venueGroup = addChild(EntitySpecs.spec(DynamicGroup.class)
				.displayName("Monterey Venues")
				.configure(DynamicGroup.ENTITY_FILTER, Predicates.instanceOf(Venue.class)));
		Entities.manage(venueGroup);

		Group actorGroup = getActorsGroup();

		FollowTheSunPool followTheSunPool = new FollowTheSunPool(this);
		followTheSunPool.setContents(venueGroup, actorGroup);
		Entities.manage(followTheSunPool);
		followTheSunPolicy = new FollowTheSunPolicy(MutableMap.of("name", "actor-follow-the-sun", "minPeriodBetweenExecs", 500), actorUsageSensor, (FollowTheSunModel) followTheSunModel,  FollowTheSunParameters.newDefault());
		followTheSunPool.addPolicy(followTheSunPolicy);

		LOG.info("Created follow-the-sun policy");

		return followTheSunPolicy;
	}

	/**
	 * No filter means every actor in the location's venues is balanced.
	 */
	public void createLoadBalancingPolicy(Location clusterLocation, final AttributeSensor actorLoadSensor) {
		createLoadBalancingPolicy(clusterLocation, Predicates.alwaysTrue(), actorLoadSensor);
	}
	
	/**
	 * The Groovy closure is converted to a Predicate over actors.
	 */
	public void createLoadBalancingPolicy(Location clusterLocation, Closure actorFilter, final AttributeSensor actorLoadSensor) {
		createLoadBalancingPolicy(clusterLocation, GroovyJavaMethods.<Actor>predicateFromClosure(actorFilter), actorLoadSensor);
	}
	
	/**
	 * For one location, builds a group of the venues in that location, a group of the filtered
	 * actors inside those venues, and a pool over both with a load-balancing policy. The pool is
	 * stored by location for createResizingPolicy; a second call for the same location replaces
	 * the map entry.
	 */
	public void createLoadBalancingPolicy(Location clusterLocation, Predicate actorFilter, final AttributeSensor actorLoadSensor) {
		EntityManager entityManager = getEntityManager();
		Entity parent = this;
		String nameSuffix = clusterLocation.getName();
	
		DynamicGroup venueGroup = entityManager.createEntity(EntitySpecs.spec(DynamicGroup.class)
				.parent(parent)
				.displayName("venue-group-"+nameSuffix)
				.configure(DynamicGroup.ENTITY_FILTER, Predicates.and(Predicates.instanceOf(Venue.class), EntityPredicates.inLocation(clusterLocation))));
		// The group filter depends on location, so the group also subscribes to LOCATION_CHANGED
		// from any entity.
		venueGroup.addSubscription(null, Attributes.LOCATION_CHANGED);
		Entities.manage(venueGroup);
	
		DefaultBalanceablePoolModel<Venue, Actor> balanceablePoolModel = new DefaultBalanceablePoolModel<Venue, Actor>("pool-model-"+nameSuffix);
	
		ItemsInContainersGroup actorGroup = new ItemsInContainersGroup(MutableMap.of("displayName", "actors in "+nameSuffix, "itemFilter", actorFilter), parent);
		actorGroup.setContainers(venueGroup);
		Entities.manage(actorGroup);
		
		BalanceableWorkerPool loadBalancingPool = new BalanceableWorkerPool(MutableMap.of(), parent);
		loadBalancingPool.setContents(venueGroup, actorGroup);
		Entities.manage(loadBalancingPool);
		LoadBalancingPolicy loadBalancingPolicy = new LoadBalancingPolicy(MutableMap.of("name", "actor-balancer-"+nameSuffix, "minPeriodBetweenExecs", 500), actorLoadSensor, balanceablePoolModel);
		loadBalancingPool.addPolicy(loadBalancingPolicy);
		
		loadBalancingPolicies.add(loadBalancingPolicy);
		loadBalancingPools.put(clusterLocation, loadBalancingPool);
		
		LOG.info("Created load-balancing policy for venues in location {}", clusterLocation);
	}

	public void createResizingPolicy(Location clusterLocation) {
		createResizingPolicy(Maps.newLinkedHashMap(), clusterLocation, null);
	}
	
	public void createResizingPolicy(Map flags, Location clusterLocation) {
		createResizingPolicy(flags, clusterLocation, null);
	}
	
	public void createResizingPolicy(Location clusterLocation, final Resizable resizable) {
		createResizingPolicy(Maps.newLinkedHashMap(), clusterLocation, resizable);
	}
	
	/**
	 * Requires an earlier createLoadBalancingPolicy for the same location, or it throws
	 * IllegalStateException. With no resizable given, the first venue cluster whose first location
	 * is inside clusterLocation is used, and none found also throws IllegalStateException.
	 */
	public void createResizingPolicy(Map flags, final Location clusterLocation, final Resizable resizable) {
		Resizable resizableToUse = resizable;
		if (resizableToUse == null) {
			DynamicCluster venueCluster = Iterables.find(getVenueClusters(), new Predicate<Entity>() {
				public boolean apply(Entity input) {
					Location venueLoc = Iterables.getFirst(input.getLocations(), null);
					if (venueLoc != null && clusterLocation.containsLocation(venueLoc)) {
						return true;
					}
					return false;
				}}, null);
			if (venueCluster == null) {
				throw new IllegalStateException("No venue-cluster found in location "+clusterLocation+"; contenders were "+getVenueClusters());
			} else {
				resizableToUse = venueCluster;
			}
		}
		
		ResizeOperator resizeOperator = new ResizeOperator() {
			@Override
			public Integer resize(Entity entity, Integer desiredSize) {
				// The entity passed to the operator must be Resizable; its resize result is
				// returned.
				return ((Resizable)entity).resize(desiredSize);
			}
		};

		String nameSuffix = clusterLocation.getName();
		// Caller flags go in last and override the defaults: flags {minPoolSize=2} gives a minimum
		// pool size of 2 instead of 1.
		Map allflags = MutableMap.builder()
				.put("name", "monterey-resizer-"+nameSuffix)
				.put("minPoolSize", 1)
				.put("minPeriodBetweenExecs", 500)
				.put("resizeOperator", resizeOperator)
				.putAll(flags)
				.build();
		
		BalanceableWorkerPool loadBalancingPool = loadBalancingPools.get(clusterLocation);
		if (loadBalancingPool == null) {
			throw new IllegalStateException("No load-balancer policy/pool associated with location "+clusterLocation+"; "
					+ "cannot create resizing policy");
		}
		
		// The resizable is attached to the same pool as the load-balancing policy, and the
		// autoscaler is added to that pool.
		loadBalancingPool.setResizable(resizableToUse);
		AutoScalerPolicy autoScalerPolicy = new AutoScalerPolicy(allflags);
		loadBalancingPool.addPolicy(autoScalerPolicy);
		
		autoScalerPolicies.add(autoScalerPolicy);
		
		LOG.info("Created resizing policy for venues in location {}, to resize {}", clusterLocation, resizableToUse);
	}

	public ActorProdder createActorProdder() {
		// By default, received messages are preserved.
		return createActorProdder(true);
	}
	
	public ActorProdder createActorProdder(boolean preserveReceivedMessages) {
		Class<? extends MessageBroker> brokerClazz = getConfig(BROKER_TYPE);
		ActorMigrationMode actorMigrationMode = getConfig(ACTOR_MIGRATION_MODE);
		String brokerType = getBrokerType(brokerClazz, actorMigrationMode);
		
		String suffix = IdGenerator.makeRandomId(4);
		// A pseudo venue id with 4 random characters, which are also used in the prodder's name,
		// gives each prodder its own JMS admin session.
		VenueId venueId = new VenueId("pseudoVenueId-"+suffix);
		JmsAdmin jmsAdmin = newJmsAdmin(brokerType, venueId, MutableMap.<String,String>of());
		try {
			return new ActorProdder(jmsAdmin, "prodder-"+suffix, preserveReceivedMessages);
		} catch (JMSException e) {
			// The admin is started inside newJmsAdmin, so it is closed here when the prodder
			// cannot be built.
			jmsAdmin.close();
			throw Exceptions.propagate(e);
		}
	}

	public NoApiActorProdder createNoApiActorProdder() {
		Class<? extends MessageBroker> brokerClazz = getConfig(BROKER_TYPE);
		ActorMigrationMode actorMigrationMode = getConfig(ACTOR_MIGRATION_MODE);
		String brokerType = getBrokerType(brokerClazz, actorMigrationMode);
		
		String suffix = IdGenerator.makeRandomId(4);
		VenueId venueId = new VenueId("pseudoVenueId-"+suffix);
		JmsAdmin jmsAdmin = newJmsAdmin(brokerType, venueId, MutableMap.<String,String>of());
		try {
			return new NoApiActorProdder(jmsAdmin, "prodder-"+suffix);
		} catch (JMSException e) {
			jmsAdmin.close();
			throw Exceptions.propagate(e);
		}
	}

	/**
	 * Keyed by the pair [broker class, migration mode]. Only three pairs are known; any other pair
	 * gives null, which newJmsAdmin rejects with IllegalArgumentException.
	 */
	private static final Map<List<?>, String> brokerClazzToType;
	
	static {
		brokerClazzToType = ImmutableMap.<List<?>, String>builder()
				.put(ImmutableList.of(ActiveMQBroker.class, ActorMigrationMode.USE_DURABLE_SUBSCRIPTION), "activemq")
				.put(ImmutableList.of(QpidBroker.class, ActorMigrationMode.USE_DURABLE_SUBSCRIPTION), "qpid")
				.put(ImmutableList.of(QpidBroker.class, ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH), "qpid+plugin")
				.build();
	}
	
	/**
	 * Maps a broker type to the JmsAdmin class to load; both Qpid variants use the same admin
	 * class.
	 */
	private static final Map<String, String> jmsAdminClazzMap = ImmutableMap.<String, String>builder()
			.put("activemq", "monterey.venue.jms.activemq.ActiveMqAdmin")
			.put("qpid", "monterey.venue.jms.qpid.QpidAdmin")
			.put("qpid+plugin", "monterey.venue.jms.qpid.QpidAdmin")
			.build();

	private String getBrokerType(Class<? extends MessageBroker> brokerClazz, ActorMigrationMode mode) {
		return brokerClazzToType.get(ImmutableList.of(brokerClazz, mode));
	}
	
	/**
	 * Loads the admin class through JmsAdmin's class loader and builds it with its Map
	 * constructor. The URL of each broker known at call time is added before start(id). Brokers
	 * added later are not known to this admin. Any failure is logged and rethrown unchecked.
	 */
	public JmsAdmin newJmsAdmin(String brokerType, VenueId id, Map<String,String> properties) {
		try {
			if (!jmsAdminClazzMap.containsKey(brokerType)) {
				throw new IllegalArgumentException("Unknown broker type " + brokerType + " in venue " + id);
			}
			String jmsAdminClassName = jmsAdminClazzMap.get(brokerType);
			@SuppressWarnings("unchecked")
			final Class<JmsAdmin> jmsAdminClazz
					= (Class<JmsAdmin>)
						JmsAdmin.class.getClassLoader().loadClass(jmsAdminClassName);
			JmsAdmin jmsAdmin
				= jmsAdminClazz.getConstructor(Map.class).newInstance(properties);
			
			for (MessageBroker broker : getBrokers()) {
				jmsAdmin.addBroker(new BrokerId(broker.getAttribute(MessageBroker.BROKER_URL)));
			}
			jmsAdmin.start(id);
			return jmsAdmin;
		} catch (Exception e) {
			LOG.warn("Error creating JMS Admin for broker type {} in venue {}: {}", new Object[] { brokerType, id, e });
			throw Exceptions.propagate(e);
		}
	}

	/**
	 * Registering a type name again replaces the earlier entry; the map is stored back into the
	 * attribute after each change.
	 */
	public void addActorType(String type, String strategy, Map config, Set bundles) {
		Map<String, ActorType> actorTypes = getAttribute(REGISTERED_ACTOR_TYPES);
		if (actorTypes == null) {
			actorTypes = Maps.newLinkedHashMap();
		}
		actorTypes.put(type, new ActorType(type, strategy, config, bundles));
		setAttribute(REGISTERED_ACTOR_TYPES, actorTypes);
	}
	
	/**
	 * An unregistered type gets a new ActorType with the default strategy and empty config and
	 * bundles. That type is not stored, so later lookups build it again.
	 */
	public ActorType getTypeForActorSpec(ActorSpec spec) {
		ActorType actorType = getActorTypes().get(spec.getType());
		return (actorType != null) ? actorType : newTypeForActorSpec(spec);
	}
	
	private ActorType newTypeForActorSpec(ActorSpec spec) {
		String strategy = getConfig(DEFAULT_ACTOR_STRATEGY);
		return new ActorType(spec.getType(), strategy, MutableMap.of(), MutableSet.of());
	}
	

	public ActorRef createActor(ActorSpec actorSpec) {
		checkNotNull(actorSpec, "actorSpec");
		Actor actor = doCreateActor(actorSpec);
		return actor.getActorRef();
	}
	
	public ActorRef createActorInVenue(ActorSpec actorSpec, String venueId) {
		checkNotNull(actorSpec, "actorSpec");
		checkNotNull(venueId, "venueId");
		Actor actor = doCreateActor(actorSpec, false, venueId);
		return actor.getActorRef();
	}
	
	/**
	 * Needs an id so that an existing actor can be found; when the actor exists, it is returned
	 * unchanged.
	 */
	public ActorRef getOrCreateActor(ActorSpec actorSpec) {
		checkArgument(actorSpec.hasId(), "Actor spec must have id set for getOrCreateActor: "+actorSpec);
		Actor actor = doCreateActor(actorSpec, true);
		return actor.getActorRef();
	}
	
	/**
	 * When the actor already exists, it is returned and venueId plays no part.
	 */
	public ActorRef getOrCreateActorInVenue(ActorSpec actorSpec, String venueId) {
		checkArgument(actorSpec.hasId(), "Actor spec must have id set for getOrCreateActor: "+actorSpec);
		checkNotNull(venueId, "venueId");
		Actor actor = doCreateActor(actorSpec, true, venueId);
		return actor.getActorRef();
	}
	
	/**
	 * The venue is registered before the transition runs, so the transition can resolve it through
	 * the registry.
	 */
	public void execVenueAdditionTransition(VenueId venueId, Venue venue) {
		montereyEntityRegistry.add(venueId, venue);
		VenueAdditionTransition transition = new VenueAdditionTransition(venueId);
		transition.setBrooklynAdapter(montereyEntityRegistry);
		try {
			transition.execute();
		} catch (TransitionFailureException e) {
			throw Exceptions.propagate(e);
		}
	}
	
	public void execVenueShutdownTransition(VenueId venueId) {
		// Only venues whose manager the registry knows get a failure transition; for any other id
		// the call does nothing.
		if (montereyEntityRegistry.lookupVenueManager(venueId) != null) {
			VenueFailedTransition transition = new VenueFailedTransition(venueId);
			transition.setBrooklynAdapter(montereyEntityRegistry);
			try {
				transition.execute();
			} catch (TransitionFailureException e) {
				throw Exceptions.propagate(e);
			}
		}
	}

	/**
	 * The broker is registered before its addition transition, as for venues.
	 */
	void execBrokerAdditionTransition(BrokerId brokerId, MontereyBroker broker) {
		montereyEntityRegistry.add(brokerId, broker);
		BrokerAdditionTransition transition = new BrokerAdditionTransition(brokerId);
		transition.setBrooklynAdapter(montereyEntityRegistry);
		try {
			transition.execute();
		} catch (TransitionFailureException e) {
			throw Exceptions.propagate(e);
		}
	}
	
	private void execActorAdditionTransition(String strategy, ActorSpec spec, VenueId venueId, Actor actor) {
		// doCreateActor registers the actor before the transition, so the transition can resolve
		// the new actor. A null venueId lets the strategy choose the venue.
		ActorAdditionTransition transition;
		if (venueId != null) {
			transition = new ActorAdditionTransition(strategy, spec, venueId);
		} else {
			transition = new ActorAdditionTransition(strategy, spec);
		}
		transition.setBrooklynAdapter(montereyEntityRegistry);
		try {
			transition.execute();
		} catch (TransitionFailureException e) {
			// A refused addition leaves no actor behind, so its id is free again.
			montereyEntityRegistry.remove(new BasicActorRef(actor.getActorId()));
			Entities.unmanage(actor);
			throw Exceptions.propagate(e);
		}
	}
	
	public void execActorTerminationTransition(ActorRef actorRef) {
		ActorTerminationTransition transition = new ActorTerminationTransition(actorRef);
		transition.setBrooklynAdapter(montereyEntityRegistry);
		try {
			transition.execute();
		} catch (TransitionFailureException e) {
			throw Exceptions.propagate(e);
		}
	}
	
	public void execActorMigrationTransition(ActorRef actorRef, VenueId oldVenueId, VenueId newVenueId) {
		ActorMigrationTransition transition = new ActorMigrationTransition(actorRef, oldVenueId, newVenueId);
		transition.setBrooklynAdapter(montereyEntityRegistry);
		try {
			transition.execute();
		} catch (TransitionFailureException e) {
			throw Exceptions.propagate(e);
		}
	}
	
	/**
	 * Type config goes in first and spec config second, so the spec wins: type {a=1, b=2} with
	 * spec {b=5} gives {a=1, b=5}. A spec without an id gets a random 8-character id. The result
	 * is a new spec, and rawSpec is not modified.
	 */
	private ActorSpec populateActorSpec(ActorSpec spec) {
		ActorType actorType = getTypeForActorSpec(spec);
		Map populatedConfig = MutableMap.builder()
				.putAll((actorType != null && actorType.config != null) ? actorType.config : (Map)ImmutableMap.of())
				.putAll((spec.getConfiguration() != null) ? spec.getConfiguration() : (Map)ImmutableMap.of())
				.build();

		String id = spec.hasId() ? spec.getId() : IdGenerator.makeRandomId(8);
		ActorSpec populatedSpec = new ActorSpec(spec.getType(), spec.getDisplayName(), spec.getDescription(), populatedConfig, spec.getMovability());
		populatedSpec.id(id);

		return populatedSpec;
	}
	
	private Actor doCreateActor(ActorSpec rawSpec) {
		return doCreateActor(rawSpec, false, null);
	}
	
	private Actor doCreateActor(ActorSpec rawSpec, boolean ignoreIfPresent) {
		return doCreateActor(rawSpec, ignoreIfPresent, null);
	}
	
	private Actor doCreateActor(ActorSpec rawSpec, String venueId) {
		return doCreateActor(rawSpec, false, venueId);
	}
	
	/**
	 * A duplicate id throws IllegalArgumentException, unless ignoreIfPresent is set, in which case
	 * the existing actor is returned and venueId is ignored. The actor is registered under the lock;
	 * managing the entity, running the transition and calling the listener all happen outside it.
	 */
	private Actor doCreateActor(ActorSpec rawSpec, boolean ignoreIfPresent, String venueId) {
		ActorSpec spec = populateActorSpec(rawSpec);

		// The populated spec keeps the same type string, so this gives the same ActorType as in
		// populateActorSpec.
		ActorType actorType = getTypeForActorSpec(spec);
		String actorStrategy = actorType.strategy;
		
		// Registering under the lock keeps a second create actor for the same id from passing the check.
		// FIXME if venue is specified, but actor already exists?!
		Actor actor;
		synchronized (actorCreationMutex) { 
			Actor existingActor = montereyEntityRegistry.lookupActor(new BasicActorRef(spec.getId()));
			if (existingActor != null) {
				if (ignoreIfPresent) {
					LOG.debug("Returning existing actor for {}", spec);
					return existingActor;
				} else {
					throw new IllegalArgumentException("Cannot create actor, as actor already exists with id "+spec.getId());
				}
			}
			
			LOG.info("Creating actor {}", spec);
			actor = getEntityManager()
					.createEntity(EntitySpecs.spec(Actor.class)
						.parent(getActorsGroup())
						.configure("actorId", spec.getId())
						.configure("displayName", spec.getDisplayName())
						.configure("description", spec.getDescription())
						.configure("actorSpec", spec)
						.configure("immovable", spec.getMovability() == ActorMovability.IMMOVABLE));
			// From here on, the same id is seen as existing by any other creation, even before the
			// transition has run.
			montereyEntityRegistry.add(new BasicActorRef(spec.getId()), actor);
		}
		// Managing the entity, the transition and the listener all run outside the lock, so
		// creations of different actors do not wait on each other.
		Entities.manage(actor);
		
		execActorAdditionTransition(actorStrategy, spec, (venueId != null) ? new VenueId(venueId) : null, actor);
		
		// Reached only when the addition transition succeeded; a failed transition throws first,
		// after removing the actor.
		getConfig(actorPostStartListener).apply(actor);

		return actor;
	}

	/**
	 * Does nothing unless the network is running. Both counts zero gives NO_NETWORK, unless the
	 * status is STARTING. Zero venues gives NO_VENUES, zero brokers gives NO_BROKERS, and
	 * otherwise RUNNING: 2 venues and 0 brokers gives NO_BROKERS.
	 */
	private void updateMontereyStatus(int venueCount, int brokerCount) {
		if (networkRunning) {
			if (venueCount < 1 && brokerCount < 1) {
				if (getAttribute(NETWORK_STATUS) != NetworkStatus.STARTING.toString()) { 
					setAttribute(NETWORK_STATUS, NetworkStatus.NO_NETWORK.toString());
				}
			} else if (venueCount < 1) {
				setAttribute(NETWORK_STATUS, NetworkStatus.NO_VENUES.toString());
			} else if (brokerCount < 1) {
				setAttribute(NETWORK_STATUS, NetworkStatus.NO_BROKERS.toString());
			} else {
				setAttribute(NETWORK_STATUS, NetworkStatus.RUNNING.toString());
			}
		}
	}
			
	/**
	 * Recounts venues and brokers instead of using the started venue, so the status matches the
	 * current membership.
	 */
	private void postStartVenue(Venue venue) {
		updateMontereyStatus(getVenues().size(), getBrokers().size());
	}
	
	/**
	 * The broker URL attribute becomes the BrokerId. The wrapper is created and managed, then
	 * registered and announced by the broker-addition transition, and finally the status is
	 * recomputed.
	 */
	private void postStartBroker(MessageBroker broker) {
		BrokerId brokerId = new BrokerId(broker.getAttribute(MessageBroker.BROKER_URL));
		MontereyBroker brokerWrapper = getEntityManager()
				.createEntity(EntitySpecs.spec(MontereyBroker.class)
					.parent(getBrokerWrappersParent())
					.configure(MontereyBroker.BROKER, broker)
					.configure(MontereyBroker.BROKER_ID, brokerId)
					);
		Entities.manage(brokerWrapper);
		
		execBrokerAdditionTransition(brokerId, brokerWrapper);
		updateMontereyStatus(getVenues().size(), getBrokers().size());
	}

	/**
	 * A missing key and a null value both give defaultVal; the map itself must be non-null.
	 */
	private <K> Object getFromMap(Map<K,?> map, K key, Object defaultVal) {
		Object result = map.get(key);
		return (result != null) ? result : defaultVal;
	}
}
