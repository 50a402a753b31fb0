package monterey.brooklyn;

/**
 * The values of {@link MontereyNetwork#NETWORK_STATUS}.
 */
public class MontereyNetworkStatus {

    public enum NetworkStatus {
        /**
         * Plain states; nothing here ranks them or relies on their declared order.
         */
        STARTING, NO_NETWORK, NO_VENUES, NO_BROKERS, RUNNING, STOPPING, STOPPED
    }
}
