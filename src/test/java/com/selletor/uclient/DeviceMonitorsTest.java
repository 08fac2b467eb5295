package com.selletor.uclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device plugins as the started app holds them, driven by the front end and by Android. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorsTest {
	private UCClient activity;

	@Before
	public void start() throws Exception {
		activity = AppHost.start().get();
	}

	private AppHost.Callback exec(String feature, String action, String args) {
		AppHost.Callback callback = new AppHost.Callback(feature + "." + action);
		AppHost.exec(AppHost.plugin(activity, feature), action, args, callback);
		return callback;
	}

	/**
	 * Each monitor answers its start with a kept NO_RESULT, so the callback stays open for the
	 * events that follow; every expected monitor text begins with it.
	 */
	private static final String KEPT = "NO_RESULT \"No result\" (keep)\n";

	@Test
	public void sensorSendsProximityReadingsWhileTheScreenIsOn() {
		AppHost.Callback monitor = exec("SensorActivity", "startMonitoringSensorState", "[]");
		AppHost.proximity(0f);
		AppHost.proximity(5f);
		// While the screen is off the reading 1.0 is not sent: only 0.0, 5.0 and 3.0 reach the
		// monitor.
		AppHost.screen(activity, false);
		AppHost.proximity(1f);
		AppHost.screen(activity, true);
		AppHost.proximity(3f);
		assertEquals(KEPT + "OK \"0.0\" (keep)\nOK \"5.0\" (keep)\nOK \"3.0\" (keep)\n", monitor.text());
		// getSensorState answers the last reading, once and not kept.
		assertEquals("OK \"3.0\"\n", exec("SensorActivity", "getSensorState", "[]").text());
	}

	@Test
	public void sensorRefusesASecondStartAndResumesAfterStop() {
		AppHost.Callback first = exec("SensorActivity", "startMonitoringSensorState", "[]");
		// The sensor's refusal carries the same text as PhoneListener's second start.
		assertEquals("ERROR \"Phone listener already running.\"\n",
				exec("SensorActivity", "startMonitoringSensorState", "[]").text());
		AppHost.proximity(0f);
		// The refused second start leaves the first callback as the one that gets readings.
		assertEquals(KEPT + "OK \"0.0\" (keep)\n", first.text());
		exec("SensorActivity", "stopMonitoringSensorState", "[]");
		AppHost.Callback again = exec("SensorActivity", "startMonitoringSensorState", "[]");
		AppHost.proximity(5f);
		assertEquals(KEPT + "OK \"5.0\" (keep)\n", again.text());
	}

	@Test
	public void phoneListenerReportsCallScreenAndLockEvents() {
		AppHost.Callback monitor = exec("PhoneListener", "startMonitoringPhoneState", "[]");
		AppHost.call(activity, "RINGING");
		assertEquals("OK \"RINGING\"\n", exec("PhoneListener", "getPhoneState", "[]").text());
		AppHost.call(activity, "IDLE");
		AppHost.keyguard(activity, true, true);
		AppHost.screen(activity, false);
		assertEquals("OK true\n", exec("PhoneListener", "getLockStatus", "[]").text());
		AppHost.keyguard(activity, false, false);
		AppHost.screen(activity, true);
		AppHost.broadcast(activity, new Intent(Intent.ACTION_USER_PRESENT));
		// keyguard(true, true) gives PIN then LOCKED, keyguard(false, false) gives NONE_OR_SLIDER
		// then UNLOCKED, and USER_PRESENT gives UNLOCKED again.
		assertEquals(KEPT + "OK \"RINGING\" (keep)\nOK \"IDLE\" (keep)\nOK \"PIN\" (keep)\nOK \"LOCKED\" (keep)\n"
				+ "OK \"SCREENOFF\" (keep)\nOK \"NONE_OR_SLIDER\" (keep)\nOK \"UNLOCKED\" (keep)\n"
				+ "OK \"SCREENON\" (keep)\nOK \"UNLOCKED\" (keep)\n", monitor.text());
	}

	@Test
	public void phoneListenerRefusesASecondStartRestartsAndAnswersMediaState() {
		AppHost.Callback first = exec("PhoneListener", "startMonitoringPhoneState", "[]");
		assertEquals("ERROR \"Phone listener already running.\"\n",
				exec("PhoneListener", "startMonitoringPhoneState", "[]").text());
		AppHost.call(activity, "RINGING");
		assertEquals(KEPT + "OK \"RINGING\" (keep)\n", first.text());
		exec("PhoneListener", "stopMonitoringPhoneState", "[]");
		AppHost.Callback again = exec("PhoneListener", "startMonitoringPhoneState", "[]");
		AppHost.call(activity, "OFFHOOK");
		assertEquals(KEPT + "OK \"OFFHOOK\" (keep)\n", again.text());

		// mediaPlaying and mediaStopped answer nothing; they only set the static
		// UCClient.isVMPlaying.
		assertEquals("", exec("PhoneListener", "mediaPlaying", "[]").text());
		assertTrue(UCClient.isVMPlaying);
		assertEquals("", exec("PhoneListener", "mediaStopped", "[]").text());
		assertFalse(UCClient.isVMPlaying);
		assertEquals("INVALID_ACTION \"Unsupported Operation: ring\"\n", exec("PhoneListener", "ring", "[]").text());
	}

	@Test
	public void softKeyBoardShowsAndHides() {
		assertEquals("OK false\n", exec("SoftKeyBoard", "isShowing", "[]").text());
		assertEquals("OK \"done\"\n", exec("SoftKeyBoard", "show", "[]").text());
		assertEquals("OK true\n", exec("SoftKeyBoard", "isShowing", "[]").text());
		exec("SoftKeyBoard", "hide", "[]");
		assertEquals("OK false\n", exec("SoftKeyBoard", "isShowing", "[]").text());
		assertEquals("INVALID_ACTION \"Invalid action\"\n", exec("SoftKeyBoard", "open", "[]").text());
	}

	@Test
	public void toneSettingsReturnsThePickedToneOrAnError() throws Exception {
		AppHost.Callback picked = exec("ToneSettings", "fetchTone", "[]");
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER,
				shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
		// -1 is Activity.RESULT_OK; the picked name is the URI's last segment, "7".
		AppHost.result(activity, -1, AppHost.intent(null,
				"{'" + RingtoneManager.EXTRA_RINGTONE_PICKED_URI + "':{'uri':'content://media/external/audio/media/7'}}"));
		assertEquals(KEPT + "OK {\"name\":\"7\",\"path\":\"content:\\/\\/media\\/external\\/audio\\/media\\/7\"}\n",
				picked.text());

		AppHost.Callback cancelled = exec("ToneSettings", "fetchTone", "[]");
		// 0 is Activity.RESULT_CANCELED, with no data intent.
		AppHost.result(activity, 0, null);
		assertEquals(KEPT + "ERROR {\"error\":\"3\"}\n", cancelled.text());
	}

	@Test
	public void audioDevicesFollowTheHeadsetAndRouteVoicemail() throws Exception {
		AudioManager audio = activity.getSystemService(AudioManager.class);
		AppHost.Callback monitor = exec("AudioDeviceStateReceiver", "startMonitoringADdevice", "[]");
		AppHost.broadcast(activity, AppHost.intent(Intent.ACTION_HEADSET_PLUG, "{'state':1}"));
		// After the wired headset is plugged, the map keys 0, 1 and 2 to 2, 4 and 8.
		assertEquals("OK {\"0\":2,\"1\":4,\"2\":8}\n",
				exec("AudioDeviceStateReceiver", "getConnectedDevice", "[]").text());
		assertEquals("", exec("AudioDeviceStateReceiver", "setVMPlayStatus", "[true]").text());
		// Voicemail playing puts the audio in MODE_IN_CALL; setting it false brings back
		// MODE_NORMAL.
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertEquals("OK \"Successfully routed the audio\"\n",
				exec("AudioDeviceStateReceiver", "setAudioRoute", "[4]").text());
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals("OK {\"0\":2,\"1\":4,\"2\":8}\n",
				exec("AudioDeviceStateReceiver", "getConnectedDevice", "[]").text());
		AppHost.broadcast(activity, AppHost.intent(Intent.ACTION_HEADSET_PLUG, "{'state':0}"));
		// A Bluetooth headset takes the voicemail off the speaker.
		String bt = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
		// 2 is BluetoothProfile.STATE_CONNECTED and 0 is STATE_DISCONNECTED.
		AppHost.broadcast(activity, AppHost.intent(bt, "{'android.bluetooth.profile.extra.STATE':2}"));
		assertFalse(audio.isSpeakerphoneOn());
		AppHost.broadcast(activity, AppHost.intent(bt, "{'android.bluetooth.profile.extra.STATE':0}"));
		exec("AudioDeviceStateReceiver", "setVMPlayStatus", "[false]");
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		// Eleven codes came in over the steps above; their order is part of what is checked.
		assertEquals(KEPT + "OK 4 (keep)\nOK 6 (keep)\nOK 8 (keep)\nOK 5 (keep)\nOK 8 (keep)\nOK 1 (keep)\nOK 3 (keep)\n"
				+ "OK 2 (keep)\nOK 2 (keep)\nOK 2 (keep)\nOK 8 (keep)\n", monitor.text());

		assertEquals("ERROR \"Unsupported Operation: setAudioRoute Unsupported set audio route: 9\"\n",
				exec("AudioDeviceStateReceiver", "setAudioRoute", "[9]").text());
		// After all these events the first monitor still holds the listener.
		assertEquals("ERROR \"Audio device listener already running.\"\n",
				exec("AudioDeviceStateReceiver", "startMonitoringADdevice", "[]").text());
	}
}
