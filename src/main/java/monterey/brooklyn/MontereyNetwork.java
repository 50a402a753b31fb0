/*
 * Declares the Brooklyn entity type for a whole Monterey network, implemented by
 * MontereyNetworkImpl. It defines the config keys that shape its brokers, venues and actors, the
 * sensors that publish the fabrics and groups it builds, and the effectors callers can invoke by
 * name. It also declares the operations for creating actors, registering venues, attaching
 * policies and running venue and actor transitions. Config keys carry @SetFromFlag names, so
 * Brooklyn can also fill them from the entity's constructor flags. getMontereyEntityRegistry
 * exposes the registry that maps ids to entities and their lock managers.
 */
package monterey.brooklyn;

import brooklyn.config.ConfigKey;
import brooklyn.entity.Effector;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.Description;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.basic.EntityFactory;
import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.basic.MethodEffector;
import brooklyn.entity.basic.NamedParameter;
import brooklyn.entity.group.Cluster;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.entity.group.DynamicFabric;
import brooklyn.entity.group.Fabric;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.messaging.activemq.ActiveMQBroker;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.entity.trait.Resizable;
import brooklyn.entity.trait.Startable;
import brooklyn.event.AttributeSensor;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.location.Location;
import brooklyn.policy.followthesun.FollowTheSunPolicy;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import groovy.lang.Closure;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.brooklyn.util.ActorProdder;
import monterey.brooklyn.util.BasicStartableEntity;
import monterey.brooklyn.util.NoApiActorProdder;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.VenueId;

@ImplementedBy(MontereyNetworkImpl.class)
public interface MontereyNetwork extends Entity, Startable {
    
    /**
     * Raw BasicConfigKey with Class.class, so the generic bound is not checked when a value is
     * set; defaults to ActiveMQBroker.
     */
    @SetFromFlag("brokerType")
    public static final BasicConfigKey<Class<? extends MessageBroker>> BROKER_TYPE = new BasicConfigKey(Class.class, 
            "monterey.broker.type", "Broker type", ActiveMQBroker.class);
    
    /**
     * The default map is one instance created when the interface loads, so every network that has
     * no value of its own reads that same object; the list and map defaults of the keys below
     * behave the same way.
     */
    @SetFromFlag("brokerConfig")
    public static final BasicConfigKey<Map> BROKER_CONFIG = new BasicConfigKey<Map>(Map.class, 
            "monterey.broker.config", "Broker configuration", Maps.newLinkedHashMap());
    
    @SetFromFlag("externalBrokers")
    public static final BasicConfigKey<List<String>> EXTERNAL_BROKERS = new BasicConfigKey(List.class, 
            "monterey.broker.external", "Pre-existing broker URLs", Lists.newArrayList());
    
    @SetFromFlag("bundles")
    public static final BasicConfigKey<List<String>> BUNDLES = new BasicConfigKey(List.class, 
            "monterey.bundles", "Bundles", Lists.newArrayList());
    
    /**
     * Actors whose spec names no strategy fall back to this value, "pojo" unless configured.
     */
    @SetFromFlag("defaultActorStrategy")
    public static final BasicConfigKey<String> DEFAULT_ACTOR_STRATEGY = new BasicConfigKey(String.class, 
            "monterey.actors.defaultStrategy", "Default actor strategy", "pojo");
    
    @SetFromFlag("actorTypes")
    public static final BasicConfigKey<Map<String, Map<String, ?>>> ACTOR_TYPES = new BasicConfigKey(Map.class, 
            "monterey.actors.types", "Actor types", Maps.newLinkedHashMap());

    @SetFromFlag("initialActors")
    public static final BasicConfigKey<List<Map<String, ?>>> INITIAL_ACTORS = new BasicConfigKey(List.class, 
            "monterey.actors.initial", "Initial actors", Lists.newArrayList());

    /**
     * Looked up under the key name monterey.network.venuesPerLocation, which differs from the flag
     * name; defaults to 0.
     */
    @SetFromFlag("minVenuesPerLocation")
    public static final BasicConfigKey<Integer> MIN_VENUES_PER_LOCATION = new BasicConfigKey(Integer.class, 
            "monterey.network.venuesPerLocation", "Minimum number of venues Venue Java opts", 0);
    
