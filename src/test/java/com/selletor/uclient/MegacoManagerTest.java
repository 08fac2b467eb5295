package com.selletor.uclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selletor.uclient.servers.PbxServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The softphone's registration, login, link upkeep and logout through MegacoManager, against the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MegacoManagerTest {
	private static final long T = 15000;
	private PbxServer pbx;
	private CordovaPlugin megaco;
	private Events events;

	/** The front end's side: the agent's events, each password challenge answered with one answer. */
	private class Events extends AppHost.Callback {
		private final String answer;

		Events(String answer) {
			super("events");
			this.answer = answer;
		}

		@Override
		protected void onResult(PluginResult result) {
			if (String.valueOf(result.getMessage()).contains("onHandleLoginPasswd")) {
				AppHost.exec(megaco, "password", "[\"" + answer + "\",true]", new AppHost.Callback("password"));
			}
		}

		List<String> names() throws Exception {
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < size(); i++) {
				if (get(i).getStatus() == PluginResult.Status.OK.ordinal()) {
					names.add(new JSONObject(get(i).getMessage()).getString("event"));
				}
			}
			return names;
		}

		void await(String event, int n) throws Exception {
			long end = System.currentTimeMillis() + T;
			while (Collections.frequency(names(), event) < n) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError(n + " x " + event + " not in " + names());
				}
				AppHost.idle();
				Thread.sleep(20);
			}
		}
	}

	private void start(String stationId, String node, boolean autoLogin, String licence, String answer)
			throws Exception {
		megaco = AppHost.plugin(AppHost.start().get(), "MegacoManager");
		events = new Events(answer);
		AppHost.exec(megaco, "start", new org.json.JSONArray(Arrays.asList(stationId, node, "127.0.0.1", "", false,
				autoLogin, licence)).toString(), events);
	}

	private String exec(String action) {
		AppHost.Callback callback = new AppHost.Callback(action);
		AppHost.exec(megaco, action, "[]", callback);
		return AppHost.describe(callback.get(0));
	}

	@After
	public void stopAll() {
		if (megaco != null) {
			exec("stop");
		}
		if (pbx != null) {
			pbx.stop();
		}
	}

	@Test
	public void registersAndLogsIn() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		pbx.splitFrames = true; // every frame spans the client's 100 ms read timeout
		// An alias of 53 characters: more than the RRQ's 256 bytes held.
		start("2001", "NODE-WITH-A-LONG-NAME-01", true, null, "secret");
		events.await("onLoginCompleted", 1);
		assertEquals(Arrays.asList("onSetDispRegistering", "onStartClient", "onSetDispConnectedAddr",
				"onTcpConnected", "onHandleLoginPasswd", "onLoginCompleted"), events.names());
		assertEquals("{\"event\":\"onStartClient\",\"args\":[\"127.0.0.1\"," + pbx.mgcPort + "]}",
				events.get(2).getMessage());
		pbx.await("licence trial", 1, T);
		// The up-codes' lengths fit what follows them.
		assertEquals(1, pbx.count("terminal info CMMVoIP-1.2.6"));
		assertEquals(1, pbx.count("link info 2001"));
		assertEquals(0, pbx.count("bad"));
	}

	@Test
	public void wrongPasswordGetsTheLogoutReason() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		start("2001", "N1", true, "full", "guess");
		events.await("onLogoutWrongPass", 1);
		List<String> names = events.names();
		assertEquals(names.indexOf("onStartLogout") + 1, names.indexOf("onLogoutWrongPass"));
		assertEquals(1, pbx.count("password wrong"));
		assertTrue(!names.contains("onLoginCompleted"));
	}

	@Test
	public void aliasTheGatekeeperRejectsGetsItsRejectEvent() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		start("2002", "N1", false, null, "secret");
		events.await("onTermExcluded", 1);
		pbx.await("GRJ", 1, T);
		assertEquals(1, pbx.count("RRJ"));
		assertTrue(!events.names().contains("onTcpConnected"));
	}

	@Test
	public void keepAliveIsAnsweredUntilThePbxWithdrawsTheLicence() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		pbx.keepAliveMs = 200;
		start("2001", "N1", true, null, "secret");
		events.await("onLoginCompleted", 1);
		pbx.await("keep-alive answered", 3, T);
		pbx.noLicence();
		events.await("onDownIpNoLicense", 1);
		pbx.await("link closed", 1, T);
	}

	@Test
	public void restartAndConfigChangeRegisterAgain() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		start("2001", "N1", true, "full", "secret");
		events.await("onLoginCompleted", 1);
		assertEquals("OK \"OK\"", exec("restart"));
		events.await("onLoginCompleted", 2);
		exec("configChanged");
		events.await("onLoginCompleted", 3);
		assertEquals(2, Collections.frequency(events.names(), "onRestartUCClient"));
		assertEquals(3, pbx.count("RRQ 2001,N1,"));
		pbx.await("licence full", 3, T);
		pbx.await("link closed", 2, T);
	}

	@Test
	public void connectErrorStartsANewAgentOnTheFreedRasPort() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		pbx.refuseNextLink = true;
		start("2001", "N1", true, null, "secret");
		events.await("onLoginCompleted", 1);
		assertEquals(1, Collections.frequency(events.names(), "onConnectError"));
		List<String> registrations = new ArrayList<String>();
		for (String line : pbx.log()) {
			if (line.startsWith("RRQ")) {
				registrations.add(line.substring(line.lastIndexOf(' ')));
			}
		}
		assertEquals(2, registrations.size());
		assertEquals(registrations.get(0), registrations.get(1));
	}

	@Test
	public void logoutSendsTheDnFromTheGatekeeper() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		start("", "N1", true, null, "secret");
		events.await("onLoginCompleted", 1);
		assertTrue(events.names().contains("onSetDialNum"));
		exec("logout");
		events.await("onLogoutCompleted", 1);
		assertEquals(1, pbx.count("URQ 2001,N1,"));
		assertEquals(1, pbx.count("UCF 2001"));
		pbx.await("link closed", 1, T);
	}

	@Test
	public void stopEndsTheAgent() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		start("2001", "N1", true, null, "secret");
		events.await("onLoginCompleted", 1);
		assertEquals("OK \"OK\"", exec("stop"));
		pbx.await("link closed", 1, T);
		assertEquals("ERROR \"not started\"", exec("logout"));
		megaco = null;
	}
}
