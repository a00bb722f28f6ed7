/*
 * Tests a JMS client by starting a non-persistent in-memory broker at the JNDI provider URL,
 * capturing standard output, running the client on a daemon thread and publishing ten tagged
 * messages to the "beancache" topic. The rates the client prints are then parsed and summed. A
 * second test checks that the client returns within ten seconds when no broker listens.
 * waitForLines polls the captured output until enough rate lines appear.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class JMSClientTest {

	private static final Pattern RATE = Pattern.compile("Rate of messages with selector 'TYPE = 'CACHE'': (\\S+) messages per second\\.");

	@Test
	public void printsRateOfCacheMessagesOnly () throws Exception {
		Properties jndi = new Properties();
		jndi.load(getClass().getResourceAsStream("/defaultjndi.properties"));
		String url = jndi.getProperty(Context.PROVIDER_URL);
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Thread client = new Thread(() -> JMSClient.main(new String[0]));
			// Daemon, so a client that never returns cannot keep the JVM alive.
			client.setDaemon(true);
			client.start();
			// Publishing starts only after the client has printed its first rate line.
			waitForLines(printed, 1);

			TopicConnection connect = new ActiveMQConnectionFactory(url).createTopicConnection();
			TopicSession session = connect.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicPublisher publisher = session.createPublisher(session.createTopic("beancache"));
			for (int i = 0; i < 10; i++) {
				Message m = session.createTextMessage("x");
				// i % 3 == 0 holds for 0, 3, 6 and 9, giving four OTHER and six CACHE messages.
				m.setStringProperty("TYPE", i % 3 == 0 ? "OTHER" : "CACHE");
				publisher.publish(m);
			}
			connect.close();

			double sum = 0;
			Matcher rates = RATE.matcher(waitForLines(printed, 4));
			while (rates.find()) {
				sum += Double.parseDouble(rates.group(1));
			}
			// The rates must sum to exactly six, one per CACHE message.
			assertEquals(6.0, sum, 0.0);
		} finally {
			// Runs even on failure, so later tests print normally and the broker's port is
			// released.
			System.setOut(out);
			broker.stop();
		}
	}

	@Test(timeout = 10000)
	public void endsWhenNoBrokerListens () {
		JMSClient.main(new String[0]);
	}

	private static String waitForLines (ByteArrayOutputStream printed, int lines) throws InterruptedException {
		// Polls 100 times at 100 ms, about ten seconds, before failing.
		for (int i = 0; i < 100; i++) {
			String text = printed.toString();
			// The limit -1 keeps trailing empty pieces, so n occurrences yield n + 1 pieces; more
			// than "lines" pieces means at least "lines" occurrences.
			if (text.split("Rate of messages", -1).length > lines) {
				return text;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("fewer than " + lines + " rate lines printed");
	}
}
