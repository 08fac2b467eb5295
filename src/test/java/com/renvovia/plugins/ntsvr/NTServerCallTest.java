package com.renvovia.plugins.ntsvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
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
import com.selletor.uclient.servers.NetServerLine;

/**
 * The pairing, call control, call info and recording actions through the
 * NTServerPlugin that the started app's PluginManager holds, against the NetServer stand-in with
 * its PBX line model. Every test ends logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class NTServerCallTest {
	/**
	 * Started once for the whole class and stopped in stopServer; each test reuses it.
	 */
	private static NetServer server;
	private NetServerLine line;
	private CordovaPlugin plugin;
	private AppHost.Callback calls;
	private int seen;

	@Before
	public void setUp() throws Exception {
		// The server is static, so only the first test starts it; later tests find it running.
		if (server == null) {
			server = new NetServer("agent7", "pw7").start();
		}
		// A fresh line model for every test, with each extension written as "number=name".
		line = new NetServerLine(server, "2001=Ann Lee", "2002=Bob Ray", "2003=Cy Diaz");
		plugin = AppHost.plugin(AppHost.start().get(), "NTServerPlugin");
		// The call listener is registered before any login, so the connection events of the login
		// reach it too.
		calls = exec("regcalllistener", "[]");
	}

	@After
	public void logOut() throws Exception {
		// The plugin's state is static, so a test left logged in would carry its session into the
		// next.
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

	/**
	 * ext is pasted after the host inside the JSON array, so it is empty or starts with a comma.
	 */
	private void login(String action, String ext) throws Exception {
		ok(action, "[\"agent7\",\"pw7\",\"" + NetServer.HOST + "\"" + ext + "]", 10000);
		calls.awaitMessage("LVL2OAI_SERVICE", 1000);
		// Everything received up to the service event belongs to the login; event() only reads
		// past this mark.
		seen = calls.size();
	}

	/** The action's first result, which must be a success; its JSON. */
	private JSONObject ok(String action, String args, long timeoutMs) throws Exception {
		PluginResult result = exec(action, args).await(1, timeoutMs);
		// Compared by ordinal because getStatus returns an int; the message is in the assertion
		// text so a failure shows it.
		assertEquals(action + ": " + result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
		return new JSONObject(result.getMessage());
	}

	private Object ok(String action, String args) throws Exception {
		return ok(action, args, 5000).opt("details");
	}

	/**
	 * Despite the name, this describes any result, OK ones included.
	 */
	private String error(String action, String args) throws Exception {
		return AppHost.describe(exec(action, args).await(1, 5000));
	}

	/** The details of the next call event of that type on the call listener, with those keys and values. */
	private JSONObject event(int type, String... expected) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Events of other types are consumed and skipped, so each event is matched at most
			// once and in arrival order.
			while (seen < calls.size()) {
				JSONObject event = new JSONObject(calls.get(seen++).getMessage());
				if (event.getInt("type") == type) {
					JSONObject details = event.getJSONObject("details");
					for (int i = 0; i < expected.length; i += 2) {
						assertEquals(type + " " + details, expected[i + 1], details.optString(expected[i]));
					}
					return details;
				}
			}
			// Fails after 5 s and prints every message received.
			assertTrue("no event " + type + " in " + calls.text(), System.currentTimeMillis() < end);
			AppHost.idle();
			Thread.sleep(10);
		}
	}

	private static String handle(Object details) {
		return ((JSONObject) details).optString("handle");
	}

	private static String args(String... args) {
		return new JSONArray(Arrays.asList(args)).toString();
	}

	@Test
	public void pairedLineDialsAnswersHoldsConferencesTransfersAndClears() throws Exception {
		login("login", "");
		ok("pair", args("2001"));
		JSONObject dialed = (JSONObject) ok("dialnumber", args("5551234"));
		String c1 = handle(dialed);
		assertEquals("2001", dialed.getString("DeviceID"));
		// The dialed event must come before the answered one, since event() never goes back.
		event(16, "handle", c1, "DialedNumber", "5551234");
		event(6, "handle", c1, "answeringDeviceID", "5551234", "callingDevice", "2001");
		// dialdnd answers on its own callback.
		ok("dialdnd", args(c1, "5"));
		ok("holdcall", args(c1));
		event(7, "handle", c1, "ActivateDeviceID", "2001", "LocalConnectionState", "H");
		ok("retrievecall", args(c1));
		event(8, "handle", c1, "RetrievingDeviceID", "2001", "LocalConnectionState", "C");

		// 2002 calls the line while c1 is held; the line answers and joins both calls.
		ok("holdcall", args(c1));
		event(7, "handle", c1);
		String c2 = line.dial("2002", "2001");
		event(2, "handle", c2, "AlertingDevice", "2001", "CallingDeviceID", "2002", "CallerName", "Bob Ray",
				"LocalConnectionState", "A");
		ok("pickupcall", args(c2));
		event(6, "handle", c2, "answeringDeviceID", "2001", "callingDevice", "2002");
		ok("joinconf", args(c1, c2));
		// The parties are listed in joining order: the line, the first call's party, then the
		// second caller.
		assertEquals("[\"2001\",\"5551234\",\"2002\"]",
				event(11, "PrimaryCallID", c1, "SecondaryCallID", c2).get("parties").toString());
		ok("hangupcall", args(c1));
		event(3, "handle", c1, "ClearedDeviceID", "2001", "LocalConnectionState", "N");

		// A consultation call to 2003, then the held outside party is transferred to it.
		String c3 = handle(ok("dialnumber", args("5550000")));
		event(6, "handle", c3);
		ok("holdcall", args(c3));
		String c4 = handle(ok("dialnumber", args("2003")));
		event(2, "handle", c4, "AlertingDevice", "2003");
		JSONObject transferred = (JSONObject) ok("transfercall", args(c3, c4));
		String c5 = transferred.getString("NewCallID");
		assertEquals("{\"NewCallID\":\"" + c5 + "\",\"DestinationDeviceID\":\"2003\",\"TransferredDeviceID\":\"5550000\","
				+ "\"CallerName\":\"\",\"CallerNumber\":\"5550000\",\"TrunkName\":\"PSTN\",\"TrunkNumber\":\"801\"}",
				transferred.toString());
		event(9, "transferredCallID", c5, "transferringDeviceID", "2001", "receivingDeviceID", "2003");
		assertEquals("{\"error\":0,\"deviceID\":\"2001:1\",\"count\":0,\"details\":\"\"}",
				ok("getdevsnapshot", args("1"), 5000).toString());
	}

	@Test
	public void pooledActionsKeepTheirOwnCallAndCallback() throws Exception {
		login("login", "");
		ok("pair", args("2001"));
		String call = handle(ok("dialnumber", args("5551234")));
		event(6, "handle", call);
		// A busy pool runs the actions only after the next ones stored their call id and callback.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		CountDownLatch busy = new CountDownLatch(1);
		pool.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		// Replaces the pool the plugin runs its actions on.
		ReflectionHelpers.setField(plugin.cordova, "threadPool", pool);
		AppHost.Callback info = exec("getcallinfo", args(call));
		exec("holdcall", args(call));
		// 4711 is no call of this line; this action only has to leave the other two undisturbed.
		exec("divert", args("4711", "2002"));
		busy.countDown();
		event(7, "handle", call, "LocalConnectionState", "H");
		// getcallinfo must answer on its own callback with its own call, even though holdcall and
		// divert were queued after it.
		info.awaitMessage("\"CallID\":\"" + call + "\"", 5000);
	}

	@Test
	public void forwardingAndDoNotDisturbAreStoredReadBackAndApplied() throws Exception {
		// The extension given at login is the line the commands go out on, without pairing.
		login("loginWithExt", ",\"2002\"");
		ok("setcallfwd", args("1", "2003"));
		event(23, "Command", "FW", "deviceID", "2002", "Data", "2003", "FwdType", "1");
		assertEquals("{\"error\":0,\"details\":{\"ForwardType\":\"1\",\"ForwardDest\":\"2003\"}}",
				ok("getfwdinfo", args("2002"), 5000).toString());
		String diverted = line.dial("2001", "2002");
		event(10, "handle", diverted, "from", "2002", "dest", "2003");

		// Type 0 with an empty destination turns forwarding off.
		ok("setcallfwd", args("0", ""));
		event(23, "Command", "FW", "FwdType", "0");
		ok("setdnd", args("on"));
		event(23, "Command", "DND");
		String refused = line.dial("2001", "2002");
		// With DND on, the call is refused: only the caller is listed, and its connection is F.
		assertEquals("[{\"party\":\"2001\",\"connection\":\"F\"}]", ok("getcallsnapshot", args(refused)).toString());
	}

	@Test
	public void snapshotsCallInfoAndDeviceQueriesReadTheModel() throws Exception {
		login("login", "");
		ok("pair", args("2001"));
		ok("selectline", args("2"));
		String call = handle(ok("dialnumber", args("5551234")));
		event(6, "handle", call);
		ok("dialdigits", args(call, "123"));

		assertEquals("{\"error\":0,\"deviceID\":\"2001:2\",\"count\":1,\"details\":[{\"callID\":\"" + call
				+ "\",\"deviceID\":\"2001:2\",\"connection\":\"C\"}]}", ok("getdevsnapshot", args("2"), 5000).toString());
		assertEquals("[{\"party\":\"2001:2\",\"connection\":\"C\"},{\"party\":\"5551234\",\"connection\":\"C\"}]",
				ok("getcallsnapshot", args(call)).toString());
		assertEquals("{\"CallID\":\"" + call + "\",\"Calling\":\"2001:2\",\"Called\":\"5551234\","
				+ "\"Parties\":\"2001:2 C;5551234 C\",\"Digits\":\"123\"}", ok("getcallinfo", args(call)).toString());
		assertEquals("[{\"nodeId\":\"1\",\"status\":\"1\",\"nodeId1\":\"1\"}]", ok("getunifiernodes", "[]").toString());
		assertEquals("{\"DeviceType\":\"station\",\"DeviceClass\":\"voice\",\"Description\":\"Extension 2001\","
				+ "\"UserName\":\"Ann Lee\"}", ok("querydevice", "[]").toString());
		JSONObject config = (JSONObject) ok("deviceQuery", args(""));
		assertEquals("7000 2001 2001@pbx.test", config.getString("VMPilotDN") + " " + config.getString("VmId") + " "
				+ config.getString("EmailAddress"));
		// The password is checked only by its pattern, since its value is generated.
		assertTrue(config.getString("SoftphonePassword").matches("[0-9a-z]+"));
	}

	@Test
	public void recordingIsStartedBookmarkedStoppedAndMailed() throws Exception {
		login("login", "");
		ok("pair", args("2001"));
		String call = handle(ok("dialnumber", args("5551234")));
		event(6, "handle", call);
		// The file name comes from the call handle and a counter; for call 1001 it is
		// rec1001-1.wav.
		String file = "rec" + call + "-1.wav";
		// Recording actions are checked through their events, not their results.
		exec("startrecording", args(call, "2001", "UC"));
		event(102, "handle", call, "source", "UC", "recordingfile", file, "recordingDeviceID", "2001");
		exec("bookmark", args(call, "2001", "UC", "price agreed"));
		assertTrue(event(20).getString("Message").endsWith(" in " + file + ": price agreed"));
		exec("stoprecording", args(call, "2001", "UC", ""));
		event(103, "handle", call, "recordingfile", file, "recordingDeviceID", "2001");
		exec("recvmail", args(call, "2001", "UC", "ann@pbx.test", "Call"));
		event(107, "handle", call, "deviceID", "2001", "outcome", "S");
	}

	@Test
	public void commandsOnUnknownCallsOrDevicesFail() throws Exception {
		login("login", "");
		// The extension getfwdinfo reads is the line the commands then go out on.
		assertEquals("{\"error\":0,\"details\":{\"ForwardType\":\"0\"}}", ok("getfwdinfo", args("2001"), 5000).toString());
		assertEquals("ERROR {\"error\":-1,\"details\":\"\"}", error("hangupcall", args("4711")));
		assertEquals("ERROR {\"error\":-1,\"details\":\"\"}", error("holdcall", args("4711")));
		// An unknown call makes getcallinfo succeed with error -1 and no details.
		assertEquals("OK {\"error\":-1}", error("getcallinfo", args("4711")));
		assertEquals("ERROR {\"error\":-1,\"details\":\"failed pairing\"}", error("pair", args("9999")));
		ok("pair", args("2001"));
		// unpair answers with the server's outcome: stopped, then not monitored.
		assertEquals("OK {\"error\":0,\"details\":\"\"}", error("unpair", "[]"));
		assertEquals("ERROR {\"error\":-1,\"details\":\"\"}", error("unpair", "[]"));
		// A plain reply is read as well, and the reader goes on.
		server.on("LVL2OAI", "STOPMON", (c, r) -> c.confirm(r, "0"));
		assertEquals("OK {\"error\":0,\"details\":\"\"}", error("unpair", "[]"));
		// A round trip after the odd reply shows that the reader thread is still running.
		ok("checkconnection", "[]");

		// A refused unifier query answers once, with its status.
		server.on("LVL2OAI", "RAWCMD", (c, r) -> c.confirm(r, "_UQC," + r.invokeId + ",5,0"));
		AppHost.Callback nodes = new AppHost.Callback("getunifiernodes");
		AppHost.exec(plugin, "getunifiernodes", "[]", nodes);
		assertEquals("ERROR {\"error\":-1,\"details\":\"5\"}", AppHost.describe(nodes.await(1, 5000)));
		// This round trip comes after the query, so a second result for the query would have had
		// time to arrive before the count below.
		ok("checkconnection", "[]");
		assertEquals(1, nodes.sent);
	}

	@Test
	public void rawCommandsAreReadBackAsTheirOwnMessages() throws Exception {
		// A RAWCMD confirm is built by the parser of its command type, any other by the snapshot's.
		assertTrue(MsgFactory.getInstance().Parse("CF,LVL2OAI,RAWCMD,5:1,_MC,5,0,1001,2001") instanceof RspLvl2MakeCall);
		assertTrue(MsgFactory.getInstance().Parse("CF,LVL2OAI,RAWCMD,5:1,_CN,5,0,1001") instanceof RspLvl2ConfCall);
		assertTrue(MsgFactory.getInstance().Parse("CF,LVL2OAI,RAWCMD,5:1,!nSP,5,0,2001,0") instanceof RspLvl2DevSnapshot);

		// A raw request read by its own class's builder is written as it was sent.
		for (ReqLvl2RawCmd sent : new ReqLvl2RawCmd[] { new ReqLvl2MakeCall("2001", "5551234"),
				new ReqLvl2HoldCall("2001", "1001"), new ReqLvl2RetrieveCall("2001", "1001"),
				new ReqLvl2XferCall("2001", "1001", "1002"), new ReqLvl2SetCallFwd("2001", "1", "2003"),
				new ReqLvl2SetDND("2001", "on"), new ReqLvl2AnswerCall("2001", "1001"),
				new ReqLvl2BXferCall("2001", "1001", "2003"), new ReqLvl2CSCall("2001", "1001", "2003"),
				new ReqLvl2ClearCall("2001", "1001", false), new ReqLvl2ConfCall("2001", "1001", "1002"),
				new ReqLvl2DeflectCall("2001", "1001", "2003"), new ReqLvl2DevSnapshot("2001"),
				new ReqLvl2DialDigits("2001", "1001", "5") }) {
			// Must match the invoke ID passed to BuildMessage, or the rebuilt text differs.
			sent.setInvokeID(5);
			String text = sent.toString();
			// Every request class listed above needs a nested Builder with a no-argument
			// constructor.
			IMessageBuilder builder = (IMessageBuilder) Class.forName(sent.getClass().getName() + "$Builder")
					.getDeclaredConstructor().newInstance();
			// The body starts two characters past the first colon of the request text; the rest is
			// passed in as arguments.
			NsMessage read = builder.BuildMessage("", "LVL2OAI", "RAWCMD", 5, 0, text.substring(text.indexOf(':') + 2));
			// Class and text are compared together, so a failure shows both.
			assertEquals(sent.getClass() + " " + text, read.getClass() + " " + read);
		}
	}
}
