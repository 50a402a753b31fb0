package monterey.venue.jms.spi;

import java.util.Map;

import monterey.venue.management.BrokerId;

/**
 * A JMS broker run in this JVM.
 */
public interface Broker {

    BrokerId getId();

    String getUrl();

    void start() throws Exception;

    void shutdown() throws Exception;

    /**
     * Makes brokers, and the admins that connect to them.
     */
    interface BrokerFactory {

        /** a new broker (not yet started) on free ports */
        Broker newBroker() throws Exception;

        /** the brokers made by this factory and not yet shut down */
        Map<BrokerId, Broker> getBrokers();

        /** a new admin (not yet started) for the given broker */
        JmsAdmin newJmsAdmin(BrokerId brokerId);

        /**
         * Shuts down every broker from getBrokers(); the first exception stops the loop.
         */
        void shutdownAll() throws Exception;
    }
}
