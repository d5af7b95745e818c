/*
 * Tests the status client against a real HTTP server on a free loopback port, whose handler
 * records each POST body in bodies and answers with the next code queued in answers. Each test
 * writes server/server.properties under a temporary systemRoot, and the manager settings under
 * $IONREPORTERMANAGERROOT. It then calls KhClient, KhClientUtil or KhClientThread and checks the
 * recorded bodies or the return values. setUp must run first, because settings reads the server's
 * port and setUp turns off the JMS path.
 */
package com.taldetec.kepler.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.taldetec.kepler.ws.util.KhClientUtil;
import com.taldetec.ngs.ws.data.AnalysisStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the status client as a caller does: settings in a temporary systemRoot, the manager
 * settings in $IONREPORTERMANAGERROOT (set by Surefire), and a server on a free loopback port.
 */
public class KhClientTest {

	/**
	 * JUnit deletes this folder after each test, so every test starts with no settings file in
	 * root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The server's handler thread adds to this list while the test thread reads it, hence a
	 * thread-safe list.
	 */
	private final List<String> bodies = new CopyOnWriteArrayList<String>();
	/**
	 * Each request consumes one queued code. Once the queue is empty every request gets 200, so a
	 * test queues only its failures.
	 */
	private final Queue<Integer> answers = new ConcurrentLinkedQueue<Integer>();
	private HttpServer server;
	private File root;
	private File dir;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port. settings later reads the real port back through
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ir/rest/wsVerRest/updateAnalysisStatus", this::answer);
		server.start();
		root = tmp.newFolder("root");
		dir = tmp.newFolder("analysis");
		// If the variable is unset, getenv returns null and the File constructor throws
		// NullPointerException. With the flag false the client is expected to post over HTTP
		// rather than JMS.
		write(new File(System.getenv("IONREPORTERMANAGERROOT")), "isJMSBasedAnalysisUpdateEnabled=false");
	}

	private void answer(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod()))
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		Integer code = answers.poll();
		// A length of -1 sends the status code with no response body.
		exchange.sendResponseHeaders(code == null ? 200 : code, -1);
		exchange.close();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void write(File base, String... lines) throws IOException {
		// FileWriter does not append, so each call replaces the whole file; later writes in a test
		// discard earlier settings.
		new File(base, "server").mkdirs();
		try (FileWriter w = new FileWriter(new File(base, "server/server.properties"))) {
			for (String line : lines)
				w.write(line + "\n");
		}
	}

	private void settings(String... lines) throws IOException {
		String[] all = new String[lines.length + 1];
		// The endpoint always comes first. For example, settings("a") writes the endpoint line and
		// then "a", two lines in all.
		all[0] = "kepler.statusupdate.endpoint=http://127.0.0.1:" + server.getAddress().getPort() + "/ir";
		System.arraycopy(lines, 0, all, 1, lines.length);
		write(root, all);
	}

	private static JsonNode json(String text) throws IOException {
		return new ObjectMapper().readTree(text);
	}

	@Test
	public void postsTheStatusOnceUnlessDisabled() throws Exception {
		settings();
		// A null enableStatusUpdater is expected to post exactly once.
		KhClient.updateAnalysisStatus("", dir, "variantCaller", "running", 40, root.getPath(), null, "p1", "started");
		assertEquals(1, bodies.size());
		JsonNode as = json(bodies.get(0));
		assertEquals("p1", as.get("pid").getTextValue());
		assertEquals("started", as.get("pidStatus").getTextValue());
		assertEquals(dir.getAbsolutePath(), as.get("dir").getTextValue());
		JsonNode module = as.get("modules").get(0);
		assertEquals("variantCaller", module.get("name").getTextValue());
		assertEquals("running", module.get("status").getTextValue());
		assertEquals(40, module.get("percentage").getIntValue());

		// The value "false" suppresses the post, so the count stays at 1, while an empty string
		// still posts, giving 2.
		KhClient.updateAnalysisStatus("", dir, "variantCaller", "running", 40, root.getPath(), "false", "p1", "started");
		assertEquals(1, bodies.size());
		KhClient.updateAnalysisStatus("", dir, "variantCaller", "running", 40, root.getPath(), "", "p1", "started");
		assertEquals(2, bodies.size());
	}

	@Test
	public void retriesUntilTheServerAnswers200() throws Exception {
		settings("ir.server.statusupdate.retry=3", "ir.server.statusupdate.retry.interval=10");
		// One 500 and then the default 200: with retry on and retry=3, the client should post
		// twice and stop at the first 200.
		answers.add(500);
		KhClient.updateAnalysisStatus("", dir, "m", "running", 10, root.getPath(), null, "p1", "started", true);
		assertEquals(2, bodies.size());

		// With retry off, a single 500 ends the attempt, so only one more body arrives, for 3 in
		// all.
		answers.add(500);
		KhClient.updateAnalysisStatus("", dir, "m", "running", 10, root.getPath(), null, "p1", "started", false);
		assertEquals(3, bodies.size());
	}

	@Test
	public void malformedEndpointFallsBackToTheExternalServerSettings() throws Exception {
		// The endpoint is not a URL, so the client is expected to build the address from the
		// external protocol, ip and port instead.
		write(root, "kepler.statusupdate.endpoint=not a url", "ir.server.protocol.external=http",
				"ir.server.ip.external=127.0.0.1", "ir.server.port.external=" + server.getAddress().getPort());
		AnalysisStatus as = new AnalysisStatus();
		as.setPid("p2");
		assertEquals(200, KhClientUtil.writeAnalysisStatus(as, root.getPath()));
		assertEquals("p2", json(bodies.get(0)).get("pid").getTextValue());

		server.stop(0);
		// With the server stopped, the connection fails and writeAnalysisStatus is expected to
		// return -1 rather than throw.
		assertEquals(-1, KhClientUtil.writeAnalysisStatus(as, root.getPath()));
	}

	@Test
	public void postsByHttpsOnlyToATrustedCertificateForTheHostName() throws Exception {
		File keys = new File(tmp.getRoot(), "keys.p12");
		// The certificate names localhost in both CN and SAN, so only that host name should match
		// it.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "ir", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
				"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/ir/rest/wsVerRest/updateAnalysisStatus", this::answer);
		https.start();
		String port = ":" + https.getAddress().getPort() + "/ir";
		AnalysisStatus as = new AnalysisStatus();
		try {
			write(root, "kepler.statusupdate.endpoint=https://localhost" + port);
			// No trust store is set yet, so the self-signed certificate is not trusted and the
			// post fails.
			assertEquals(-1, KhClientUtil.writeAnalysisStatus(as, root.getPath()));
			System.setProperty("javax.net.ssl.trustStore", keys.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			assertEquals(200, KhClientUtil.writeAnalysisStatus(as, root.getPath()));
			write(root, "kepler.statusupdate.endpoint=https://127.0.0.1" + port);
			assertEquals(-1, KhClientUtil.writeAnalysisStatus(as, root.getPath()));
			assertEquals(1, bodies.size());
		} finally {
			// These are JVM-wide properties, so they are cleared to keep other tests from
			// inheriting them.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			https.stop(0);
		}
	}

	@Test
	public void sendsTheStatusToTheQueueWhenJmsIsEnabledAndFailsWithoutBroker() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 again picks a free port, and getConnectUri reports the actual address given to
		// the client.
		String url = broker.addConnector("tcp://127.0.0.1:0").getConnectUri().toString();
		broker.start();
		try {
			write(new File(System.getenv("IONREPORTERMANAGERROOT")), "isJMSBasedAnalysisUpdateEnabled=true",
					"jms.activemq.statusupdate.endpoint=" + url, "jms.activemq.statusupdate.queue=statusQueue");
			settings();
			KhClient.updateAnalysisStatus("", dir, "m", "completed", 100, root.getPath(), null, "p3", "done");

			Connection connection = new ActiveMQConnectionFactory(url).createConnection();
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The status JSON travels in the analysisStatus string property; the message text
			// itself is expected to be null.
			Message message = session.createConsumer(session.createQueue("statusQueue")).receive(5000);
			JsonNode as = json(message.getStringProperty("analysisStatus"));
			assertEquals("p3", as.get("pid").getTextValue());
			assertEquals("completed", as.get("modules").get(0).get("status").getTextValue());
			assertNull(((TextMessage) message).getText());
			// The 200 ms receive returning null shows that exactly one message was sent, and the
			// empty bodies list shows no HTTP post happened.
			assertNull(session.createConsumer(session.createQueue("statusQueue")).receive(200));
			connection.close();
			assertTrue(bodies.isEmpty());
		} finally {
			broker.stop();
		}
		// After the broker has stopped, call is expected to report failure with false.
		assertFalse(new KhClientThread("", dir, "m", "completed", 100, root.getPath(), "p3", "done").call());
	}

	@Test
	public void runSendsTheJobIdAsPidStatusAndNoPid() throws Exception {
		settings();
		// run is expected to send the job id as pidStatus with a null pid and no percentage, even
		// though 0 is passed.
		new KhClientThread("job7", dir, "m", "failed", 0, root.getPath(), "p1", "started").run();
		JsonNode as = json(bodies.get(0));
		assertEquals("job7", as.get("pidStatus").getTextValue());
		assertTrue(as.get("pid").isNull());
		assertTrue(as.get("modules").get(0).get("percentage").isNull());
	}

	@Test
	public void encodesToBase64() {
		// The expected value is a fixed encoding of the input, so any change in the encoder's
		// alphabet or padding shows here.
		assertEquals("a2VwbGVy", KhClientUtil.encodeToBase64("kepler"));
	}
}
