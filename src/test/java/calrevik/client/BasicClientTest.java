/*
 * Starts a separate server JVM on a free loopback port once for all tests, then drives the client
 * library against it through one shared ApplicationController whose configuration points at that
 * port over plain RMI, with guest as the default account. Each test makes its own BasicClient
 * objects, logs in, and disconnects in a finally block so that a failed assertion does not leave a
 * session open for the next test. The search helper builds, scopes and sends a one-constraint
 * query, and the sources helper polls source states for up to about five seconds. One test needs
 * no server: it checks SourceState delay restoring and reads a query saved in format 8 from bytes
 * written by hand.
 */
package calrevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calrevik.data.DataFactory;
import calrevik.data.QueryImpl;
import calrevik.data.QueryInfo;
import calrevik.data.Result;
import calrevik.rmiapi.LoginException;

/**
 * The client library against the search-server stand-in, started on a free loopback port.
 */
class BasicClientTest
{
	private static Process server;
	private static ApplicationController controller;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Makes any RMI object this JVM exports advertise the loopback address, the same host the
		// server is reached on.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// Binding to port 0 lets the system pick a free port; the socket is closed right away so
		// the child process can bind that port itself.
		ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		final int port = socket.getLocalPort();
		socket.close();
		// The server runs with the same Java installation and classpath as the tests and takes the
		// port as its only argument; merging stderr into stdout lets one reader see all of its
		// output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"calrevik.server.communication.rmi.RmiApiImpl", String.valueOf(port)).redirectErrorStream(true).start();
		final BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		// Echoes the server's output until the line announcing the binding; readLine returns null
		// if the process ends first, so a null line here means the server exited before binding.
		while((line = output.readLine()) != null && !line.startsWith("RmiApi bound"))
			System.out.println(line);
		assertNotNull(line, "the stand-in server did not start");
		// Keeps reading the server's output after startup so the pipe never fills up and blocks
		// the child process.
		Thread drain = new Thread()
		{
			public void run()
			{
				try
				{
					String l;
					while((l = output.readLine()) != null)
						System.out.println("server: " + l);
				} catch(Exception e) {}
			}
		};
		// A daemon thread does not keep the test JVM alive once the tests end.
		drain.setDaemon(true);
		drain.start();
		// Every test shares this controller; the guest login and password are what a client falls
		// back to after a logout, as the last test checks.
		controller = new ApplicationController(new ClientConfig()
		{
			public String getRmiHost() { return "127.0.0.1"; }
			public int getRmiPort() { return port; }
			public boolean isRmiSslEnabled() { return false; }
			public String getRmiSslKeyStore() { return null; }
			public String getRmiSslKeyStorePassword() { return null; }
			public String getAskOnceRmiName() { return "calrevik.RmiApi"; }
			public String getDefaultLoginName() { return "guest"; }
			public String getDefaultLoginPwd() { return "guest"; }
			public String getJspDomain() { return "JSPDomain"; }
		});
	}

	@AfterAll
	static void stopServer()
	{
		// Null when startServer failed before the process was launched.
		if(server != null)
			server.destroy();
	}

	/** Creates a query for the word in the given domains and starts it. */
	private static QuerySetManager search(BasicClient client, String word, String[] domains) throws Exception
	{
		// Replaces the client's current query with a new one, so each call starts from an empty
		// query.
		QuerySetManager qsm = client.getQuerySetManager();
		qsm.createQuery();
		// One null entry per selected domain is passed as the second argument.
		qsm.selectDomains(domains, new Vector[domains.length]);
		// Operator code 1 builds the same constraint as the contains label, as DataFactoryTest
		// shows.
		qsm.addConstraints(new Vector(Arrays.asList(DataFactory.createConstraint("Text", 1, word))).elements());
		qsm.sendQuery();
		return qsm;
	}

	@Test
	void searchGetsResultsOfEachSelectedBackend() throws Exception
	{
		BasicClient client = new BasicClient(controller);
		try
		{
			client.login("alice", "wonderland", false);
			QuerySetManager qsm = search(client, "search", new String[] {"News", "Reference"});
			Set backends = new HashSet();
			// Collects the backend name of every result; a set keeps each name once, however many
			// results a backend returns.
			for(Enumeration en = qsm.getResults(null, 30); en.hasMoreElements();)
				backends.add(((Result)en.nextElement()).getBackendName());
			// Once the enumeration is exhausted the query is expected to have finished.
			assertFalse(qsm.isQueryRunning());
			// The two selected domains together cover exactly these three backends; set equality
			// ignores their order.
			assertEquals(new HashSet(Arrays.asList(new String[] {"newswire", "techjournal", "glossary"})), backends);
			// the attributes of the query's own constraints alone
			assertEquals("Text", ((CoverageAttribute)qsm.getSelectionAttributes(false, false, false, true).nextElement()).getName());
		} finally
		{
			// Disconnecting in finally frees the account for the login tests, which would
			// otherwise get the already-logged-in refusal.
			client.disconnect();
		}
	}

	@Test
	void restoringKeepsTheDelayAndTheProperties() throws Exception
	{
		SourceState source = new SourceState("newswire");
		source.begin();
		// After begin, a delay of 66 is set; restoreDelay then leaves 60, not 66.
		source.setDelay(66);
		source.restoreDelay();
		assertEquals(60, source.getDelay());
		// A second run with one unit of progress: restoreDelay then leaves the source in state 4.
		source.begin();
		source.addProgress(1);
		source.restoreDelay();
		assertEquals(4, source.getState());

		// a query saved in format 8: its properties come first
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Builds by hand the byte layout QueryControlImpl reads: the format number, the property
		// count, each property's name and length-prefixed value, then the query and its remaining
		// fields, all zero.
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(8);
		ByteArrayOutputStream note = new ByteArrayOutputStream();
		// The value is serialized on its own stream so its byte length can be written before it;
		// flush pushes the buffered bytes into note before its size is read.
		ObjectOutputStream noteOut = new ObjectOutputStream(note);
		noteOut.writeObject("kept");
		noteOut.flush();
		out.writeInt(1);
		out.writeUTF("note");
		out.writeInt(note.size());
		note.writeTo(out);
		new QueryImpl(7).writeObject(out);
		for(int i = 0; i < 6; i++) // results, icon, status, total, success, failed
			out.writeInt(0);
		// This field is a long, unlike the ints around it, so it must be written with writeLong to
		// keep the layout aligned.
		out.writeLong(0);
		for(int i = 0; i < 4; i++) // sources, previous sources, the two attribute lists
			out.writeInt(0);
		out.writeUTF("");
		// Reading succeeds only if every field above is consumed in order; the property then comes
		// back with its deserialized value.
		QueryControlImpl query = new QueryControlImpl(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("kept", query.getProp("note"));
	}

	/** Number of sources of the current query in the given state, after waiting at most 5 s for one. */
	private static int sources(QuerySetManager qsm, int state) throws InterruptedException
	{
		// Polls up to 50 times, 100 ms apart, and stops at the first pass that finds at least one
		// source in the state; that pass's full count is returned, or 0 after about 5 s.
		int count = 0;
		for(int wait = 0; count == 0 && wait < 50; wait++)
		{
			SourceInfo[] sources = qsm.getQueryInfo();
			for(int i = 0; i < sources.length; i++)
				if(sources[i].getState() == state)
					count++;
			if(count == 0)
				Thread.sleep(100);
		}
		return count;
	}

	@Test
	void stopEndsRunningQuery() throws Exception
	{
		BasicClient client = new BasicClient(controller);
		try
		{
			client.login("alice", "wonderland", false);
			QuerySetManager qsm = search(client, "search", new String[] {"News", "Reference"});
			// The test takes state 3 as the search having started and state 6, after stopQuery, as
			// it having been stopped.
			assertTrue(sources(qsm, 3) > 0, "the search did not start");
			qsm.stopQuery();
			assertTrue(sources(qsm, 6) > 0, "the search was not stopped");
			assertFalse(qsm.isQueryRunning());
			// Expects at least three sources, one per backend of the two domains; each must be in
			// state 5 or have a delay of 66.
			for(int i = 0; i < 3; i++)
				assertTrue(qsm.getQueryInfo()[i].getState() == 5 || qsm.getQueryInfo()[i].getDelay() == 66);
		} finally
		{
			client.disconnect();
		}
	}

	@Test
	void savedQueryIsRestoredAtNextLogin() throws Exception
	{
		BasicClient first = new BasicClient(controller);
		BasicClient second = new BasicClient(controller);
		try
		{
			first.login("bob", "builder", false);
			QuerySetManager qsm = first.getQuerySetManager();
			qsm.createQuery();
			// The query id is the key the saved query is later looked up by.
			long id = qsm.getCurrentQueryId();
			qsm.setQueryName(id, "my saved query");
			qsm.saveQuery();

			// the forced login ends the first session without saving its queries
			second.login("bob", "builder", true);
			// The query map is keyed by the id as a Long, so a plain long would not find it.
			QueryInfo info = (QueryInfo)second.getQuerySetManager().getQueryMap().get(new Long(id));
			assertNotNull(info);
			assertEquals("my saved query", info.getName());
		} finally
		{
			first.disconnect();
			second.disconnect();
		}
	}

	@Test
	void loginErrorsAndForcedLogin() throws Exception
	{
		BasicClient first = new BasicClient(controller);
		BasicClient second = new BasicClient(controller);
		try
		{
			// A wrong password is refused with reason 1.
			LoginException e = assertThrows(LoginException.class, () -> first.login("alice", "wrong", false));
			assertEquals(1, e.getReasonId());

			first.login("alice", "wonderland", false);
			// A second session on an account already logged in is refused with reason 2 unless
			// forced.
			e = assertThrows(LoginException.class, () -> second.login("alice", "wonderland", false));
			assertEquals(2, e.getReasonId());

			// Forcing the login succeeds while the first session is still open.
			second.login("alice", "wonderland", true);
			assertEquals("alice", second.getUserId());
			assertFalse(second.isSharedAccount());
		} finally
		{
			first.disconnect();
			second.disconnect();
		}
	}

	@Test
	void clientLogsIntoSharedAccountAfterLogout() throws Exception
	{
		BasicClient client = new BasicClient(controller);
		try
		{
			client.login("alice", "wonderland", false);
			// Disconnecting does not leave the client without an account: it falls back to the
			// configured guest login, a shared account.
			client.disconnect();
			assertNotNull(client.getQuerySetManager());
			assertTrue(client.isSharedAccount());
			assertEquals("guest", client.getUserId());
		} finally
		{
			// A second disconnect here, this time from the guest session.
			client.disconnect();
		}
	}
}
