package com.selletor.uclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UCClientTest {
	/**
	 * Each name must appear among the Cordova plugin entries and resolve to a plugin instance.
	 */
	private static final String[] FEATURES = { "NTServerPlugin", "MegacoManager", "SensorActivity", "PhoneListener",
			"RingNotification", "StatusBarNotification", "AudioDeviceStateReceiver", "SoftKeyBoard", "ToneSettings",
			"SSLRequestPlugin", "VoicemailUploader" };

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(UCClient.PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void startsUnderCordovaAndRunsItsLifecycle() throws Exception {
		ActivityController<UCClient> controller = AppHost.start();
		UCClient activity = controller.get();

		WebView view = (WebView) AppHost.webView(activity).getView();
		assertEquals("https://localhost/index.html", shadowOf(view).getLastLoadedUrl());
		// Each service name gets a trailing space, so contains(feature + " ") matches a whole
		// name, not the start of a longer one.
		StringBuilder services = new StringBuilder();
		for (PluginEntry entry : AppHost.webView(activity).getPluginManager().getPluginEntries()) {
			services.append(entry.service).append(' ');
		}
		for (String feature : FEATURES) {
			assertTrue(feature, services.toString().contains(feature + " "));
			assertNotNull(feature, AppHost.plugin(activity, feature));
		}
		// The lock is held while the activity runs; the end of the test checks that destroy
		// releases it.
		assertTrue(activity.lock.isHeld());
		// First run: the version is stored and the push id reset.
		assertEquals("1.0", prefs().getString("VersionDetail", null));
		assertEquals(UCClient.DEFAULT_GCMID, prefs().getString("GCMRegId", null));
		ApplicationState state = (ApplicationState) activity.getApplication();
		assertEquals("Foreground", state.getState());
		// Exactly one log file is written to the external files dir, and its name starts with the
		// stored version.
		File[] logs = activity.getExternalFilesDir(null).listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().startsWith("UCedge_v1.0["));

		// Pausing starts the daemon service; the resume below stops it again.
		controller.pause();
		assertEquals(UCClientDeamonService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		// The tel: intent is set before resume, so resume is what reads it and stores it as
		// callPhoneNum.
		activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:2001")));
		controller.resume();
		assertEquals(UCClientDeamonService.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertEquals("tel:2001", prefs().getString("callPhoneNum", null));

		// A push id set at runtime reaches the preferences by the end of pause, stop and destroy.
		state.setGCMRegIdTemp("push-id-1");
		controller.pause().stop().destroy();
		assertFalse(activity.lock.isHeld());
		assertEquals("push-id-1", prefs().getString("GCMRegId", null));
	}

	@Test
	public void keepsThePushIdOfTheSameVersion() throws Exception {
		// commit() writes synchronously before start. The stored version equals the running one,
		// so the push id is loaded as it is, not reset to DEFAULT_GCMID.
		prefs().edit().putString("VersionDetail", "1.0").putString("GCMRegId", "push-id-2").commit();
		UCClient activity = AppHost.start().get();
		assertEquals("push-id-2", ((ApplicationState) activity.getApplication()).getGCMRegIdTemp());
	}

	@Test
	public void daemonServiceMarksTheAppBackgroundWhileItRuns() throws Exception {
		ApplicationState state = (ApplicationState) RuntimeEnvironment.getApplication();
		org.robolectric.android.controller.ServiceController<UCClientDeamonService> service =
				org.robolectric.Robolectric.buildService(UCClientDeamonService.class).create();
		assertEquals("Background", state.getState());
		service.destroy();
		assertEquals("Foreground", state.getState());
		// Its worker thread ends with it.
		for (long end = System.currentTimeMillis() + 5000; Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("ServiceStartArguments")); Thread.sleep(10)) {
			// Polls every 10 ms for up to 5 s until no thread named ServiceStartArguments is left,
			// and fails once the time is up.
			assertTrue("worker thread still running", System.currentTimeMillis() < end);
		}
	}
}
