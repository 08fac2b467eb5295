package com.selletor.uclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.selletor.uclient.servers.PbxServer;

import com.selletor.uclient.codec.Codec;
import com.selletor.uclient.codec.CodecImpl;
import com.selletor.uclient.codec.UCClientCodecs;
import com.selletor.uclient.media.BluetoothHeadsetReceiver;
import com.selletor.uclient.mgcopls.AudioDeviceEventQueue;
import com.selletor.uclient.mgcopls.MgcoPlsAgent;
import com.selletor.uclient.mgcopls.RegistrationEventQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The softphone's registration, login, link upkeep and logout, keys, calls, DTMF and mute through MegacoManager,
 * against the PBX stand-in. The host's microphone records a 1 kHz tone and its speaker keeps what it plays (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.Speaker.class, AppHost.Sounds.class })
public class MegacoManagerTest {
	// The limit for every wait in these tests, 15 s.
	private static final long T = 15000;
	// Kept so stopAll can restore the default zone a test changed.
	private final TimeZone zone = TimeZone.getDefault();
	private PbxServer pbx;
	private CordovaPlugin megaco;
	private Events events;
	// -1 means no call was hung up, and stopAll skips the voice check.
	private int voiceAfterStop = -1;
	/** The primary and secondary server that start() names. */
	private String[] servers = { "127.0.0.1", "" };

	/** The front end's side: the agent's events, each password challenge answered with one answer. */
	private class Events extends AppHost.Callback {
		private final String answer;

		Events(String answer) {
			super("events");
			this.answer = answer;
		}

		@Override
		protected void onResult(PluginResult result) {
			// Each password challenge is answered at once, from within the event's delivery;
			// valueOf covers a null message.
			if (String.valueOf(result.getMessage()).contains("onHandleLoginPasswd")) {
				AppHost.exec(megaco, "password", "[\"" + answer + "\",true]", new AppHost.Callback("password"));
			}
		}

		List<String> names() throws Exception {
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < size(); i++) {
				// Only OK results are events; other results carry no JSON.
				if (get(i).getStatus() == PluginResult.Status.OK.ordinal()) {
					names.add(new JSONObject(get(i).getMessage()).getString("event"));
				}
			}
			return names;
		}

