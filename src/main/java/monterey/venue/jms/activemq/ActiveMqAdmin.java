/*
 * Lets a venue's JMS admin reach an ActiveMQ broker: it names topics with the default naming and
 * opens connections from a factory built on the broker id's URL.
 */
package monterey.venue.jms.activemq;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

import monterey.venue.jms.spi.DefaultJmsNaming;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Connects to ActiveMQ brokers. Object messages of any package are trusted.
 */
public class ActiveMqAdmin extends JmsAdmin {

    public ActiveMqAdmin(Map<String, String> properties) {
        super(properties);
    }

    @Override
    protected DefaultJmsNaming newNaming(VenueId venueId) {
        return new DefaultJmsNaming(actorMigrationMode, venueId);
    }

    @Override
    protected Connection createConnection(BrokerId brokerId, String clientId) throws JMSException {
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerId.getUrl());
        // Without this, ActiveMQ refuses to deserialize ObjectMessage payloads whose classes lie
        // outside its trusted packages, so reading a payload would fail.
        connectionFactory.setTrustAllPackages(true);
        Connection result = connectionFactory.createConnection();
        // A null client id leaves the provider's default in place; the id has to be set before the
        // connection is first used.
        if (clientId != null) result.setClientID(clientId);
        return result;
    }
}
