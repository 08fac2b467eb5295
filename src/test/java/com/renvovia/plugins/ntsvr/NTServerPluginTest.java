package com.renvovia.plugins.ntsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.selletor.uclient.AppHost;
import com.selletor.uclient.servers.NetServer;

/**
 * The session and listener actions through the NTServerPlugin that the started app's
 * PluginManager holds, against the NetServer stand-in. The plugin's state is static, so every
 * test ends logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class NTServerPluginTest {
	private static final String USER = "agent7";
	private static final String PASSWORD = "Pa55-word";
	private static final String OK = "OK {\"error\":0,\"details\":\"\"}";
	/**
	 * Replaced by a new server after the lost-server test stops it; stopServer stops whichever is
	 * current.
	 */
	private static NetServer server;
	private CordovaPlugin plugin;
	private AppHost.Callback calls;

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			server = new NetServer(USER, PASSWORD).start();
		}
		plugin = AppHost.plugin(AppHost.start().get(), "NTServerPlugin");
		// Registered before login so the connection events reach it.
		calls = exec("regcalllistener", "[]");
	}

	@After
	public void logOut() throws Exception {
		exec("logout", "[]").await(1, 5000);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private AppHost.Callback exec(String action, String args) {
		AppHost.Callback callback = new AppHost.Callback(action);
		AppHost.exec(plugin, action, args, callback);
		return callback;
	}

	private AppHost.Callback login(String password) {
		return exec("login", "[\"" + USER + "\",\"" + password + "\",\"" + NetServer.HOST + "\"]");
	}

	private static void assertResult(String expected, PluginResult result) {
		assertEquals(expected, AppHost.describe(result));
	}

	/**
	 * Polls every 10 ms and fails after 5 s.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void loginReportsSuccessAndTheConnection() throws Exception {
		AppHost.Callback login = login(PASSWORD);
		assertResult(OK, login.await(1, 10000));
		assertResult("OK {\"type\":13,\"details\":{\"connected\":true,\"info\":\"NET_SERVER\"}} (keep)",
				calls.awaitMessage("NET_SERVER", 1000));
		assertResult("OK {\"type\":13,\"details\":{\"connected\":true,\"info\":\"LVL2OAI_SERVICE\"}} (keep)",
				calls.awaitMessage("LVL2OAI", 1000));
		// Login answers before every service is logged in.
		until(() -> server.loggedIn(USER, "LVL2OAI", "DSS", "N2N"));
		// ACD is logged in only after enableacd, so no second result reaches the login.
		assertFalse(server.loggedIn(USER, "ACD"));
		assertTrue(NTServerPlugin.getNsClientInstance().checkNetwork());

		// Logging in again while logged in starts no login, and arms no 30 s timer that would
		// close this connection.
		login(PASSWORD);
		assertFalse(NsTimer.getInstance().removeTimer(NsTimer.LOGIN_TIMEOUT));
	}

	@Test
	public void wrongPasswordIsRefusedAndUpdatepwServesTheReconnect() throws Exception {
		// Differs from the real password only in case; it is refused with error -10 and no
		// session.
		PluginResult refused = login("pa55-word").await(1, 10000);
		assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
		assertTrue(refused.getMessage(), refused.getMessage().startsWith("{\"error\":-10,"));
		assertFalse(server.loggedIn(USER));

		// updatepw answers at once; the stored password is the one the reconnect uses.
		assertResult(OK, exec("updatepw", "[\"" + PASSWORD + "\"]").await(1, 1000));
		assertResult(OK, exec("reconnect", "[]").await(1, 10000));
		assertTrue(server.loggedIn(USER, "LVL2OAI"));
	}

	@Test
	public void lostOrMissingServerIsReportedAndRetriesFollowTheSettings() throws Exception {
		login(PASSWORD).await(1, 10000);
		// Turns automatic relogin off, so losing the server must not schedule a reconnect.
		exec("setAutoRelogin", "[\"0\"]");
		// Taken before the stop, because the thread ends once the disconnect is handled.
		Thread reader = ReflectionHelpers.getField(NTServerPlugin.getNsClientInstance(), "m_readerThread");
		server.stop();
		calls.awaitMessage("\"connected\":false,\"info\":\"NET_SERVER\"", 5000);
		// The reader thread ends once the disconnect is handled (and a relogin would be armed).
		reader.join(5000);
		assertFalse("relogin scheduled", NsTimer.getInstance().removeTimer(NsTimer.NSSOCKET_RECONNECT_TIMER_ID));

		// No server: the socket error, once, and no login timer left to close a later connection.
		AppHost.Callback login = login(PASSWORD);
		assertResult("ERROR {\"error\":-1,\"details\":\"Connection timeout\"}", login.await(1, 10000));
		calls.awaitMessage("\"connected\":false,\"info\":\"Connection timeout\"", 1000);
		assertFalse(NsTimer.getInstance().removeTimer(NsTimer.LOGIN_TIMEOUT));

		// Assigned to the static field so stopServer stops this one too.
		server = new NetServer(USER, PASSWORD).start();
		assertResult(OK, login(PASSWORD).await(1, 10000));
		assertResult(OK, exec("stopRetry", "[]").await(1, 5000));
		// After stopRetry, the server sees the user logged out and no relogin timer is left.
		until(() -> !server.loggedIn(USER));
		assertFalse("relogin scheduled", NsTimer.getInstance().removeTimer(NsTimer.NSSOCKET_RECONNECT_TIMER_ID));
	}

	@Test
	public void logoutEndsTheSessionThatCheckconnectionSees() throws Exception {
		AppHost.Callback login = exec("loginWithExt", "[\"" + USER + "\",\"" + PASSWORD + "\",\"" + NetServer.HOST
				+ "\",\"2001\"]");
		assertResult(OK, login.await(1, 10000));
		// loginWithExt monitors the given extension on the first connection.
		until(() -> server.connections.get(0).monitors.contains("2001"));
		assertResult(OK, exec("checkconnection", "[]").await(1, 5000));

		// Logout's result has no details field.
		assertResult("OK {\"error\":0}", exec("logout", "[]").await(1, 5000));
		until(() -> server.connections.isEmpty());
		// Once logged out, checkconnection fails with -6.
		assertResult("ERROR {\"error\":-6,\"details\":\"\"}", exec("checkconnection", "[]").await(1, 5000));
	}

	@Test
	public void getversionReportsTheServersVersion() throws Exception {
		login(PASSWORD).await(1, 10000);
		// Set after login, yet reported, so getversion asks the server at call time.
		server.version = "8.1.12";
		assertResult("OK {\"error\":0,\"details\":{\"major\":\"8\",\"minor\":\"1\",\"patch\":\"12\"}}",
				exec("getversion", "[]").await(1, 5000));
	}

	@Test
	public void serverEventsReachTheirListeners() throws Exception {
		// Clears a notification callback that another class may have left in the static field.
		ReflectionHelpers.setStaticField(NTServerPlugin.class, "notification", null);
		login(PASSWORD).await(1, 10000);
		AppHost.Callback presence = exec("regpresencelistener", "[]");

		// A node-list change before "notification" is registered is dropped; the reader goes on.
		assertEquals(1, server.event("N2N", "NODELISTCHANGE", ""));
		// This round trip shows that the reader survived the dropped event.
		assertResult(OK, exec("checkconnection", "[]").await(1, 5000));
		AppHost.Callback notification = exec("notification", "[]");
		server.event("N2N", "NODELISTCHANGE", "");
		assertResult("OK {\"type\":52,\"details\":\"\"} (keep)", notification.await(1, 5000));

		server.event("DSS", "DSSMON", "MON,2001,31");
		assertResult("OK {\"type\":50,\"details\":{\"device\":\"2001\",\"status\":\"31\"}} (keep)",
				presence.await(1, 5000));
	}

	@Test
	public void logCollectionSkipsFoldersAndFailsWithoutStorage() throws Exception {
		Path storage = Files.createTempDirectory("storage");
		// A folder in storage, which log collection must skip.
		Files.createDirectory(storage.resolve("Music"));
		ShadowEnvironment.setExternalStorageDirectory(storage);
		LogCollection.collectLogs();
		// A path that was never created, so collecting logs throws IOException.
		ShadowEnvironment.setExternalStorageDirectory(storage.resolve("unmounted"));
		assertThrows(IOException.class, LogCollection::collectLogs);
	}
}
