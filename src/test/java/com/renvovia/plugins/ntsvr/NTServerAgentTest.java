package com.renvovia.plugins.ntsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.time.LocalDate;
import java.util.Arrays;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.selletor.uclient.AppHost;
import com.selletor.uclient.servers.NetServer;
import com.selletor.uclient.servers.NetServerAgent;

/**
 * The licence, ACD and TKI actions through the NTServerPlugin that the started app's
 * PluginManager holds, against the NetServer stand-in whose licence server refuses; and the
 * licence rules they rest on, fed to NsLicense directly.
 */
@RunWith(RobolectricTestRunner.class)
public class NTServerAgentTest {
	private static final String USER = "agent7";
	private static final String PASSWORD = "Pa55-word";
	private static NetServer server;
	private static NetServerAgent agents;
	private CordovaPlugin plugin;
	private AppHost.Callback calls;

	@Before
	public void setUp() throws Exception {
		// The server and its agents are built once for the whole class and stopped in stopServer.
		if (server == null) {
			server = new NetServer(USER, PASSWORD).start();
			agents = new NetServerAgent(server).queue("500", "Sales").queue("501", "Support")
					.agent("1001", "Alice", "1234", "2001", "500").agent("1002", "Bob", "5678", "2002", "500", "501")
					.unavailable("2", "Break");
		}
		plugin = AppHost.plugin(AppHost.start().get(), "NTServerPlugin");
		// Registered anew for each test, because each test gets its own plugin; count reads the
		// service reports from it.
		calls = exec("regcalllistener", "[]");
	}

