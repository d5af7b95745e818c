/*
 * Sends analysis status records to an ActiveMQ queue as JSON. The constructor opens a connection,
 * a session and a persistent producer from the MGC server properties. updateAnalysisStatus then
 * sends one message and closes the connection in its finally block, so each instance delivers at
 * most one message and a new instance is needed for the next.
 */
package com.taldetec.kepler.jms.activemq;

import com.google.gson.Gson;
import com.taldetec.kepler.ws.util.KhClientUtil;
import com.taldetec.ngs.ws.data.AnalysisStatus;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class AnalysisStatusUpdateClient {
	private Connection connection;
	private Session session;
	private boolean transacted = false;
    private ConnectionFactory connectionFactory;
	private MessageProducer messageProducer;
	private static Logger logger = Logger.getLogger(AnalysisStatusUpdateClient.class);

    /**
     * A failure during setup is only logged, which can leave the session or producer null; a later
     * send then fails with a caught exception and returns 404.
     */
    public AnalysisStatusUpdateClient() {
        setup();
    }
    
    /**
     * Called from setup only after the session exists. PERSISTENT delivery has the broker store
     * the message instead of keeping it only in memory.
     */
    private void createProducer (Properties mgcServerProperties) throws JMSException {
        String queueName = mgcServerProperties.getProperty("jms.activemq.statusupdate.queue");
        Queue queue = session.createQueue(queueName);
        messageProducer = session.createProducer(queue);
        messageProducer.setDeliveryMode(DeliveryMode.PERSISTENT);
    }
    
	public int updateAnalysisStatus(AnalysisStatus analysisStatus) {
		  // 404 stays the result for any failure, including a null session or producer left by
		  // setup; only a completed send changes it to 200.
		  int responseStatus = 404;
		  try {
			TextMessage textMessage = session.createTextMessage();
			Gson gson = new Gson();
			String analysisStatusJsonstr = gson.toJson(analysisStatus);
			logger.info("analysisStatusJsonstr = "+analysisStatusJsonstr);
			// The JSON goes into a string property named analysisStatus while the message body
			// stays empty, so consumers must read the property.
			textMessage.setStringProperty("analysisStatus",analysisStatusJsonstr);
			messageProducer.send(textMessage);
			responseStatus = 200;
		} catch (JMSException e) {
			logger.error("Error in sending JMS message to update analysis status for PID "+analysisStatus.getPid(),e);
		} catch (Exception e) {
			logger.error("Unknown Error in sending JMS message to update analysis status for PID "+analysisStatus.getPid(),e);
		}
		  finally {
			// This close runs after every attempt, whether it succeeded or not, which is why the
			// instance cannot send a second time.
			try {
	              if (connection != null)
	                  connection.close();
	          } catch (JMSException ex) {
	              logger.error("Error in closing JMS connection sending JMS message to update analysis status for PID "+analysisStatus.getPid(), ex);
	          }
		  }

	      return responseStatus;
	}
    private void setup(){
    	Properties mgcServerProperties = KhClientUtil.getMGCServerProperties();
    	String brokerURL = mgcServerProperties.getProperty("jms.activemq.statusupdate.endpoint");
    	try {
			connectionFactory = new ActiveMQConnectionFactory(brokerURL);
			connection = connectionFactory.createConnection();
			connection.start();
			// transacted is false, so each send is delivered at once without a commit.
			session = connection.createSession (transacted, Session.AUTO_ACKNOWLEDGE);
			logger.info("Connection with broker "+brokerURL+" for analysis status update stablished successfully");
 		try {
			createProducer(mgcServerProperties);
			logger.info("Message Producer has been created succesfully ...");			
		} catch (JMSException e) {
			logger.error("Error while creating message producer",e);
		}
    	}
	    catch (Exception e1) {
			logger.error("Error while connecting broker" + brokerURL + "analysis status update"  , e1);
		}
    }
}
