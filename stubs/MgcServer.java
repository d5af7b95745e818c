/*
 * Stand-in for the manager server's status listener, which cannot be had here; it is not that
 * server. It starts the real ActiveMQ broker (embedded, not persistent) at the
 * jms.activemq.statusupdate.endpoint of $IONREPORTERMANAGERROOT/server/server.properties, consumes
 * the jms.activemq.statusupdate.queue and prints each message's analysisStatus property (the status
 * JSON), until stopped.
 */
import com.taldetec.kepler.ws.util.KhClientUtil;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class MgcServer {

	public static void main(String[] args) throws Exception {
		Properties mgcServerProperties = KhClientUtil.getMGCServerProperties();
		String endpoint = mgcServerProperties.getProperty("jms.activemq.statusupdate.endpoint");
		String queueName = mgcServerProperties.getProperty("jms.activemq.statusupdate.queue");

		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(endpoint);
		broker.start();

		Connection connection = new ActiveMQConnectionFactory(endpoint).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(session.createQueue(queueName));
		System.out.println("MgcServer stand-in: broker at " + endpoint + ", consuming queue " + queueName);
		while (true)
			System.out.println("analysisStatus: " + consumer.receive().getStringProperty("analysisStatus"));
	}
}
