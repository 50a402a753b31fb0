/*
 * Builds an in-process test environment for a Monterey network on localhost: setup creates a
 * management context, two locations, a managed BasicApplication, a platform JMX service, an
 * ActiveMQ broker factory and two entity factories that wire InmemoryVenue and InmemoryBroker
 * entities to those shared services. createMonterey builds a MontereyNetwork under the app with
 * those factories, and startMonterey also starts the app. The expected order is setup, one create
 * or start call, then shutdown, which clears the fields so the same instance can be set up again.
 */
package monterey.brooklyn.inmemory;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractConfigurableEntityFactory;
import brooklyn.entity.basic.ApplicationBuilder;
import brooklyn.entity.basic.BasicApplication;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.basic.EntityFactory;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.location.basic.LocalhostMachineProvisioningLocation;
import brooklyn.management.EntityManager;
import brooklyn.management.internal.LocalManagementContext;
import brooklyn.util.MutableMap;
import brooklyn.util.text.Identifiers;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import groovy.lang.Closure;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import monterey.brooklyn.MontereyConfig;
import monterey.brooklyn.MontereyNetwork;
import monterey.brooklyn.Venue;
import monterey.brooklyn.util.ActorProdder;
import monterey.brooklyn.util.JmxService;
import monterey.brooklyn.util.NoApiActorProdder;
import monterey.venue.jms.activemq.ActiveMqBroker;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Beta
public class InmemoryFixture  {

    public static final Logger log = LoggerFactory.getLogger(InmemoryFixture.class);

    /**
     * Ten seconds in milliseconds (10*1000 = 10000); TIMEOUT holds the same value.
     */
    public static final int TIMEOUT_MS = 10*1000;
    @Deprecated public static final int TIMEOUT = TIMEOUT_MS;
    
    /** set of all created networks that have not yet been shut down */
    public static Set networks = Sets.newLinkedHashSet();

    /**
     * Set by setup and terminated by shutdown; getEntityManager and both entity factories read it,
     * so they need setup to have run first.
     */
    protected LocalManagementContext managementContext;

    /**
     * Named london; startMonterey starts the app only in this location, while loc2 is created but
     * not used by any method here.
     */
    public LocalhostMachineProvisioningLocation loc;
    
    public LocalhostMachineProvisioningLocation loc2;
    
    public BasicApplication app;
    
    public JmxService jmxService;
    
    public MontereyNetwork montereyNetwork;
    
    /**
     * Every venue and broker entity made through the factories below receives this one factory by
     * default, and newProdder draws its broker from it; shutdown calls shutdownAll on it.
     */
    public Broker.BrokerFactory embeddedBrokerFactory;
    
    public EntityFactory<? extends Venue> venueFactory;
    
    public EntityFactory<? extends MessageBroker> brokerFactory;

    public void setup() {
        if (log.isDebugEnabled()) log.debug("Starting setup for "+this);
        managementContext = newManagementContext();
        loc = new LocalhostMachineProvisioningLocation(MutableMap.of("name", "london", "address", "localhost"));
        loc2 = new LocalhostMachineProvisioningLocation(MutableMap.of("name", "tokyo", "address", "localhost"));
        
        // Checked only when JVM assertions are enabled, and only after the management context and
        // locations have already been replaced; it stops a second setup from overwriting a live
        // app, JMX service and broker factory.
        assert (app == null) && (jmxService == null) && (embeddedBrokerFactory == null) : "already started: app="+app+"; jmxService="+jmxService+"; embeddedBrokerFactory="+embeddedBrokerFactory;

        app = ApplicationBuilder.newManagedApp(BasicApplication.class, managementContext);
        jmxService = JmxService.newPlatformInstance();
        embeddedBrokerFactory = new ActiveMqBroker.ActiveMqBrokerFactory();
        
        venueFactory = new AbstractConfigurableEntityFactory<Venue>() {
            @Override
            public Venue newEntity2(Map flags, Entity parent) {
                // Each venue gets a fresh random 8-character id; since putAll(flags) comes after
                // the defaults, a caller's venueId, jmxServiceUrl or mbeanServer flag replaces the
                // value put here.
                String venueId = Identifiers.makeRandomId(8);
                Map venueFlags = MutableMap.builder()
                        .put("venueId", venueId)
                        .put("jmxServiceUrl", jmxService.getJmxServiceUrl())
                        .put("mbeanServer", jmxService.getMBeanServer())
                        .put("brokerFactory", embeddedBrokerFactory) // overridden by a brokerFactory in flags
                        .putAll(flags)
                        .build();
                return managementContext.getEntityManager().createEntity(EntitySpecs.spec(InmemoryVenue.class)
                        .parent(parent)
                        .configure(venueFlags));
            }
        };
        brokerFactory = new AbstractConfigurableEntityFactory<MessageBroker>() {
            @Override
            public MessageBroker newEntity2(Map flags, Entity parent) {
                // Caller flags are applied after the default, so a brokerFactory in flags replaces
                // embeddedBrokerFactory for that broker entity.
                Map brokerFlags = MutableMap.builder()
                        .put("brokerFactory", embeddedBrokerFactory)
                        .putAll(flags)
                        .build();

                return managementContext.getEntityManager().createEntity(EntitySpecs.spec(InmemoryBroker.class)
                        .parent(parent)
                        .configure(brokerFlags));
            }
        };
    }

