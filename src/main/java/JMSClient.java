/*
 * Subscribes to a JMS topic found through JNDI and prints, about once a second, how many messages
 * matching a selector arrived. main runs a Subscriber on its own thread and waits for it. The
 * subscriber builds the connection, session and consumer, registers a Listener, then loops
 * forever: it sleeps, samples the count and prints the rate. The Listener's counter is shared
 * between the JMS delivery thread and the sampling thread, both locking the listener. Only an
 * exception ends the loop, and the connection is then closed.
 */
import java.io.InputStream;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class JMSClient  {

       private static class Subscriber implements Runnable {
		private Listener m_listener;
		private String m_selector;
		private double m_rate;
		private final long m_interval = 1000; 

		
		private Subscriber (String selector) {
			m_selector = selector;
		}
			
		public void run () {
			TopicConnection connect = null;
           
			try {
				// If the resource is missing, in is null and load throws NullPointerException,
				// which the outer catch handles.
				InputStream in = this.getClass().getResourceAsStream("/defaultjndi.properties");

				Properties jndi     = new Properties();
				try (in) {
					jndi.load(in);
				}
				InitialContext svcCtx = new InitialContext(jndi);
			

                TopicConnectionFactory f = (TopicConnectionFactory)PortableRemoteObject.narrow(svcCtx.lookup("TopicConnectionFactory"), TopicConnectionFactory.class);
                connect= f.createTopicConnection();

                // A non-transacted session with lazy acknowledgement, so a redelivered duplicate
                // can be counted twice.
                TopicSession session =  connect.createTopicSession(false, Session.DUPS_OK_ACKNOWLEDGE);
                Topic topic = (Topic)PortableRemoteObject.narrow(svcCtx.lookup("topic/beancache"), Topic.class);
          
				// The false noLocal flag also delivers messages published on this same connection.
				MessageConsumer subscriber = session.createSubscriber(topic, m_selector, false);
                m_listener = new Listener();
                subscriber.setMessageListener(m_listener);
                // Delivery starts only after m_listener is set, so processMessages never locks a
                // null listener.
                connect.start();

                
                while (true) {
					Thread.sleep(m_interval);
					processMessages();
					System.out.println("Rate of messages with selector '" + m_selector + "': " + getMessageRate() + " messages per second.");
                }
			} catch (Exception e) {
				e.printStackTrace();
				if (connect != null) {
					try {
						connect.close();
					} catch (JMSException ee) {}
				}
            }
		}
		
		private void processMessages () {
			// The divisor is whole seconds by integer division: 1000 ms gives 1, so 25 messages
			// give 25.0. An interval under 1000 gives 0, and the rate Infinity (NaN with no messages).
			synchronized (m_listener) {
				m_rate = (double)m_listener.m_count / (m_interval / 1000);
				m_listener.m_count = 0;	
			}
		}
		
		private double getMessageRate () {
			return m_rate;
		}
       } 

	public static void main(String[] args) {

			try  {
				Subscriber s = new Subscriber("TYPE = 'CACHE'");
				Thread t = new Thread(s);
				t.start();
				// Blocks main until run returns, which happens only after an exception.
				t.join();

			} catch (Exception e) {
				e.printStackTrace();
			}
	   }

	private static class Listener implements MessageListener {
		public int m_count;
		/**
		 * Synchronized so increments cannot interleave with processMessages reading and resetting
		 * m_count.
		 */
		public synchronized void onMessage(Message m) {
			m_count++;
		}
	}	   
}
