package monterey.venue.jms.qpid;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

import monterey.venue.jms.spi.DefaultJmsNaming;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.apache.qpid.client.AMQConnectionFactory;

/**
 * Connects to Qpid brokers, whose ids are Qpid connection URLs such as
 * {@code amqp://guest:guest@/localhost?brokerlist='tcp://localhost:5672'}. Qpid takes a
 * connection's client id from its URL, so it is put there.
 */
public class QpidAdmin extends JmsAdmin {

    public QpidAdmin(Map<String, String> properties) {
        super(properties);
    }

    @Override
    protected DefaultJmsNaming newNaming(VenueId venueId) {
        return new QpidJmsNaming(actorMigrationMode, venueId);
    }

    @Override
    protected Connection createConnection(BrokerId brokerId, String clientId) throws JMSException {
        String url = (clientId != null) ? brokerId.getUrl().replaceFirst("@[^/]*/", "@" + clientId + "/") : brokerId.getUrl();
        try {
            return new AMQConnectionFactory(url).createConnection();
        } catch (Exception e) {
            // Any failure of the Qpid factory becomes a JMSException naming the URL, with the
            // cause linked.
            JMSException result = new JMSException("Cannot connect to " + url + ": " + e);
            result.setLinkedException(e);
            throw result;
        }
    }
}
