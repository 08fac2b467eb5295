package com.selletor.uclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.WindowManager;

import com.selletor.uclient.servers.WebServer;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

/** RingNotification, StatusBarNotification, push, SSLRequestPlugin, VoicemailUploader and CallIntercept. */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
	/**
	 * getStatus() gives the status's ordinal as an int, so the expected statuses are ordinals too.
	 */
	private static final int OK = PluginResult.Status.OK.ordinal();
	private static final int ERROR = PluginResult.Status.ERROR.ordinal();

	private ActivityController<UCClient> controller;
	private UCClient activity;

	@Before
	public void startApp() throws Exception {
		controller = AppHost.start();
		activity = controller.get();
	}

	private AppHost.Callback exec(String feature, String action, String args) {
		AppHost.Callback callback = new AppHost.Callback(feature + "." + action);
		AppHost.exec(AppHost.plugin(activity, feature), action, args, callback);
		return callback;
	}

	/** The first result, which must be OK. */
	private PluginResult ok(AppHost.Callback callback) throws InterruptedException {
		// Waits up to 20 s for the first result; on failure the message shows every result the
		// callback got.
		PluginResult result = callback.await(1, 20000);
		assertEquals(callback.text(), OK, result.getStatus());
		return result;
	}

	/** A string result as JS receives it. */
	private static String text(PluginResult result) throws Exception {
		// The message is the JSON text of the value (a string comes quoted), so it is wrapped in
		// an array to parse it.
		return new JSONArray("[" + result.getMessage() + "]").getString(0);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void ringsPlaysTonesAndStops() throws Exception {
		// Normal ringer mode: the default ringtone loops until stop; the notification sound and a tone file play.
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects each MediaPlayer in the order the plugin creates it: the ringtone first, then
		// the notification sound, then the tone file.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ok(exec("RingNotification", "play", "[]"));
		assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
		ok(exec("RingNotification", "stop", "[]"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		ok(exec("RingNotification", "playAudioTone", "[]"));
		File tone = new File(activity.getCacheDir(), "tone.ogg");
		assertTrue(tone.createNewFile());
		ok(exec("RingNotification", "playTone", "[\"" + tone + "\"]"));
		assertEquals(3, players.size());
		assertTrue(players.get(1).isPlaying() && players.get(2).isPlaying());
		// A tone that is not there is an error, and an unknown action is refused; neither is followed by OK.
		AppHost.Callback missing = exec("RingNotification", "playTone", "[\"/no/such/tone.ogg\"]");
		assertEquals(ERROR, missing.await(1, 5000).getStatus());
		AppHost.Callback unknown = exec("RingNotification", "ring", "[]");
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), unknown.await(1, 5000).getStatus());
		// Gives any late second result time to arrive: each callback must have been sent exactly
		// one result.
		Thread.sleep(300);
		assertEquals(2, missing.sent + unknown.sent);

		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		ok(exec("RingNotification", "play", "[]"));
		assertTrue(vibrator.isVibrating());
		// A repeat index of 0 repeats the pattern from its start until stop cancels it.
		assertEquals(0, vibrator.getRepeat());
		ok(exec("RingNotification", "stop", "[]"));
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void bringsTheAppToTheFrontOverTheKeyguardAndPlacesGsmCalls() throws Exception {
		// Screen off and keyguard up, so getActivityOnTop has to take the wake lock and show over
		// the lock screen.
		shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		ok(exec("RingNotification", "getActivityOnTop", "[]"));
		// Runs the tasks the plugin posted to the main looper.
		AppHost.idle();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(UCClient.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));
		// The timed wake lock has expired by the time stop comes.
		SystemClock.sleep(11000);
		ok(exec("RingNotification", "stop", "[]"));

		ok(exec("RingNotification", "makeGsmCall", "[\"2001\"]"));
		ShadowActivity.IntentForResult call = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("tel:2001", call.intent.getDataString());
		assertEquals(1234, call.requestCode);
		// In a call, a device without the hidden endCall cannot end it.
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		assertEquals(ERROR, exec("RingNotification", "endGsmCall", "[]").await(1, 5000).getStatus());
	}

	@Test
	public void postsAndClearsANotification() throws Exception {
		// HTML entities in the text are unescaped: "&amp;" is shown as "&".
		ok(exec("StatusBarNotification", "notify", "[\"Missed call\",\"2001 &amp; 2002\"]"));
		Notification shown = notifications().getNotification(1234);
		assertEquals("Missed call", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2001 & 2002", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's tap intent carries isTelephony = true.
		assertTrue(shadowOf(shown.contentIntent).getSavedIntent().getBooleanExtra("isTelephony", false));
		ok(exec("StatusBarNotification", "clear", "[]"));
		assertNull(notifications().getNotification(1234));
	}

	@Test
	public void redirectsTheOutputAndAnswersTheErrorsOfCreateFileAndGetIp() throws Exception {
		File file = new File(activity.getCacheDir(), "out.txt");
		PrintStream out = System.out;
		try {
			// createFile points System.out at the file, so what is printed after it lands there.
			ok(exec("StatusBarNotification", "createFile", "[\"" + file + "\",\"out.txt\"]"));
			System.out.print("into the file");
		} finally {
			// Closing flushes into the file; it must come before the original stream is put back,
			// or that one would be closed.
			System.out.close();
			System.setOut(out);
		}
		assertEquals("into the file", new String(Files.readAllBytes(file.toPath())));
		// Without arguments createFile answers JSON_EXCEPTION.
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
				exec("StatusBarNotification", "createFile", "[]").await(1, 5000).getStatus());

		// A host under .invalid never resolves; the error's text is "Network Unavailable".
		PluginResult ip = exec("StatusBarNotification", "getIP", "[\"no-such-host.invalid\"]").await(1, 20000);
		assertEquals(ERROR, ip.getStatus());
		assertEquals("Network Unavailable", text(ip));
	}

	/** Delivers a push to GcmIntentService as Android does, and waits until it is handled. */
	private void push(String message) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)
				.putExtra("sender", "2001");
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, intent).create()
				.startCommand(0, 1).get();
		// GcmIntentService stops itself once the push is handled; polls every 10 ms for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; !shadowOf(service).isStoppedBySelf(); Thread.sleep(10)) {
			assertTrue("push not handled", System.currentTimeMillis() < end);
		}
	}

	@Test
	public void relaysPushesAndNotifiesInBackground() throws Exception {
		AppHost.Callback notes = exec("StatusBarNotification", "registerCBRemoteNote", "[]");
		try {
			push("lunch?");
			// In the foreground the push only goes to JS, with no notification.
			assertEquals("Received:lunch? From: 2001", text(notes.awaitMessage("lunch", 5000)));
			assertEquals(0, notifications().size());

			// Paused, the activity starts the daemon service; the test builds it from that started
			// intent.
			controller.pause();
			ServiceController<UCClientDeamonService> daemon = Robolectric.buildService(UCClientDeamonService.class,
					shadowOf(activity).getNextStartedService()).create();
			push("meeting at 3");
			assertEquals("Received:meeting at 3 From: 2001", text(notes.awaitMessage("meeting", 5000)));
			Notification shown = notifications().getNotification(GcmIntentService.IM_NOTE_ID);
			assertEquals("Received:meeting at 3 From: 2001", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			daemon.destroy();
		} finally {
			// Unregistered in finally, whatever the asserts did.
			exec("StatusBarNotification", "unregisterCBRemoteNote", "[]");
		}
	}

	@Test
	public void postsOverHttpAndHttpsAndAnswersAnUnreachableUrl() throws Exception {
		// The server answers HTTP and HTTPS on two ports; /echo replies with the posted body.
		WebServer server = new WebServer(null);
		try {
			assertEquals("plain", text(ok(exec("SSLRequestPlugin", "sendSSLRequest",
					"[\"http://127.0.0.1:" + server.httpPort() + "/echo\",\"plain\"]"))));
			assertEquals("secret", text(ok(exec("SSLRequestPlugin", "sendSSLRequest",
					"[\"https://127.0.0.1:" + server.httpsPort() + "/echo\",\"secret\"]"))));
			assertEquals("http", server.requests.get(0).scheme);
			assertEquals("https", server.requests.get(1).scheme);
			assertEquals("secret", server.requests.get(1).body);
		} finally {
			server.stop();
		}
		int closed;
		// Binding port 0 then closing the socket yields a loopback port nobody listens on, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		PluginResult down = exec("SSLRequestPlugin", "sendSSLRequest",
				"[\"http://127.0.0.1:" + closed + "/\",\"x\"]").await(1, 20000);
		assertEquals(ERROR, down.getStatus());
		assertTrue(text(down), text(down).contains("refused"));
	}

	@Test
	public void uploadsAVoicemailInChunks() throws Exception {
		// "2001=1234" is the mailbox and the password the server accepts.
		WebServer server = new WebServer(null, "2001=1234");
		try {
			// Just over 1 MiB, 1,049,576 bytes; the uploader hands it over in two chunks.
			byte[] audio = new byte[(1 << 20) + 1000];
			// A fixed seed makes the bytes the same on every run.
			new Random(1).nextBytes(audio);
			File wav = new File(activity.getCacheDir(), "message.wav");
			Files.write(wav.toPath(), audio);
			String mailbox = "{\"protocolType\":\"https://\",\"domainAddress\":\"127.0.0.1\",\"portNumber\":\""
					+ server.httpsPort() + "\",\"mailbox\":\"2001\",\"password\":\"1234\",\"messageName\":\"greeting\"}";
			AppHost.Callback state = exec("VoicemailUploader", "create", "[\"vm1\",\"" + wav + "\"," + mailbox + "]");
			assertEquals("[1,1,2]", ok(state).getMessage());

			// The front end's part: POST each chunk handed over and pass the reply to nextFile.
			AppHost.Callback chunks = exec("VoicemailUploader", "upload", "[\"vm1\"]");
			for (int i = 0; i < 2; i++) {
				// A chunk is [body, URL, index]: sendSSLRequest takes [URL, body], hence the
				// swapped order below.
				JSONArray chunk = new JSONArray(chunks.await(i + 1, 5000).getMessage());
				assertEquals(i, chunk.getInt(2));
				PluginResult reply = ok(exec("SSLRequestPlugin", "sendSSLRequest",
						new JSONArray().put(chunk.getString(1)).put(chunk.getString(0)).toString()));
				// nextFile takes the upload id, the server's reply and the chunk's index.
				ok(exec("VoicemailUploader", "nextFile", new JSONArray().put("vm1").put(text(reply)).put(i).toString()));
			}
			assertEquals("[1,4,2]", state.get(state.size() - 1).getMessage());
			// The server puts the chunks back together under mailbox/messages_wav/messageName.
			assertArrayEquals(audio, server.files.get("2001/messages_wav/greeting"));
			assertEquals("https", server.requests.get(0).scheme);
			ok(exec("VoicemailUploader", "cleanUp", "[\"vm1\"]"));
			assertFalse(new File(activity.getCacheDir(), VoicemailUploader.UPLOADER_DIR + "/vm1").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	public void voicemailUploadErrorsReachTheErrorCallback() throws Exception {
		// Closes the argument array; the port "1" is replaced where a reachable server is needed.
		String mailbox = ",{\"protocolType\":\"http://\",\"domainAddress\":\"127.0.0.1\",\"portNumber\":\"1\","
				+ "\"mailbox\":\"2001\",\"password\":\"1234\",\"messageName\":\"m\"}]";
		PluginResult missing = exec("VoicemailUploader", "create", "[\"vm2\",\"/no/such.wav\"" + mailbox).await(1, 5000);
		assertEquals(ERROR, missing.getStatus());
		// Upload errors come as the ordinal of VoicemailUpload.ERROR, as text.
		assertEquals(String.valueOf(VoicemailUpload.ERROR.UPLOADER_ERR_ORIGINAL_FILE_NOT_EXIST.ordinal()), missing.getMessage());

		File empty = new File(activity.getCacheDir(), "empty.wav");
		assertTrue(empty.createNewFile());
		AppHost.Callback state = exec("VoicemailUploader", "create", "[\"vm3\",\"" + empty + "\"" + mailbox);
		ok(state);
		exec("VoicemailUploader", "upload", "[\"vm3\"]");
		// The error reaches create's callback, as its third result, not upload's.
		PluginResult noChunk = state.await(3, 5000);
		assertEquals(ERROR, noChunk.getStatus());
		assertEquals(String.valueOf(VoicemailUpload.ERROR.UPLOADER_ERR_UPLOAD_NO_CHUNK.ordinal()), noChunk.getMessage());

		// The mailbox server refuses a wrong password: its ERR reply is the invalid credential.
		WebServer server = new WebServer(null, "2001=5678");
		try {
			File wav = new File(activity.getCacheDir(), "short.wav");
			Files.write(wav.toPath(), new byte[100]);
			// Only the port's value is exactly "1" in quotes, so only it is replaced.
			state = exec("VoicemailUploader", "create", "[\"vm4\",\"" + wav + "\"" + mailbox.replace("\"1\"",
					"\"" + server.httpPort() + "\""));
			ok(state);
			JSONArray chunk = new JSONArray(ok(exec("VoicemailUploader", "upload", "[\"vm4\"]")).getMessage());
			PluginResult reply = ok(exec("SSLRequestPlugin", "sendSSLRequest",
					new JSONArray().put(chunk.getString(1)).put(chunk.getString(0)).toString()));
			exec("VoicemailUploader", "nextFile", new JSONArray().put("vm4").put(text(reply)).put(0).toString());
			PluginResult refused = state.awaitMessage(String.valueOf(
					VoicemailUpload.ERROR.UPLOADER_ERR_INVALID_CREDENTIAL.ordinal()), 5000);
			assertEquals(ERROR, refused.getStatus());
		} finally {
			server.stop();
		}
	}

	@Test
	public void interceptHandsTheNumberToTheDialerOrTheApp() throws Exception {
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:2001"));
		assertEquals(CallIntercept.class.getName(),
				activity.getPackageManager().resolveActivity(call, 0).activityInfo.name);
		// setup() runs the activity through create, start and resume.
		CallIntercept intercept = Robolectric.buildActivity(CallIntercept.class, call).setup().get();

		intercept.findViewById(R.id.withDialer).performClick();
		Intent dialer = shadowOf(intercept).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dialer.getAction());
		assertEquals("tel:2001", dialer.getDataString());
		// Choosing the dialer is remembered in the shared preferences under "dialer".
		assertTrue(intercept.getSharedPreferences(UCClient.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("dialer", false));

		intercept.findViewById(R.id.withUCedge).performClick();
		Intent app = shadowOf(intercept).getNextStartedActivity();
		assertEquals(UCClient.class.getName(), app.getComponent().getClassName());
		assertEquals("tel:2001", app.getDataString());
	}
}