    /**
     * Venue and broker clusters each start with one member per location unless these are set.
     */
    @SetFromFlag("initialNumVenuesPerLocation")
    public static final BasicConfigKey<Integer> INITIAL_NUM_VENUES_PER_LOCATION = new BasicConfigKey(Integer.class, 
            "monterey.cluster.initialNumVenues", "Initial number of venues per cluster", 1);
    
    @SetFromFlag("initialNumBrokersPerLocation")
    public static final BasicConfigKey<Integer> INITIAL_NUM_BROKERS_PER_LOCATION = new BasicConfigKey(Integer.class, 
            "monterey.cluster.initialNumBrokers", "Initial number of brokers per cluster", 1);
    
    /**
     * Defaults to USE_DURABLE_SUBSCRIPTION when no mode is given.
     */
    @SetFromFlag("actorMigrationMode")
    public static final BasicConfigKey<ActorMigrationMode> ACTOR_MIGRATION_MODE = new BasicConfigKey<ActorMigrationMode>(ActorMigrationMode.class,
            "monterey.network.actorMigrationMode", "The actor migration mode", ActorMigrationMode.USE_DURABLE_SUBSCRIPTION);

    /**
     * Both factories default to null, so no factory is present unless supplied as a flag or
     * config.
     */
    @SetFromFlag("brokerFactory")
    public static final BasicConfigKey<EntityFactory<? extends MessageBroker>> BROKER_FACTORY = new BasicConfigKey(EntityFactory.class, 
            "monterey.network.brokerFactory", "Factory for creqting new message brokers", null);

    @SetFromFlag("venueFactory")
    public static final BasicConfigKey<EntityFactory<? extends Venue>> VENUE_FACTORY = new BasicConfigKey(EntityFactory.class, 
            "monterey.network.venueFactory", "Factory for creqting new message venues", null);

    /**
     * Integer.MAX_VALUE as default means the cap only takes effect when set lower than the number
     * of locations passed at start.
     */
    @SetFromFlag("maxLocations")
    public static final BasicConfigKey<Integer> MAX_LOCATIONS = new BasicConfigKey(Integer.class, 
            "monterey.network.maxLocations", "maximum number of locations to use (if passed more during startup then don't use them all)", Integer.MAX_VALUE);
    
    /**
     * Status reported as a free-form string rather than the Lifecycle enum used by SERVICE_STATE.
     */
    public static final BasicAttributeSensor<String> NETWORK_STATUS = new BasicAttributeSensor<String>(String.class, 
            "monterey.network.status", "Monterey Network Status");
    
    /**
     * Sensors below are declared with raw classes, so values read back are cast unchecked to their
     * declared generic types; their descriptions are empty.
     */
    public static final BasicAttributeSensor<DynamicFabric> BROKER_FABRIC = new BasicAttributeSensor(DynamicFabric.class, 
            "monterey.network.brokerFabric", "");
    
    public static final BasicAttributeSensor<DynamicFabric> VENUE_FABRIC = new BasicAttributeSensor(DynamicFabric.class, 
            "monterey.network.venueFabric", "");
    
    public static final BasicAttributeSensor<BasicStartableEntity> EXTERNAL_VENUES = new BasicAttributeSensor(BasicStartableEntity.class, 
            "monterey.network.externalVenues", "");
    
    public static final BasicAttributeSensor<DynamicGroup> ACTORS_GROUP = new BasicAttributeSensor(DynamicGroup.class, 
            "monterey.network.actorsGroup", "");
    
    public static final BasicAttributeSensor<Entity> BROKER_WRAPPERS = new BasicAttributeSensor(Entity.class, 
            "monterey.network.brokerWrappers", "");
    
    // TODO Make use of this for rebind, as fallback if actor type isn't present in new bundles. Similar for all other actor types.
    public static final BasicAttributeSensor<Map<String, ActorType>> REGISTERED_ACTOR_TYPES = new BasicAttributeSensor(Map.class, 
            "monterey.network.actoryTypes", "");
    
    /**
     * The same sensor object as Attributes.SERVICE_STATE, re-exported so it is reachable through
     * this type.
     */
    public static final BasicAttributeSensor<Lifecycle> SERVICE_STATE = Attributes.SERVICE_STATE;
    
