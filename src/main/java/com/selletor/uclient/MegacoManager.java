package com.selletor.uclient;

import android.content.Context;

import com.selletor.uclient.media.PhoneStateChecker;
import com.selletor.uclient.media.UCClientAudioManager;
import com.selletor.uclient.media.UCClientBluetoothManager;
import com.selletor.uclient.mgcopls.MgcoPlsAgent;
import com.selletor.uclient.mgcopls.MgcoPlsAgentListener;
import com.selletor.uclient.mgcopls.RASAttributes;
import com.selletor.uclient.util.CMyLogger;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that owns the softphone agent (MgcoPlsAgent). "start" creates the agent and keeps its
 * callback: every listener callback reaches the front end on it as {"event": name, "args": [...]}.
 * The other actions are the agent's calls for its owner.
 */
public class MegacoManager extends CordovaPlugin implements MgcoPlsAgentListener {
	/**
	 * Static, so getLicenseMode answers for any caller in the process; stop leaves it as it is and
	 * only the next start replaces it.
	 */
	private static String licenseMode = null;

	/**
	 * Null before start and after stop. Volatile so that threads other than the one running
	 * execute see the current agent.
	 */
	private volatile MgcoPlsAgent agent = null;
	private CallbackContext eventCallback = null;
	private boolean autoLogin = true;
	/**
	 * Empty until onSetDispConnectedAddr reports a server; logout sends its URQ to whatever value
	 * is held here.
	 */
	private String connectedAddr = "";

	/** The licence mode the front end handed to start; none given counts as "trial". */
	public static String getLicenseMode() {
		return licenseMode != null ? licenseMode : "trial";
	}

	/**
	 * start [stationId, node, primaryServer, secondaryServer, broadcast, autoLogin, licenseMode];
	 * stop, logout, restart, reregister, configChanged []; password [encodedAnswer, send];
	 * key [upCodeHex] (hook, digits, soft and feature keys); dial [digits]; micKey []; mute [on];
	 * isMuted []; audioRoute [-1 auto | 0 earpiece | 1 speaker | 2 Bluetooth]; beep [kind]; stopTone [];
	 * restartSound []; isIdle [] (isMuted and isIdle answer a boolean).
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("start")) {
			// A second start is refused instead of replacing the running agent and its event
			// callback.
			if (agent != null) {
				callbackContext.error("already started");
				return true;
			}
			// RASAttributes holds these statically for the whole process; they are set before
			// startAgent creates the agent.
			RASAttributes.mStationId = args.optString(0);
			RASAttributes.mNodeId = args.optString(1);
			RASAttributes.mPrimaryIpAddress = args.optString(2);
			RASAttributes.mSecondaryIpAddress = args.optString(3);
			RASAttributes.mBroadcastMode = args.optBoolean(4, false);
			autoLogin = args.optBoolean(5, true);
			// Argument 6 null or empty leaves the mode null, which getLicenseMode reports as
			// "trial".
			licenseMode = args.isNull(6) || args.getString(6).isEmpty() ? null : args.getString(6);

			// The helpers are initialised before the agent starts; stop terminates the same three
			// again.
			Context context = cordova.getActivity().getApplicationContext();
			CMyLogger.Init(context);
			PhoneStateChecker.init(context);
			UCClientAudioManager.init(context);
			UCClientBluetoothManager.init(context);
			// Kept before startAgent so that any event raised while the agent starts already has a
			// callback to go to.
			eventCallback = callbackContext;
			startAgent();

			// NO_RESULT with keepCallback leaves the callback open: start answers only through
			// later events.
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
			return true;
		}
		// Read once so every branch below works on the same agent even if stop clears the field
		// meanwhile.
		MgcoPlsAgent current = agent;
		if (current == null) {
			callbackContext.error("not started");
			return true;
		}
		if (action.equals("stop")) {
			// Cleared before stopping so onConnectError, which restarts only while an agent is
			// set, does not start a new one.
			agent = null;
			current.stopMegacoCommunication();
			UCClientAudioManager.terminate();
			PhoneStateChecker.terminate();
			UCClientBluetoothManager.terminate();
		} else if (action.equals("logout")) {
			current.StartSendURQ(connectedAddr);
		} else if (action.equals("restart")) {
			current.requestRestartMegaco();
		} else if (action.equals("reregister")) {
			current.requestInitMegaco();
		} else if (action.equals("configChanged")) {
			current.SetConfigUpdated();
		} else if (action.equals("password")) {
			String answer = args.optString(0);
			// optString gives "" for a missing argument, so an empty answer with length 0 is sent.
			current.SendLoginPassword(answer, answer.length(), args.optBoolean(1, true));
		} else if (action.equals("key") || action.equals("dial")) {
			// A missing argument throws JSONException out of execute.
			String text = args.getString(0);
			// A false return from the agent is reported as an error and skips the success reply
			// below.
			if (!(action.equals("key") ? current.SendIptUpCode(text) : current.MakeMegacoCall(text))) {
				callbackContext.error("not sent");
				return true;
			}
		} else if (action.equals("micKey")) {
			current.OnFtBtn2();
		} else if (action.equals("mute")) {
			current.ControlMicMute(0, args.getBoolean(0));
		} else if (action.equals("isMuted") || action.equals("isIdle")) {
			// These two answer with a boolean result instead of the plain success at the end.
			boolean state = action.equals("isMuted") ? current.isMicMuteOn() : current.IsCallStatusIdle();
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, state));
			return true;
		} else if (action.equals("audioRoute")) {
			// Handled by UCClientAudioManager directly; the agent is not involved, yet start is
			// still required.
			UCClientAudioManager.setAudioDevice(args.getInt(0));
		} else if (action.equals("beep")) {
			current.registerBeepJob(args.getInt(0));
		} else if (action.equals("stopTone")) {
			current.stopToneSound();
		} else if (action.equals("restartSound")) {
			current.ReStartAudioSound();
		} else {
			// Unknown actions return false, which Cordova reports to the caller as an invalid
			// action.
			return false;
		}
		callbackContext.success();
		return true;
	}

	private void startAgent() {
		// Each start or reconnect builds a fresh agent; auto-login and the listener are set before
		// it runs.
		MgcoPlsAgent created = new MgcoPlsAgent(cordova.getActivity().getApplicationContext());
		created.SetAutoLogin(autoLogin);
		created.Init(this);
		// Set before start() so callbacks from the running agent already find it.
		agent = created;
		created.start();
	}

	/** Sends a listener callback to the front end on the kept callback. */
	private void event(String name, Object... args) {
		CallbackContext callback = eventCallback;
		if (callback == null) {
			return;
		}
		JSONObject message = new JSONObject();
		try {
			message.put("event", name);
			message.put("args", new JSONArray(Arrays.asList(args)));
		} catch (JSONException e) {
		}
		// keepCallback lets the same callback carry every later event.
		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		result.setKeepCallback(true);
		callback.sendPluginResult(result);
	}