		void await(String event, int n) throws Exception {
			long end = System.currentTimeMillis() + T;
			// Counts occurrences, so await(event, 2) waits for the second one.
			while (Collections.frequency(names(), event) < n) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError(n + " x " + event + " not in " + names());
				}
				// Lets the main looper deliver what the plugin posted.
				AppHost.idle();
				Thread.sleep(20);
			}
		}
	}

	private void start(String stationId, String node, boolean autoLogin, String licence, String answer)
			throws Exception {
		megaco = AppHost.plugin(AppHost.start().get(), "MegacoManager");
		events = new Events(answer);
		// The argument order start reads: station id, node, primary, secondary, false, auto-login,
		// licence; a null licence goes as JSON null.
		AppHost.exec(megaco, "start", new org.json.JSONArray(Arrays.asList(stationId, node, servers[0], servers[1], false,
				autoLogin, licence)).toString(), events);
	}

	private String exec(String action) {
		return exec(action, "[]");
	}

	private String exec(String action, String args) {
		AppHost.Callback callback = new AppHost.Callback(action);
		AppHost.exec(megaco, action, args, callback);
		// Only the first result is described.
		return AppHost.describe(callback.get(0));
	}

	/** Logs in, goes off-hook and dials the stand-in's number: the call's voice starts. */
	private void call(int payloadType) throws Exception {
		// Keeps a PBX the test already started and set up, such as one with in-band DTMF.
		pbx = pbx != null ? pbx : PbxServer.start("2001", "secret", payloadType);
		// The same 4000 that assertEchoPlayed passes to AppHost.tone, so the expected frame
		// matches the recorded one.
		AppHost.microphone(4000);
		start("2001", "N1", true, null, "secret");
		events.await("onLoginCompleted", 1);
		assertEquals("OK \"OK\"", exec("key", "[\"0F\"]"));
		assertEquals("OK \"OK\"", exec("dial", "[\"" + PbxServer.NUMBER + "\"]"));
		events.await("onStartVoice", 1);
	}

	/** The key=value fields of the stand-in's first log line that holds the text. */
	private Map<String, String> fields(String text) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		for (long end = System.currentTimeMillis() + T; fields.isEmpty(); Thread.sleep(20)) {
			for (String line : pbx.log()) {
				// Keys may hold a slash (rtp/ps) and values a minus sign and a dot, as the
				// negative ntp and delivery fields need.
				for (Matcher field = Pattern.compile("([\\w/]+)=([-\\w.]+)").matcher(line); line.contains(text)
						&& field.find(); ) {
					fields.put(field.group(1), field.group(2));
				}
				// Only the first line that holds the text is parsed.
				if (!fields.isEmpty()) {
					break;
				}
			}
			assertTrue(text + " not in " + pbx.log(), System.currentTimeMillis() < end);
		}
		return fields;
	}

	private static long number(Map<String, String> fields, String key) {
		return Long.parseLong(fields.get(key));
	}

	/**
	 * The echo as the speaker played it: at least 25 frames (0.5 s) are the microphone's tone through the codec and
	 * back, at twice the level (the tablet host plays on the speaker, and the receiver doubles it there).
	 */
	private void assertEchoPlayed(Codec codec) throws Exception {
		// 160 samples, one 20 ms frame at 8 kHz.
		short[] tone = new short[160];
		for (int n = 0; n < tone.length; n++) {
			tone[n] = AppHost.tone(4000, n);
		}
		byte[] packet = new byte[12 + 160];
		// Encoded and decoded once here to get exactly the samples the receiver should decode.
		codec.encode(tone, 0, packet, 160);
		short[] expected = new short[160];
		codec.decode(packet, expected, 160);
		for (int n = 0; n < expected.length; n++) {
			expected[n] *= 2;
		}
		assertEchoPlayed(codec.name(), frame -> Arrays.equals(expected, frame));
	}

	/** Waits until at least 25 of the frames that the speaker played are the echo. */
	private static void assertEchoPlayed(String codec, Predicate<short[]> echo) throws InterruptedException {
		int echoed = 0;
		for (long end = System.currentTimeMillis() + T; echoed < 25 && System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
			// Each pass counts over everything played so far, from zero.
			echoed = 0;
			// The speaker's thread adds frames to this list, so it is read under its lock.
			synchronized (AppHost.Speaker.played) {
				for (short[] frame : AppHost.Speaker.played) {
					echoed += echo.test(frame) ? 1 : 0;
				}
			}
		}
		assertTrue(codec + " frames echoed " + echoed, echoed >= 25);
	}

	/**
	 * Hangs up: the PBX's Subtract gets the statistics and the client reports its streams stopped; the voice the
	 * stand-in has counted by then (everything sent before) must not grow up to the end of the test (stopAll).
	 */
	private Map<String, String> hangUp() throws Exception {
		// The hang-up key.
		exec("key", "[\"07\"]");
		events.await("onRtpStopReqed", 1);
		Map<String, String> statistics = fields("Statistics");
		// Waits until isIdle stops answering false.
		for (long end = System.currentTimeMillis() + T; exec("isIdle").equals("OK false"); ) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// From here to the end of the test the PBX's count of received voice must not grow.
		voiceAfterStop = pbx.rtpReceived();
		return statistics;
	}

	@After
	public void stopAll() throws Exception {
		try {
			if (megaco != null) {
				exec("stop");
			}
			if (voiceAfterStop >= 0) {
				assertEquals("voice after the streams stopped", voiceAfterStop, pbx.rtpReceived());
			}
		} finally {
			if (pbx != null) {
				pbx.stop();
			}
			// Restores the globals every test may change, even when an assertion failed.
			TimeZone.setDefault(zone);
			AppHost.Speaker.played.clear();
			AppHost.Sounds.played.clear();
		}
	}

	@Test
	public void registersAndLogsIn() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		pbx.splitFrames = true; // every frame spans the client's 100 ms read timeout
		// An alias of 53 characters: more than the RRQ's 256 bytes held.
		start("2001", "NODE-WITH-A-LONG-NAME-01", true, null, "secret");
		events.await("onLoginCompleted", 1);
		// The exact order of the login events, and no others.
		assertEquals(Arrays.asList("onSetDispRegistering", "onStartClient", "onSetDispConnectedAddr",
				"onTcpConnected", "onHandleLoginPasswd", "onLoginCompleted"), events.names());
		// get() counts every result, with one non-OK result before the events, so index 2 is
		// onStartClient.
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
		start("2001", "N1", true, null, "guess");
		events.await("onLogoutWrongPass", 1);
		List<String> names = events.names();
		// The logout reason follows onStartLogout with nothing in between.
		assertEquals(names.indexOf("onStartLogout") + 1, names.indexOf("onLogoutWrongPass"));
		assertEquals(1, pbx.count("password wrong"));
		assertTrue(!names.contains("onLoginCompleted"));
	}

	@Test
	public void aliasTheGatekeeperRejectsGetsItsRejectEvent() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		// Station 2002 is not the PBX's 2001, and without auto-login.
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
		pbx.signal("AE".repeat(800)); // a frame longer than the client's 1500-byte buffer: skipped
		// Three more answered keep-alives than so far.
		pbx.await("keep-alive answered", pbx.count("keep-alive answered") + 3, T);
		pbx.noLicence();
		events.await("onDownIpNoLicense", 1);
		pbx.await("link closed", 1, T);
	}

	@Test
	public void restartAndConfigChangeRegisterAgain() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		start("2001", "N1", true, null, "secret");
		events.await("onLoginCompleted", 1);
		assertEquals("OK \"OK\"", exec("restart"));
		events.await("onLoginCompleted", 2);
		exec("configChanged");
		events.await("onLoginCompleted", 3);
		assertEquals(2, Collections.frequency(events.names(), "onRestartUCClient"));
		// Three registrations with the same alias and node: the first, after restart and after
		// configChanged; the link closes twice.
		assertEquals(3, pbx.count("RRQ 2001,N1,"));
		pbx.await("licence trial", 3, T);
		pbx.await("link closed", 2, T);
	}

	@Test
	public void connectErrorStartsANewAgentOnTheFreedRasPort() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		// The first link is refused, so a new agent registers again.
		pbx.refuseNextLink = true;
		start("2001", "N1", true, null, "secret");
		events.await("onLoginCompleted", 1);
		assertEquals(1, Collections.frequency(events.names(), "onConnectError"));
		List<String> registrations = new ArrayList<String>();
		for (String line : pbx.log()) {
			if (line.startsWith("RRQ")) {
				// The last field of an RRQ line; both registrations must show the same one.
				registrations.add(line.substring(line.lastIndexOf(' ')));
			}
		}
		assertEquals(2, registrations.size());
		assertEquals(registrations.get(0), registrations.get(1));
	}

	@Test
	public void logoutSendsTheDnFromTheGatekeeper() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		// An empty station id: the DN comes from the gatekeeper (onSetDialNum) and the URQ carries
		// 2001.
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
		// Already stopped, so stopAll must not stop it again.
		megaco = null;
	}

	@Test
	public void pcmuCallEchoesTheVoiceReportsItAndHangsUp() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // NTP time is UTC whatever the zone
		pbx = PbxServer.start("2001", "secret", 0);
		pbx.inbandDtmf = true;
		call(0);
		pbx.echoDelayMs = 15; // every other packet comes back 15 ms late: 120 timestamp units of jitter
		assertEchoPlayed(new CodecImpl(0));
		assertEquals("OK false", exec("isIdle"));
		// In-band DTMF has no codec for its payload type (255): the voice goes on, in sequence (checked at the end).
		exec("dial", "[\"1\"]");
		pbx.await("DTMF key 1", 1, T);
		// The client's first sender report (after 5 s) about its stream and the stand-in's echo.
		Map<String, String> sr = fields("rtcp SR in");
		assertEquals(fields("rtp in: first packet").get("ssrc"), sr.get("ssrc"));
		// PCMU carries one byte a sample: 160 octets a packet.
		assertEquals(number(sr, "packets") * 160, number(sr, "octets"));
		assertEquals(fields("rtp out: first packet").get("ssrc"), sr.get("source"));
		// No loss on loopback.
		assertEquals(0, number(sr, "fraction"));
		// Its NTP time (UTC, whatever the zone) less its DLSR (in 1/65536 s) is when it got the stand-in's report
		// that its LSR names: not before that report went out, nor after its own report reached the stand-in; and
		// that delivery on loopback took less than the time the client held the report.
		assertTrue(sr.toString(), number(sr, "ntp") <= 0 && number(sr, "delivery") >= -1
				&& number(sr, "delivery") < number(sr, "dlsr") * 1000 / 65536);
		// Jitter in timestamp units: the stand-in's delay alone gives 120 (15 ms); a busy machine only adds.
		long jitter = number(sr, "jitter");
		// Half of the 120 the delay alone gives, as margin.
		assertTrue("jitter " + jitter, jitter > 60);

		Map<String, String> statistics = hangUp();
		assertTrue(pbx.log().toString(), pbx.log().toString().matches(
				".*call ended: rtp received=\\d+ pt=0 dtmf=0 returned=\\d+ seqSteps=\\{1=\\d+\\} timestampSteps=\\{160=\\d+\\}.*"));
		assertTrue(number(statistics, "rtp/ps") > 200 && number(statistics, "rtp/pr") > 200);
		// Again 160 octets a PCMU packet.
		assertEquals(number(statistics, "rtp/ps") * 160, number(statistics, "nt/os"));
		// The same jitter estimate a moment later, in ms: an eighth of the report's timestamp units.
		long ms = number(statistics, "rtp/jit");
		// 120 units are 15 ms; any ms value at or above 7 whose double stays below the report's
		// units passes.
		assertTrue("jitter " + ms + " ms, " + jitter + " in the report", ms >= 7 && ms * 2 < jitter);
	}

	@Test
	public void pcmaCallSendsDtmfKeysAndMutes() throws Exception {
		call(8);
		assertEchoPlayed(new CodecImpl(8));
		// The Add's reply names PCMA in its Local and Remote SDP.
		assertEquals("8", fields("call up").get("pt"));
		assertTrue(pbx.log().toString().matches(".*Remote \\{ v=0 c=IN IP4 127.0.0.1 m=audio \\d+ RTP/AVP 8 a=ptime:20 \\}.*"));
		// A digit in the call goes out as RFC 2833 events, also while muted; the mute stops voice only: voice sent
		// before it came before the first muted digit's events, and none comes between two muted digits.
		exec("dial", "[\"5\"]");
		pbx.await("DTMF in: event 5 end", 1, T);
		exec("mute", "[true]");
		assertEquals("OK true", exec("isMuted"));
		// "#" is RFC 2833 event 11.
		exec("dial", "[\"#\"]");
		pbx.await("DTMF in: event 11 end", 1, T);
		int received = pbx.rtpReceived();
		exec("dial", "[\"0\"]");
		pbx.await("DTMF in: event 0 end", 1, T);
		assertEquals(received, pbx.rtpReceived());
		exec("mute", "[false]");
		// After unmuting, at least ten more voice packets must arrive.
		for (long end = System.currentTimeMillis() + T; pbx.rtpReceived() < received + 10; Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		// The PBX logs "up 30" and once "up 2D" for it.
		exec("micKey");
		pbx.await("up 30", 1, T);
		assertEquals(1, pbx.count("up 2D"));
		hangUp();
	}

	@Test
	public void pcmaCallOnTheSecondaryIsMovedAndHungUp() throws Exception {
		servers = new String[] { "", "127.0.0.1" }; // no primary: no failback, RAS stops once registered
		call(8);
		// Moves the remote stream to port 40000, PCMA, 20 ms packets.
		int moved = pbx.transaction("1", "Modify = RTP1 {\nMedia { Stream = 1 { LocalControl { Mode = SendReceive },\n"
				+ "Remote {\nv=0\nc=IN IP4 127.0.0.1\nm=audio 40000 RTP/AVP 8\na=ptime:20\n}}}}");
		pbx.await("reply Reply = " + moved, 1, T);
		// The reply to the move names PCMA in its Local and Remote SDP.
		assertTrue(pbx.log().toString().matches(".*reply Reply = " + moved
				+ " [^,]*Local \\{[^}]*RTP/AVP 8 [^}]*\\}, Remote \\{[^}]*m=audio 40000 RTP/AVP 8 .*"));
		hangUp();
		// The Subtract resets the stream's remote port.
		Field agent = MegacoManager.class.getDeclaredField("agent");
		agent.setAccessible(true);
		int[] remotePort = ((MgcoPlsAgent) agent.get(megaco)).m_MgcoPlsAttrs.mRtpRemotePort;
		for (long end = System.currentTimeMillis() + T; remotePort[0] != 0; Thread.sleep(20)) {
			assertTrue("remote port " + remotePort[0], System.currentTimeMillis() < end);
		}
	}

	@Test
	public void eventQueuesOutliveAnInstanceFinalized() {
		// Finalizing an instance must leave the static queues working.
		new AudioDeviceEventQueue().finalize();
		new RegistrationEventQueue().finalize();
		AudioDeviceEventQueue.start();
		AudioDeviceEventQueue.enqueue(1);
		assertEquals(Integer.valueOf(1), AudioDeviceEventQueue.dequeue());
		RegistrationEventQueue.start();
		RegistrationEventQueue.enqueue(2);
		assertEquals(Integer.valueOf(2), RegistrationEventQueue.dequeue());
	}

	@Test
	public void incomingRingIsAnsweredOffHook() throws Exception {
		pbx = PbxServer.start("2001", "secret");
		start("2001", "N1", true, null, "secret");
		events.await("onLoginCompleted", 1);
		pbx.ring();
		// The ring's tone event carries 3.
		assertEquals("{\"event\":\"onPlayTone\",\"args\":[3]}", events.awaitMessage("onPlayTone", T).getMessage());
		exec("key", "[\"0F\"]");
		events.await("onStartVoice", 1);
		pbx.await("rtp in: first packet", 1, T);
		// The tone event comes at least twice.
		assertTrue(events.names().indexOf("onPlayTone") < events.names().lastIndexOf("onPlayTone"));
		hangUp();
	}

	@Test
	public void callAudioGoesToTheSpeakerAndBackAndABeepPlaysUntilStopped() throws Exception {
		// A phone (it has a device id), so the earpiece is a route of its own.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		call(0);
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// Route 1 is the speaker, route 0 the earpiece.
		exec("audioRoute", "[1]");
		assertTrue(audio.isSpeakerphoneOn());
		exec("audioRoute", "[0]");
		assertFalse(audio.isSpeakerphoneOn());
		// Ending the route (4) keeps the earpiece, which the default route (-1) then applies again.
		exec("audioRoute", "[4]");
		audio.setSpeakerphoneOn(true);
		exec("audioRoute", "[-1]");
		assertFalse(audio.isSpeakerphoneOn());
		// A headset's speaker gain (0 to 15) above the call's volume turns it up; an action without arguments is ignored.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		BluetoothHeadsetReceiver headset = new BluetoothHeadsetReceiver();
		Intent event = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
		headset.onReceive(RuntimeEnvironment.getApplication(), new Intent(event).putExtra(
				BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE, BluetoothHeadset.AT_CMD_TYPE_ACTION)
				.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "CHUP"));
		// The first delivery got a copy, so the extras put on event here are its only ones.
		headset.onReceive(RuntimeEnvironment.getApplication(), event.putExtra(
				BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE, BluetoothHeadset.AT_CMD_TYPE_SET)
				.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "VGS")
				.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new String[] { "15" }));
		for (long end = System.currentTimeMillis() + T; audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 3; ) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// From 3 the volume goes up to 4.
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		// Beep 2 plays recall.wav and beep 1 stops it.
		exec("beep", "[2]");
		awaitSound("plays Tone/recall.wav");
		exec("beep", "[1]");
		awaitSound("stops Tone/recall.wav");
		hangUp();
	}

	/** Waits until the host's sound pool has played or stopped a sound. */
	private static void awaitSound(String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + T; ; Thread.sleep(20)) {
			synchronized (AppHost.Sounds.played) {
				for (String sound : AppHost.Sounds.played) {
					if (sound.startsWith(text)) {
						return;
					}
				}
				// Checked under the lock, so the list cannot change while it is printed.
				assertTrue(text + " not in " + AppHost.Sounds.played, System.currentTimeMillis() < end);
			}
		}
	}

	@Test
	public void g729CallEchoesTheVoiceThroughTheCodec() throws Exception {
		call(18);
		assertEquals("18", fields("call up").get("pt"));
		assertTrue(UCClientCodecs.getCodecbyNumber(18).isValid());
		// The codec keeps state, so no exact samples: the speaker plays the 1 kHz tone, 40 zero crossings a frame.
		assertEchoPlayed("G729", frame -> {
			int crossings = 0;
			int peak = 0;
			for (int n = 0; n < frame.length; n++) {
				// A 1 kHz tone at 8 kHz has 8 samples a cycle and two crossings a cycle: 20 cycles
				// in 160 samples, 40 crossings.
				crossings += n > 0 && (frame[n] < 0) != (frame[n - 1] < 0) ? 1 : 0;
				peak = Math.max(peak, Math.abs(frame[n]));
			}
			// Peak above 1000 keeps out silence and noise.
			return frame.length == 160 && peak > 1000 && Math.abs(crossings - 40) <= 2;
		});
		// 20 ms packets: two 10-byte frames after the 12-byte header
		assertTrue(pbx.log().toString(), pbx.log().toString().matches(".*rtp in: first packet pt=18 [^,]*, 32 bytes.*"));
		Map<String, String> statistics = hangUp();
		assertTrue(number(statistics, "rtp/ps") > 0 && number(statistics, "rtp/pr") > 0);
	}
}