    /**
     * Serializable record of a registered actor type: name, strategy, config and bundle set. The
     * fields are final, but the map and set are stored as passed rather than copied, so later
     * changes to them show through.
     */
    static class ActorType implements Serializable {
        final String type;
        final String strategy;
        final Map config;
        final Set bundles;
        
        ActorType(String type, String strategy, Map config, Set bundles) {
            this.type = type;
            this.strategy = strategy;
            this.config = config;
            this.bundles = bundles;
        }
        
        @Override
        public String toString() {
            // Only the type name appears in logs; strategy, config and bundles are left out.
            return Objects.toStringHelper(this)
                    .add("type", type)
                    .toString();
        }
    }
    
    /**
     * Post-start hooks for each kind of child. They default to Functions.identity(), which returns
     * its argument with no side effect, so an unset listener does nothing. These fields lack
     * static final, but every interface field is implicitly public static final anyway.
     */
    @SetFromFlag("brokerPostStartListener")
    public ConfigKey<Function<? super MessageBroker,?>> brokerPostStartListener = 
        new BasicConfigKey(Function.class, "monterey.network.brokerPostStartListener", "", Functions.identity());

    @SetFromFlag("venuePostStartListener")
    public ConfigKey<Function<? super Venue,?>> venuePostStartListener = 
        new BasicConfigKey(Function.class, "monterey.network.venuePostStartListener", "", Functions.identity());

    @SetFromFlag("brokerClusterPostStartListener")
    public ConfigKey<Function<? super Cluster,?>> brokerClusterPostStartListener = 
        new BasicConfigKey(Function.class, "monterey.network.brokerClusterPostStartListener", "", Functions.identity());

    @SetFromFlag("venueClusterPostStartListener")
    public ConfigKey<Function<? super Cluster,?>> venueClusterPostStartListener = 
        new BasicConfigKey(Function.class, "monterey.network.venueClusterPostStartListener", "", Functions.identity());

    @SetFromFlag("actorPostStartListener")
    public ConfigKey<Function<? super Actor,?>> actorPostStartListener = 
        new BasicConfigKey(Function.class, "monterey.network.actorPostStartListener", "", Functions.identity());

    @SetFromFlag("venueFabricPostStartListener")
    public ConfigKey<Function<? super Fabric,?>> venueFabricPostStartListener = 
        new BasicConfigKey(Function.class, "monterey.network.venueFabricPostStartListener", "", Functions.identity());

    @SetFromFlag("brokerFabricPostStartListener")
    public ConfigKey<Function<? super Fabric,?>> brokerFabricPostStartListener = 
        new BasicConfigKey(Function.class, "monterey.network.brokerFabricPostStartListener", "", Functions.identity());

    /**
     * MethodEffector resolves each effector by reflection on MontereyNetwork, so each string must
     * match the name of a method declared below. Only these five methods are exposed as effectors.
     */
    public static final Effector CREATE_ACTOR = new MethodEffector(MontereyNetwork.class, "createActor");
    
    public static final Effector CREATE_ACTOR_IN_VENUE = new MethodEffector(MontereyNetwork.class, "createActorInVenue");
    
    public static final Effector GET_OR_CREATE_ACTOR = new MethodEffector(MontereyNetwork.class, "getOrCreateActor");

    public static final Effector GET_OR_CREATE_ACTOR_IN_VENUE = new MethodEffector(MontereyNetwork.class, "getOrCreateActorInVenue");

    public static final Effector REGISTER_VENUE = new MethodEffector(MontereyNetwork.class, "registerVenue");

    /**
     * Redeclared only to attach the description shown to effector callers.
     */
    @Override
    @Description("Shuts down the network, including all actors")
    public void stop();
    
    @Description("Registers a venue that was started externally; connects to and configured the venue")
    Venue registerVenue(
            @NamedParameter("venueId") @Description("The id of the venue being registered") String venueId, 
            @NamedParameter("jmxConnectionUrl") @Description("The JMX URL for connecting to the venue") String jmxConnectionUrl,
            @NamedParameter("locationId") @Description("The brooklyn location id this venue is in (or null if not known)") String locationId);
    
