package monterey.control;

import monterey.venue.management.BrokerId;

/**
 * The control plane's view of one broker.
 */
public interface BrokerManager extends Lockable {

    BrokerId getId();

    BrokerId getBrokerId();

    boolean isRunning();

    boolean isTerminated();

    void setTerminated();
}