	private static String text(byte[] bytes) {
		// A null array becomes ""; the bytes are decoded with the platform's default charset.
		return bytes == null ? "" : new String(bytes);
	}

	// MgcoPlsAgentListener: RAS

	@Override
	public void onDiscoveryReq() {
		event("onDiscoveryReq");
	}

	@Override
	public float onGetVolumeCurRatio() {
		int stream = UCClientAudioManager.getStreamType();
		return UCClientAudioManager.getStreamVolume(stream) / UCClientAudioManager.getStreamMaxVolume(stream);
	}

	@Override
	public void onLoginCompleted() {
		event("onLoginCompleted");
	}

	@Override
	public void onLogoutCompleted() {
		event("onLogoutCompleted");
	}

	@Override
	public void onStartClient(byte[] callCtrlAddr, int callCtrlPort) {
		// The address is sent as text, the port as a number.
		event("onStartClient", text(callCtrlAddr), callCtrlPort);
	}

	@Override
	public void onDuplicateAlias() {
		event("onDuplicateAlias");
	}

	@Override
	public void onNoNetAvailable() {
		event("onNoNetAvailable");
	}

	@Override
	public void onSetDispIpuNotFound() {
		event("onSetDispIpuNotFound");
	}

	@Override
	public void onSetDispTryingPrimary() {
		event("onSetDispTryingPrimary");
	}

	@Override
	public void onSetDispTryingSecondary() {
		event("onSetDispTryingSecondary");
	}

	@Override
	public void onSetDispTryingLAN() {
		event("onSetDispTryingLAN");
	}

	@Override
	public void onSetDispRegistering() {
		event("onSetDispRegistering");
	}

	@Override
	public void onCtrlSel(int id) {
		event("onCtrlSel", id);
	}

	@Override
	public void onCtrlLED(int blink, int led, int color) {
		event("onCtrlLED", blink, led, color);
	}

	// MgcoPlsAgentListener: Megaco

	@Override
	public void onStartVoice() {
		event("onStartVoice");
	}

	@Override
	public void onRtpStopReqed() {
		event("onRtpStopReqed");
	}

	@Override
	public void onRtpReconnectReqed() {
		event("onRtpReconnectReqed");
	}

	@Override
	public void onDownIpNoLicense() {
		event("onDownIpNoLicense");
	}

	@Override
	public void onRscUnavailable() {
		event("onRscUnavailable");
	}

	@Override
	public void onSecDenial() {
		event("onSecDenial");
	}

	@Override
	public void onLogoutRequest() {
		event("onLogoutRequest");
	}