    @Description("Creates a new actor from the given spec")
    public ActorRef createActor(@NamedParameter("actorSpec") @Description("The spec of the actor to be created") ActorSpec actorSpec);


    /**
     * The venue is given as a String id here, matching the string form accepted by
     * getVenue(String).
     */
    @Description("Creates a new actor in the given venue")
    public ActorRef createActorInVenue(
            @NamedParameter("actorSpec") @Description("The spec of the actor to be created") ActorSpec actorSpec,
            @NamedParameter("venueId") @Description("The venue to use") String venueId);

    @Description("Creates a new actor if there is not already an actor with actorRef equal to the given id")
    public ActorRef getOrCreateActor(@NamedParameter("actorSpec") @Description("The spec of the actor to be created") ActorSpec actorSpec);


    /**
     * Same lookup-before-create rule as getOrCreateActor, with creation pinned to the named venue.
     */
    @Description("Creates a new actor in venueId if there is not already an actor with actorRef equal to the given id")
    public ActorRef getOrCreateActorInVenue(
            @NamedParameter("actorSpec") @Description("The spec of the actor to be created") ActorSpec actorSpec,
            @NamedParameter("venueId") @Description("The venue to use") String venueId);

    public FollowTheSunPolicy createFollowTheSunPolicy(AttributeSensor sensor);

    public void createLoadBalancingPolicy(Location location, AttributeSensor sensor);
    
    /**
     * Overloads of the same policy setup, differing in whether a Groovy Closure or a Guava
     * Predicate is supplied with the location and sensor.
     */
    public void createLoadBalancingPolicy(Location location, Closure closure, AttributeSensor sensor);
    
    public void createLoadBalancingPolicy(Location location, Predicate predicate, AttributeSensor sensor);

    public void createResizingPolicy(Location location);
    
    public void createResizingPolicy(Map flags, Location location);
    
    /**
     * Variants taking a Resizable accept the resize target as an argument; the flags variants also
     * accept a flags map.
     */
    public void createResizingPolicy(Location location, Resizable resizable);
     
    public void createResizingPolicy(Map flags, Location location, Resizable resizable);

    public ActorProdder createActorProdder();
    
    /**
     * The boolean variant chooses between a prodder with or without the API;
     * createNoApiActorProdder returns the no-API type directly.
     */
    public ActorProdder createActorProdder(boolean withApi);

    public NoApiActorProdder createNoApiActorProdder();

    public JmsAdmin newJmsAdmin(String clientId, VenueId creatorVenueId, Map<String,String> jmsProperties);

    public void addActorType(String type, String strategy, Map config, Set bundles);
    
    public ActorType getTypeForActorSpec(ActorSpec spec);
    
    public void execVenueAdditionTransition(VenueId venueId, Venue entity);

    public void execVenueShutdownTransition(VenueId venueId);
    
    public void execActorTerminationTransition(ActorRef actorRef);

    /**
     * The final modifiers on these parameters have no effect in an interface declaration and do
     * not bind implementations.
     */
    public void execActorMigrationTransition(final ActorRef actorRef, final VenueId fromVenue, final VenueId toVenue);

    /**
     * Gives access to the registry that resolves venue, broker and actor ids to entities and lock
     * managers.
     */
    public MontereyEntityRegistry getMontereyEntityRegistry();
    
    public DynamicFabric getBrokerFabric();

    public DynamicFabric getVenueFabric();

    public DynamicGroup getActorsGroup();

    /**
     * Kept alongside getActorsGroup, which has the same return type and is not deprecated.
     */
    @Deprecated
    public DynamicGroup getActors();

    public Collection<DynamicCluster> getVenueClusters();

    public Collection<DynamicCluster> getBrokerClusters();

    public Actor getActor(ActorRef actorRef);
    
    /**
     * Venues can be looked up by typed VenueId or by its string form.
     */
    public Venue getVenue(VenueId venueId);

    public Venue getVenue(String venueId);

    public List<Venue> getVenues();

    public List<MessageBroker> getBrokers();

    /**
     * Declared for re-establishing the network after rebind; REGISTERED_ACTOR_TYPES is among the
     * state published as a sensor.
     */
    public void rebind();
}
