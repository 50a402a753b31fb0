/*
 * Implements the control operations by passing each call to the venue's MBean, which may be a
 * remote proxy. The MBean takes plain strings, so broker ids are reduced to their URLs and actor
 * refs to their ids before being passed on. Any exception the MBean call raises reaches the caller
 * unchanged.
 */
package monterey.venue.management.jmx;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;

/**
 * Drives a venue through (a proxy of) its MBean.
 */
public class VenueInboundControlToJmx implements VenueInboundControl {

    /**
     * Used only by toString, to name the venue in logs.
     */
    private final VenueId venueId;
    private final VenueControllerMBean mbean;

    public VenueInboundControlToJmx(VenueId venueId, VenueControllerMBean mbean) {
        this.venueId = venueId;
        this.mbean = mbean;
    }

    @Override
    public void setBrokerType(String brokerType, Map<String, String> properties) {
        mbean.setBrokerType(brokerType, properties);
    }

    @Override
    public void addBroker(BrokerId brokerId) {
        // The MBean receives only the URL string, and the venue rebuilds the broker id from it.
        mbean.addBroker(brokerId.getUrl());
    }

    @Override
    public void createActor(String strategy, ActorSpec spec) {
        mbean.createActor(strategy, spec);
    }

    @Override
    public Serializable moveOut(ActorRef actorRef) {
        // Whatever the MBean returns is passed back unchanged as the state for moveIn.
        return mbean.moveOut(actorRef.getId());
    }

    @Override
    public void moveIn(String strategy, ActorSpec spec, Serializable state) {
        mbean.moveIn(strategy, spec, state);
    }

    @Override
    public void terminateActor(ActorRef actorRef) {
        // The actor is identified to the venue only by its id string.
        mbean.terminateActor(actorRef.getId());
    }

    @Override
    public void shutdown() {
        mbean.shutdown();
    }

    @Override
    public String toString() {
        return "VenueInboundControlToJmx(" + venueId + ")";
    }
}