	@Override
	public void onLogoutDNBusy() {
		event("onLogoutDNBusy");
	}

	@Override
	public void onLogoutLicenseFull() {
		event("onLogoutLicenseFull");
	}

	@Override
	public void onLogoutWrongPass() {
		event("onLogoutWrongPass");
	}

	@Override
	public void onTcpConnected() {
		event("onTcpConnected");
	}

	/** The challenge goes to the front end as hex; its encoded answer comes back in "password". */
	@Override
	public void onHandleLoginPasswd(byte[] bPasswd) {
		event("onHandleLoginPasswd", RASAttributes.byte2HexBinaryStirng(bPasswd));
	}

	@Override
	public void onTermExcluded() {
		event("onTermExcluded");
	}

	@Override
	public void onStartLogout() {
		event("onStartLogout");
	}

	/** The server registered with; logout sends its URQ there. */
	@Override
	public void onSetDispConnectedAddr(String iphost) {
		connectedAddr = iphost;
		event("onSetDispConnectedAddr", iphost);
	}

	/** The DN the gatekeeper gave: the URQ and the link info read it from RASAttributes. */
	@Override
	public void onSetDialNum(byte[] number) {
		RASAttributes.mStationId = text(number);
		event("onSetDialNum", text(number));
	}

	@Override
	public void onGetDialNum(byte[] number) {
		event("onGetDialNum", text(number));
	}

	@Override
	public void onSetPointerLeft() {
		event("onSetPointerLeft");
	}

	@Override
	public void onSetPointerRight() {
		event("onSetPointerRight");
	}

	@Override
	public void onWriteKeyStripBuffer(String str) {
		event("onWriteKeyStripBuffer", str);
	}

	@Override
	public void onWriteBuffer(String str) {
		event("onWriteBuffer", str);
	}

	@Override
	public void onRewriteBuffer(String str, int line) {
		event("onRewriteBuffer", str, line);
	}

	@Override
	public void onWriteBlank(int n) {
		event("onWriteBlank", n);
	}

	@Override
	public void onWriteBackSpace() {
		event("onWriteBackSpace");
	}

	@Override
	public void onSetPointerBack() {
		event("onSetPointerBack");
	}

	@Override
	public void onClear() {
		event("onClear");
	}

	@Override
	public void onShiftBufferRight() {
		event("onShiftBufferRight");
	}

	@Override
	public void onSelectBufferRow(int row) {
		event("onSelectBufferRow", row);
	}

	@Override
	public void onSelectBufferCol(int col) {
		event("onSelectBufferCol", col);
	}

	@Override
	public void onBuffer2LCD() {
		event("onBuffer2LCD");
	}

	@Override
	public void onClearBuffer2LCDAll() {
		event("onClearBuffer2LCDAll");
	}

	@Override
	public void onClearBufferRow() {
		event("onClearBufferRow");
	}

	@Override
	public void onClearBufferMaxRow() {
		event("onClearBufferMaxRow");
	}

	@Override
	public void onDownLCDWrite(String str) {
		event("onDownLCDWrite", str);
	}

	@Override
	public void onDownBOV1Off() {
		event("onDownBOV1Off");
	}

	@Override
	public void onDownBOV2Recall() {
		event("onDownBOV2Recall");
	}

	@Override
	public void onGetNode(byte[] node) {
		event("onGetNode", text(node));
	}

	@Override
	public void onDisconnectByNoRTPReceived() {
		event("onDisconnectByNoRTPReceived");
	}

	@Override
	public void onStartFailBack() {
		event("onStartFailBack");
	}

	@Override
	public void onSpeechPathSurvivability() {
		event("onSpeechPathSurvivability");
	}

	@Override
	public void onCompleteFailBack() {
		event("onCompleteFailBack");
	}

	@Override
	public void onKeepAlivePacketStop() {
		event("onKeepAlivePacketStop");
	}

	/** The agent's thread has ended (it stopped its RAS): a new agent registers again. */
	@Override
	public void onConnectError() {
		event("onConnectError");
		// Only while an agent is set: after stop the field is null and nothing restarts.
		if (agent != null) {
			startAgent();
		}
	}

	/** The agent stopped its components for a restart: it registers again. */
	@Override
	public void onRestartUCClient() {
		event("onRestartUCClient");
		// Read once so a concurrent stop cannot clear it between the check and the call.
		MgcoPlsAgent current = agent;
		if (current != null) {
			current.requestInitMegaco();
		}
	}

	/**
	 * Both overloads reach the front end under the same name; the length of args tells them apart.
	 */
	@Override
	public void onPlayTone(int soundId, boolean bLoopback) {
		event("onPlayTone", soundId, bLoopback);
	}

	@Override
	public void onPlayTone(int soundId) {
		event("onPlayTone", soundId);
	}
}