	@After
	public void logOut() throws Exception {
		exec("logout", "[]").await(1, 5000);
		// The non-short-circuit | tries both timers on every pass; the loop ends only when neither
		// was still armed.
		while (NsTimer.getInstance().removeTimer(-3) | NsTimer.getInstance().removeTimer(-4)) {
		}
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

	private void login() throws Exception {
		exec("login", "[\"" + USER + "\",\"" + PASSWORD + "\",\"" + NetServer.HOST + "\"]").await(1, 10000);
	}

	private static void assertResult(String expected, PluginResult result) {
		assertEquals(expected, AppHost.describe(result));
	}

	private static int count(AppHost.Callback callback, String text) {
		int n = 0;
		for (int i = 0; i < callback.size(); i++) {
			n += callback.get(i).getMessage().contains(text) ? 1 : 0;
		}
		return n;
	}

	private static String day(LocalDate date, String pattern) {
		return date.format(DateTimeFormatter.ofPattern(pattern));
	}

	@Test
	public void unlicensedClientRunsInDemoAndIsRefusedKeys() throws Exception {
		AppHost.Callback notices = exec("reglicenselistener", "[]");
		AppHost.Callback release = exec("releasedate", "[\"2024-03-05\"]");
		// Read straight from the plugin's static field, so the timer callbacks and replies can be
		// driven by hand.
		NsLicense license = ReflectionHelpers.getStaticField(NTServerPlugin.class, "license");
		// releasedate sends no result back to the caller.
		assertEquals(0, release.size());
		// %tF prints as year-month-day.
		assertEquals("2024-03-05", String.format("%tF", license.m_dtReleaseDate));

		login();
		assertResult("OK {\"error\":0,\"details\":\"\"}", exec("checkkey", "[]").await(1, 5000));
		// Notices carry the date as MMddyy, while getlicense below gives it as M-d-y.
		String ended = day(agents.licenceEnded, "MMddyy"), text = "EXPIRED on: " + day(agents.licenceEnded, "MMM dd, yyyy");
		assertResult("OK {\"error\":0,\"details\":{\"prodStatus\":\"Expired\",\"expireDate\":\"" + ended + "\",\"message\":\""
				+ text + "\"}} (keep)", notices.await(1, 5000));
		// Maintenance ended after the release date, so its notice tells when.
		assertResult("OK {\"error\":0,\"details\":{\"maintStatus\":\"Expired\",\"maintDate\":\"" + ended + "\",\"message\":\""
				+ text + "\"}} (keep)", notices.await(2, 5000));
		String date = day(agents.licenceEnded, "M-d-y");
		assertResult("OK {\"error\":0,\"details\":{\"prodStatus\":\"Expired\",\"maintStatus\":\"Expired\",\"maintDate\":\""
				+ date + "\",\"expireDate\":\"" + date + "\",\"mode\":\"Demo Only\"}}", exec("getlicense", "[]").await(1, 1000));
		// Removing it both proves the demo timer was armed and keeps it from firing later in the
		// run.
		assertTrue("demo period running", NsTimer.getInstance().removeTimer(-4));

		assertResult("OK {\"error\":-7,\"details\":\"No key\"}", exec("getkey", "[\"ACD_AGENTS\"]").await(1, 5000));
		assertResult("OK {\"error\":-7,\"details\":\"No key\"}", exec("usekey", "[\"ACD_AGENTS\",\"UCedge\",\"1\"]").await(1, 5000));

		// The re-check, run as NsTimer runs it, asks again and arms the next one.
		assertTrue(NsTimer.getInstance().removeTimer(-3));
		// Called directly instead of waiting for the timer; the null argument stands for the
		// timer's message.
		license.OnLicenseCheckTimeout(null);
		notices.await(4, 5000);
		assertTrue("re-check armed again", NsTimer.getInstance().removeTimer(-3));
		// Valid maintenance alone leaves the expired product in Demo; getlicense tells the two apart.
		license.OnMaintenanceDateRsp(new RspNsCheckKey("COPYKEY", "CK_KEY", 1, 0, "0,999999"));
		assertResult("OK {\"error\":0,\"details\":{\"prodStatus\":\"Expired\",\"maintStatus\":\"OK\",\"maintDate\":\"10-9-9999\","
				+ "\"expireDate\":\"" + date + "\",\"mode\":\"Demo Only\"}}", exec("getlicense", "[]").await(1, 1000));
	}

	private static NsLicense license() {
		Calendar release = Calendar.getInstance();
		// The release date is 30 days back, so maintenance that ended 3 days ago still covers it
		// and one that ended 40 days ago does not.
		release.add(Calendar.DATE, -30);
		NsLicense license = new NsLicense(release);
		license.subscribe(new NsClient(null));
		// state() checks this handler for posted notices and then removes them.
		ReflectionHelpers.setField(license, "hdlexp", new Handler(Looper.getMainLooper()));
		return license;
	}

	private static RspNsCheckKey reply(int days) {
		// The expiry date lies days from today, given as MMddyy after "0,".
		return new RspNsCheckKey("COPYKEY", "CK_KEY", 1, 0, "0," + day(LocalDate.now().plusDays(days), "MMddyy"));
	}

	/** Product and maintenance status, mode, and whether a notice was posted since the last call. */
	private static String state(NsLicense license) {
		Handler notices = ReflectionHelpers.getField(license, "hdlexp");
		String state = license.getProductExpirationStatus() + " " + license.getMaintenanceExpirationStatus() + " "
				+ license.getCurrentMode() + (notices.hasMessages(0) ? " notice" : "");
		// Removing the notice means the next state() reports only notices posted after this call.
		notices.removeMessages(0);
		return state;
	}

	@Test
	public void serialNumbersReplyIsReadBackWithItsNumbers() {
		RspNsGetSerialNumber reply = new RspNsGetSerialNumber(new ReqNsGetSerialNumber(), "0", new String[] {"A1", "B2"});
		RspNsGetSerialNumber read = (RspNsGetSerialNumber) MsgFactory.getInstance().Parse(reply.toString());
		assertEquals("[A1, B2]", Arrays.toString(read.getSerialNumbers()));
	}

	@Test
	public void licenceModeFollowsTheExpiryAndMaintenanceDates() {
		NsLicense license = license();
		license.OnExpirationDateRsp(reply(-3));
		// An expiry 3 days past drops the client to Demo; the next reply, 5 days ahead, brings it
		// back to Normal as almost expired.
		assertEquals("Expired Expired Demo notice", state(license));
		assertEquals(day(LocalDate.now().minusDays(3), "M-d-y"), license.getLicenseInfo().expireDate);
		license.OnExpirationDateRsp(reply(5));
		assertEquals("OK_AlmostExpired Expired Normal notice", state(license));
		license.OnExpirationDateRsp(new RspNsCheckKey("COPYKEY", "CK_KEY", 1, 0, "0,999999"));
		assertEquals("OK Expired Normal", state(license));
		assertEquals("10-9-9999", license.getLicenseInfo().expireDate);

		license.OnMaintenanceDateRsp(reply(5));
		assertEquals("OK OK_AlmostExpired Normal notice", state(license));
		// Maintenance that ended after the release still covers it; before it, the release is too new.
		license.OnMaintenanceDateRsp(reply(-3));
		assertEquals("OK Expired Normal notice", state(license));
		license.OnMaintenanceDateRsp(reply(-40));
		assertEquals("OK Expired Demo notice", state(license));
		license.OnMaintenanceDateRsp(new RspNsCheckKey("COPYKEY", "CK_KEY", 1, 0, "K,No key"));
		// A "No key" reply changes the mode but posts no notice.
		assertEquals("OK Expired Demo", state(license));
	}

	@Test
	public void demoTurnsZombieForGood() {
		NsLicense license = license();
		license.OnMaintenanceDateRsp(new RspNsCheckKey("COPYKEY", "CK_KEY", 1, 0, "K,No key"));
		assertEquals("Demo Only", license.getLicenseInfo().licenseMode);
		// The demo timeout moves the client to Demo Expired, and a later reply does not bring it
		// back.
		license.OnDemoTimeout(null);
		assertEquals("Demo Expired", license.getLicenseInfo().licenseMode);
		license.OnMaintenanceDateRsp(new RspNsCheckKey("COPYKEY", "CK_KEY", 1, 0, "K,No key"));
		assertEquals("Demo Expired", license.getLicenseInfo().licenseMode);
	}

	@Test
	public void agentLogsInToAQueueAndChangesReadiness() throws Exception {
		AppHost.Callback events = exec("regacdlistener", "[]");
		login();
		assertResult("OK {\"error\":0,\"details\":\"0\"}", exec("enableacd", "[true]").await(1, 5000));
		assertResult("OK {\"error\":0,\"details\":{\"agentId\":\"1001\",\"extension\":\"2001\",\"groupId\":\"501\",\"takeCall\":\"Y\"}}",
				exec("loginqueue", "[\"1001\",\"2001\",\"2101\",\"501\",\"Y\"]").await(1, 5000));
		assertResult("OK {\"type\":61,\"details\":{\"extension\":\"2101\",\"pdn\":\"2001\",\"agentId\":\"1001\",\"agentName\":\"Alice\","
				+ "\"groupId\":\"501\",\"receiveCalls\":\"Y\"}} (keep)", events.await(1, 5000));
		assertResult("OK {\"error\":0,\"details\":{\"agentId\":\"1001\"}}", exec("setagentready", "[\"1001\"]").await(1, 5000));
		assertResult("OK {\"type\":63,\"details\":{\"extension\":\"2101\",\"pdn\":\"2001\",\"agentId\":\"1001\"}} (keep)",
				events.await(2, 5000));
		assertResult("OK {\"error\":0,\"details\":{\"agentId\":\"1001\",\"unavailCode\":\"2\",\"suppText\":\"coffee\"}}",
				exec("setagentnotready", "[\"1001\",2,\"coffee\"]").await(1, 5000));
		assertResult("OK {\"type\":64,\"details\":{\"extension\":\"2101\",\"pdn\":\"2001\",\"agentId\":\"1001\",\"reason\":\"U\","
				+ "\"unavailCode\":\"2\",\"unavailText\":\"Break\",\"unavailSuppText\":\"coffee\"}} (keep)", events.await(3, 5000));
		// Each event, and the service's login, reaches its listener once.
		assertEquals(3, events.size());
		assertEquals(1, count(calls, "ACD_SERVICE"));
	}

	@Test
	public void tkiLogsInOnceTheServiceIsUpAndRelaysHelpRequests() throws Exception {
		AppHost.Callback events = exec("regtkilistener", "[]");
		server.services.remove("TKI");
		login();
		// The other services' logins do not make TKI ready.
		assertResult("ERROR {\"error\":-1,\"details\":\"TKI Service Unavailable\"}", exec("enabletki", "[true,\"1001\"]").await(1, 1000));
		server.services.add("TKI");
		server.event("SERVICE", "AVAILABLE", "TKI");
		calls.awaitMessage("TKI_SERVICE", 5000);
		assertResult("OK {\"error\":0,\"details\":\"0\"}", exec("enabletki", "[true,\"1001\"]").await(1, 5000));

		assertResult("OK {\"error\":0,\"details\":{\"supervisorId\":\"1002\",\"agentId\":\"1001\"}}",
				exec("startmonitoringagent", "[\"1002\",\"1001\"]").await(1, 5000));
		assertResult("OK {\"type\":81,\"details\":{\"agentId\":\"1001\",\"agentExtension\":\"2001\",\"status\":\"MONITORING\"}} (keep)",
				events.await(1, 5000));
		assertResult("OK {\"error\":0,\"details\":\"0\"}", exec("requestsupervisorhelp", "[\"1001\"]").await(1, 5000));
		// The message id differs on every run, so only the start of the event is compared.
		assertTrue(events.await(2, 5000).getMessage().contains("\"type\":82,\"details\":{\"msgId\""));
		JSONObject prompt = new JSONObject(events.await(3, 5000).getMessage());
		assertEquals(83, prompt.getInt("type"));
		assertEquals("Help agent 1001 (Alice)?", prompt.getJSONObject("details").getString("text"));
		// The prompt id is read from the event and sent back unchanged.
		String id = prompt.getJSONObject("details").getString("promptId");
		assertResult("OK {\"error\":0,\"details\":\"\"}", exec("promptresponse", "[\"" + id + "\",\"YES\"]").await(1, 5000));
		assertResult("OK {\"type\":81,\"details\":{\"agentId\":\"1001\",\"agentExtension\":\"2001\",\"status\":\"JOINED\"}} (keep)",
				events.await(4, 5000));
		assertResult("OK {\"error\":0,\"details\":\"\"}", exec("enabletki", "[false,\"1001\"]").await(1, 5000));
		assertResult("OK {\"error\":0,\"details\":\"0\"}", exec("enabletki", "[true,\"1001\"]").await(1, 5000));
		assertEquals(3, count(calls, "\"connected\":true,\"info\":\"TKI_SERVICE"));
	}
}
