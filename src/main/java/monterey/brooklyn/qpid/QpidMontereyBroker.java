package monterey.brooklyn.qpid;

import brooklyn.entity.messaging.qpid.QpidBroker;

/**
 * A Qpid broker for Monterey venues.
 */
public interface QpidMontereyBroker extends QpidBroker {
}
