package com.renvovia.plugins.ntsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.selletor.uclient.AppHost;
import com.selletor.uclient.servers.NetServer;
import com.selletor.uclient.servers.NetServerDirectory;

/**
 * Presence, directory, users, files and messages through the NTServerPlugin
 * that the started app's PluginManager holds, against the NetServer stand-in with its directory
 * part. One login serves the class (the plugin's state is static); the stand-in first offers DSS
 * without INDSS.
 */
@RunWith(RobolectricTestRunner.class)
public class NTServerDirectoryTest {
	/**
	 * The describe() text of a success with empty details.
	 */
	private static final String OK = "OK {\"error\":0,\"details\":\"\"}";
	private static NetServer server;
	private static NetServerDirectory directory;
	private static File folder;
	/**
	 * Static like the listeners, but reassigned in every setUp; only the first setUp logs in.
	 */
	private static CordovaPlugin plugin;
	private static AppHost.Callback calls, presence, notification;

	@Before
	public void setUp() throws Exception {
		plugin = AppHost.plugin(AppHost.start().get(), "NTServerPlugin");
		if (server == null) {
			server = new NetServer("agent7", "Pa55-word").start();
			folder = Files.createTempDirectory("netserver").toFile();
			directory = new NetServerDirectory(server, folder).extension("2001", "Ann Lee").extension("2002", "Bob Ray")
					.user("agent7", "2001", "Sales").node("n1", "Branch", "branch.example", "127.0.0.1", "sw1");
			// Removed before login, so the client starts on DSS; the presence test offers INDSS
			// later.
			server.services.remove("INDSS");
			// Listeners are registered before login so the login's events reach them.
			calls = exec("regcalllistener", "[]");
			presence = exec("regpresencelistener", "[]");
			notification = exec("notification", "[]");
			assertResult(OK, exec("login", "[\"agent7\",\"Pa55-word\",\"" + NetServer.HOST + "\"]").await(1, 10000));
			long end = System.currentTimeMillis() + 5000;
			// Login answers before every service is logged in, so the tests wait for all four.
			while (!server.loggedIn("agent7", "LVL2OAI", "DSS", "N2N", "MSG")) {
				assertTrue("services not logged in", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		}
	}

	@AfterClass
	public static void logOut() throws Exception {
		exec("logout", "[]").await(1, 5000);
		server.stop();
	}

	private static AppHost.Callback exec(String action, String args) {
		AppHost.Callback callback = new AppHost.Callback(action);
		AppHost.exec(plugin, action, args, callback);
		return callback;
	}

	private static PluginResult run(String action, String args) throws InterruptedException {
		return exec(action, args).await(1, 5000);
	}

	private static void assertResult(String expected, PluginResult result) {
		assertEquals(expected, AppHost.describe(result));
	}

	private static String event(int type, String details) {
		// Kept callbacks are described with the "(keep)" suffix.
		return "OK {\"type\":" + type + ",\"details\":" + details + "} (keep)";
	}

	@Test
	public void presenceIsMonitoredListedAndStoppedOnDssAndIndss() throws Exception {
		assertResult(OK, run("startmonitor", "[\"2002\"]"));
		// A newly monitored device first reports status 30.
		assertResult(event(50, "{\"device\":\"2002\",\"status\":\"30\"}"), presence.awaitMessage("\"2002\"", 5000));
		assertResult("ERROR {\"error\":-1,\"details\":\"\"}", run("startmonitor", "[\"2999\"]"));
		directory.presence("2002", "31");
		assertResult(event(50, "{\"device\":\"2002\",\"status\":\"31\"}"), presence.awaitMessage("\"31\"", 5000));
		assertResult("OK {\"error\":0,\"details\":[\"2002\"]}", run("listdn", "[]"));
		// The DSS stop reply is the bare outcome, as the DSSMON one.
		assertResult(OK, run("stopmonitor", "[\"2002\"]"));

		// INDSS offered later: the client moves to it and gets the node map.
		server.services.add("INDSS");
		// The service list is announced again, now with INDSS.
		server.event("SERVICE", "AVAILABLE", String.join(",", server.services));
		String nodes = presence.awaitMessage("\"type\":51", 6000).getMessage();
		assertTrue(nodes, nodes.contains("\"n1\":\"Branch\""));
		assertResult(OK, run("startmonitor", "[\"2001\"]"));
		assertResult(event(50, "{\"device\":\"2001\",\"status\":\"30\"}"), presence.awaitMessage("\"2001\"", 5000));
		assertResult(OK, run("stopmonitor", "[\"2001\"]"));
		assertResult("OK {\"error\":0,\"details\":[]}", run("listdn", "[]"));

		// A node map that comes before a presence listener is registered is dropped, the later ones not.
		ReflectionHelpers.setStaticField(NTServerPlugin.class, "prsDispatchId", null);
		server.event("INDSS", "INDSSNODELIST", "n7,Annex");
		// Gives the dropped node map 3.5 s to arrive and be discarded before a listener is
		// registered.
		for (long end = System.currentTimeMillis() + 3500; System.currentTimeMillis() < end; Thread.sleep(10)) {
			AppHost.idle();
		}
		presence = exec("regpresencelistener", "[]");
		server.event("INDSS", "INDSSNODELIST", "n8,Depot");
		presence.awaitMessage("\"n8\":\"Depot\"", 6000);
	}

	@Test
	public void directoryListsNodesAndDialNumbers() throws Exception {
		assertResult("OK {\"reason\":\"OK\",\"details\":[{\"nodeid\":\"n1\",\"friendlyname\":\"Branch\",\"domain\":"
				+ "\"branch.example\",\"ipaddr\":\"127.0.0.1\",\"switchaddr\":\"sw1\"}]}", run("listxmppnodes", "[]"));
		assertResult("OK {\"reason\":\"OK\",\"error\":0,\"details\":[{\"friendlyname\":\"Branch\",\"domain\":"
				+ "\"branch.example\"}]}", run("getwhitelist", "[]"));
		directory.node("n2", "Depot", "depot.example", "127.0.0.1", "sw2");
		// Adding a node sends a type 52 notification with empty details.
		assertResult(event(52, "\"\""), notification.await(1, 5000));

		assertResult("OK {\"error\":0,\"details\":{\"outcome\":\"0\",\"reason\":\"Directory Bob Ray\",\"response\":\"2002\"}}",
				run("getdialnumber", "[\"bob ray\"]"));
		// An unknown entry returns outcome 1 and echoes the input as the response.
		assertResult("OK {\"error\":0,\"details\":{\"outcome\":\"1\",\"reason\":\"Unknown number\",\"response\":\"x1\"}}",
				run("getdialnumber", "[\"x1\"]"));
	}

	@Test
	public void userExistsOnlyForAKnownApplication() throws Exception {
		// Order matters: userexist fails here and succeeds only after appexist for the same
		// application.
		assertResult("ERROR {\"error\":-1,\"details\":\"\"}", run("userexist", "[\"Voicemail\"]"));
		assertResult("OK {\"error\":0}", run("appexist", "[\"Voicemail\"]"));
		assertResult("OK {\"error\":0,\"details\":{\"group\":\"Sales\",\"licensemode\":1,\"p2\":0,\"p3\":0,\"p4\":0}}",
				run("userexist", "[\"Voicemail\"]"));
		assertResult("OK {\"error\":0,\"details\":{\"group\":\"Sales\",\"ext\":\"2001\",\"username\":\"agent7\","
				+ "\"changepwd\":false}}", run("userinfo", "[]"));
	}

	@Test
	public void filesAreStoredAndFetched() throws Exception {
		File cfg = new File(folder, "cfg");
		// putfile needs the folder to exist; the missing folder "none" gives error -18.
		cfg.mkdir();
		assertResult(OK, run("putfile", "[\"cfg\",\"new.txt\"]"));
		assertTrue(new File(cfg, "new.txt").isFile());
		assertResult("ERROR {\"error\":-18,\"details\":\"\"}", run("putfile", "[\"none\",\"new.txt\"]"));

		Files.write(new File(cfg, "motd.txt").toPath(), "Hello, agent".getBytes(StandardCharsets.US_ASCII));
		assertResult("OK {\"error\":0,\"details\":\"Hello, agent\"}", run("getfile", "[\"cfg\",\"motd.txt\"]"));
		assertResult("ERROR {\"error\":-18,\"details\":\"File not found\"}", run("getfile", "[\"cfg\",\"gone.txt\"]"));
	}

	@Test
	public void messagesAreSentToClientsAndReceived() throws Exception {
		// The only message client is 2001, the logged-in extension.
		assertResult("OK {\"error\":0,\"details\":[\"2001\"]}", run("getmsgclients", "[]"));
		// The only client: the message comes back to it.
		assertResult(OK, run("sendmessage", "[\"2002\",\"Hi, Bob\"]"));
		assertResult(event(100, "{\"fromExt\":\"2001\",\"toExt\":\"2002\",\"message\":\"Hi, Bob\"}"),
				calls.awaitMessage("\"type\":100", 5000));
		// Messages to an unknown extension fail.
		assertResult("ERROR {\"error\":-1,\"details\":\"\"}", run("sendmessage", "[\"2999\",\"Hi\"]"));
		directory.oneShot("Operator", "Fire drill");
		assertResult(event(101, "{\"fromExt\":\"Operator\",\"toExt\":\"2001\",\"message\":\"Fire drill\"}"),
				calls.awaitMessage("\"type\":101", 5000));
	}
}