    /**
     * Tears down in dependency order: entities under the app first, then every embedded broker,
     * then the JMX service, then the management context; each step is skipped when setup or
     * createMonterey never ran.
     */
    public void shutdown() throws Exception {
        if (montereyNetwork != null) {
            if (networks != null) {
                networks.remove(montereyNetwork);
            }
            if (app != null) {
                Entities.destroyAll(app);
            }
        }
        if (embeddedBrokerFactory != null) {
            embeddedBrokerFactory.shutdownAll();
        }
        if (jmxService != null) {
            jmxService.shutdown();
        }
        
        // These fields are cleared even when their shutdown steps were skipped, which lets the
        // setup assertion pass next time; managementContext is terminated but not cleared.
        montereyNetwork = null;
        embeddedBrokerFactory = null;
        jmxService = null;
        Thread.sleep(1000);
        if (managementContext != null) {
            managementContext.terminate();
        }
        app = null;
        if (log.isDebugEnabled()) log.debug("Fnished shutdown for "+this);
    }

    /**
     * Overridable hook; setup calls it once to get the context everything else is created in.
     */
    protected LocalManagementContext newManagementContext() {
        return new LocalManagementContext();
    }

    protected EntityManager getEntityManager() { return managementContext.getEntityManager(); }
    
    public void createMonterey(Closure descriptor) {
        createMonterey(Maps.newLinkedHashMap(), descriptor);
    }
    
    public void createMonterey(Map networkArgs, Closure descriptor) {
        assert (montereyNetwork == null) : "already started";
        
        // The fixture's two factories are put first and networkArgs last, so a caller key named
        // venueFactory or brokerFactory overrides them; MontereyConfig.createNetwork then builds
        // the network under app from the descriptor closure.
        Map allNetworkArgs = MutableMap.builder()
                .put("venueFactory", venueFactory)
                .put("brokerFactory", brokerFactory)
                .putAll(networkArgs)
                .build();

        montereyNetwork = MontereyConfig.createNetwork(allNetworkArgs, app, descriptor);
        
        // Added to the static set shared by all fixture instances; shutdown removes it again.
        if (networks != null) networks.add(montereyNetwork);
    }
    
    public void createMonterey(Map allargs) {
        assert (montereyNetwork == null) : "already started";
        
        // Here the network comes straight from an entity spec, with allargs configured after the
        // two factories so it can replace them, and is put under management at once.
        montereyNetwork = getEntityManager().createEntity(EntitySpecs.spec(MontereyNetwork.class)
                .parent(app)
                .configure("venueFactory", venueFactory)
                .configure("brokerFactory", brokerFactory)
                .configure(allargs));
                
        Entities.manage(montereyNetwork);
        if (networks != null) networks.add(montereyNetwork);
    }
    
    public void startMonterey(Closure descriptor) {
        startMonterey(Maps.newLinkedHashMap(), descriptor);
    }
    
    public void startMonterey(Map networkArgs, Closure descriptor) {
        createMonterey(networkArgs, descriptor);
        // startManagement is skipped when the app is already managed; the app is then started in
        // loc only.
        if (!Entities.isManaged(app)) Entities.startManagement(app, managementContext);
        app.start(ImmutableList.of(loc));
    }
    
    public void startMonterey(Map networkArgs) {
        createMonterey(networkArgs);
        if (!Entities.isManaged(app)) Entities.startManagement(app, managementContext);
        app.start(ImmutableList.of(loc));
    }

    /**
     * Returns col1's elements that are not in toremove, keeping col1's order; for example col1 [a,
     * b, c] with toremove [b] gives [a, c], and removeAll drops every occurrence of a match.
     */
    protected static List<Entity> findExtras(Collection<? extends Entity> col1, Collection<? extends Entity> toremove) {
        List<Entity> result = Lists.newArrayList(col1);
        result.removeAll(toremove);
        return result;
    }
    
    /**
     * Reads BROKER_URL from the first of the network's brokers; it needs a network to exist, and
     * Iterables.get throws IndexOutOfBoundsException when the network has no brokers.
     */
    public String getAnyBrokerUrl() {
        return Iterables.get(montereyNetwork.getBrokers(), 0).getAttribute(MessageBroker.BROKER_URL);
    }
    
    /**
     * Starts a JMS admin on the first broker the embedded factory holds, under a random pseudo
     * venue id, and wraps it in an ActorProdder with a random name; it needs setup and at least
     * one created broker, or Iterables.get throws.
     */
    public ActorProdder newProdder() throws Exception {
        Collection<Broker> brokers = embeddedBrokerFactory.getBrokers().values();
        JmsAdmin jmsAdmin = embeddedBrokerFactory.newJmsAdmin(Iterables.get(brokers, 0).getId());
        jmsAdmin.start(new VenueId("pseudoVenueId-"+Identifiers.makeRandomId(4)));
        return new ActorProdder(jmsAdmin, "prodder-"+Identifiers.makeRandomId(4));
    }
    
    /**
     * Same steps as newProdder, but wraps the admin in a NoApiActorProdder.
     */
    protected NoApiActorProdder newNoapiProdder() throws Exception {
        Collection<Broker> brokers = embeddedBrokerFactory.getBrokers().values();
        JmsAdmin jmsAdmin = embeddedBrokerFactory.newJmsAdmin(Iterables.get(brokers, 0).getId());
        jmsAdmin.start(new VenueId("pseudoVenueId-"+Identifiers.makeRandomId(4)));
        return new NoApiActorProdder(jmsAdmin, "prodder-"+Identifiers.makeRandomId(4));
    }
}
