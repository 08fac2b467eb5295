package com.selletor.uclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for tests and the runner: starts UCClient as Android and Cordova do, and runs a
 * plugin action the way Cordova's JS bridge does (PluginManager.exec).
 */
public final class AppHost {
	private AppHost() {
	}

	/** Grants the manifest's permissions (as an installer does at this targetSdk) and starts UCClient. */
	public static ActivityController<UCClient> start() throws Exception {
		// Every permission the manifest requests is granted before the activity is created.
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		// The device has a proximity sensor (SensorActivity looks it up when Cordova creates it).
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		// The device holds its default ringtone and notification sound, and the files on its storage are media.
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type)),
					new ShadowMediaPlayer.MediaInfo());
		}
		// Any other source gets media info only when it names an existing file; anything else gets
		// null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new File(Uri.parse(
				ReflectionHelpers.<String>getField(source, "dataSource")).getPath()).isFile()
				? new ShadowMediaPlayer.MediaInfo() : null);
		ActivityController<UCClient> controller = Robolectric.buildActivity(UCClient.class).setup();
		// Every stream has a volume, as on a device (Robolectric starts them at 0, which Ringtone does not play at).
		for (Context context : new Context[] { app, controller.get() }) {
			shadowOf(context.getSystemService(AudioManager.class)).setStreamVolume(5);
		}
		finishPageLoad(controller.get());
		// The window lays out the web view (Robolectric's WebView ignores layout(), so its frame is set
		// directly); the soft keyboard takes a third of it (adjustResize).
		final View view = webView(controller.get()).getView();
		// The full height is kept so that hiding the keyboard restores it. For a 1920 px root the
		// keyboard leaves 1280 px (integer arithmetic).
		final int height = view.getRootView().getHeight();
		view.setRight(view.getRootView().getWidth());
		view.setBottom(height);
		shadowOf(app.getSystemService(InputMethodManager.class)).setSoftInputVisibilityHandler(
				new ShadowInputMethodManager.SoftInputVisibilityChangeHandler() {
					@Override
					public void handleSoftInputVisibilityChange(boolean shown) {
						view.setBottom(shown ? height * 2 / 3 : height);
					}
				});
		return controller;
	}

	/** Plays the part of a real WebView that finished loading the start page (ends Cordova's load timer). */
	public static void finishPageLoad(Activity activity) {
		WebView view = (WebView) webView(activity).getView();
		WebViewClient client = shadowOf(view).getWebViewClient();
		String url = shadowOf(view).getLastLoadedUrl();
		// Started before finished, in the order a real WebView reports them.
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
	}

	/** The CordovaWebView that Cordova made the activity's content view. */
	public static CordovaWebView webView(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The Cordova engine view is taken to be the content view's first child.
		return ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
	}

	/**
	 * Gives null when no plugin has that feature name; AppRunner checks for it.
	 */
	public static CordovaPlugin plugin(Activity activity, String feature) {
		return webView(activity).getPluginManager().getPlugin(feature);
	}

	/** Runs an action as PluginManager.exec does: false is INVALID_ACTION, exceptions become errors. */
	public static void exec(CordovaPlugin plugin, String action, String rawArgs, CallbackContext callback) {
		try {
			if (!plugin.execute(action, rawArgs, callback)) {
				callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
		} catch (JSONException e) {
			callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		} catch (Exception e) {
			// The message can be null, and then the error carries null.
			callback.error(e.getMessage());
		}
	}

	public static void idle() {
		// Runs, on this thread, what is queued on the main looper, so posted work and callbacks
		// happen before the call returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// What Android does for the device plugins: broadcasts, a sensor value, an activity result and the screen,
	// keyguard and call state that the shadows hold.

	public static void broadcast(Activity activity, Intent intent) {
		activity.sendBroadcast(intent);
		idle();
	}

	/** An intent with extras from a JSON object: ints, booleans, strings, and {"uri": "..."} as a Uri. */
	public static Intent intent(String action, String extras) throws JSONException {
		Intent intent = new Intent(action);
		// Null extras give an intent with the action only. A null action is allowed (AppRunner
		// passes one for results).
		JSONObject json = new JSONObject(extras == null ? "{}" : extras);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = json.get(key);
			// Only Integer, Boolean and object values get typed extras. Longs, doubles, arrays and
			// null all become strings.
			if (value instanceof Integer) {
				intent.putExtra(key, (Integer) value);
			} else if (value instanceof Boolean) {
				intent.putExtra(key, (Boolean) value);
			} else if (value instanceof JSONObject) {
				// A Uri names media that the device holds, so MediaPlayer opens it.
				Uri uri = Uri.parse(((JSONObject) value).getString("uri"));
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
						new ShadowMediaPlayer.MediaInfo());
				intent.putExtra(key, uri);
			} else {
				intent.putExtra(key, value.toString());
			}
		}
		return intent;
	}

	/** The proximity sensor reports a distance (cm) to the registered listeners. */
	public static void proximity(float cm) {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[] { cm })
				.setTimestamp(System.nanoTime()).build());
		idle();
	}

	/** The oldest activity started for a result (e.g. the ringtone picker) finishes with this result. */
	public static void result(Activity activity, int resultCode, Intent data) {
		// The intent is taken off the shadow's list, so each call answers the next one. With
		// nothing started for a result this throws NullPointerException.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		idle();
	}

	/** The screen turns on or off: the power state and Android's SCREEN_ON/SCREEN_OFF broadcast. */
	public static void screen(Activity activity, boolean on) {
		shadowOf(activity.getSystemService(PowerManager.class)).setIsInteractive(on);
		broadcast(activity, new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
	}

	public static void keyguard(Activity activity, boolean locked, boolean secure) {
		ShadowKeyguardManager keyguard = shadowOf(activity.getSystemService(KeyguardManager.class));
		keyguard.setinRestrictedInputMode(locked);
		keyguard.setKeyguardLocked(locked);
		keyguard.setIsKeyguardSecure(secure);
	}

	/** The call state changes (IDLE, RINGING, OFFHOOK): TelephonyManager's state and the PHONE_STATE broadcast. */
	public static void call(Activity activity, String state) {
		shadowOf(activity.getSystemService(TelephonyManager.class))
				.setCallState(Arrays.asList("IDLE", "RINGING", "OFFHOOK").indexOf(state));
		broadcast(activity, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	/** A callback that records every result Cordova would hand to the JS side. */
	public static class Callback extends CallbackContext {
		public final List<PluginResult> results = new ArrayList<PluginResult>();
		/** Every result sent, those after the last one too (CallbackContext logs "second callback"). */
		public volatile int sent;

		public Callback(String id) {
			// No web view: results go only to this list and to onResult.
			super(id, null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			// Plugins send from their own threads, so the list and the finished flag change only
			// under this lock.
			synchronized (results) {
				sent++;
				// As CallbackContext: no result reaches JS after one without keepCallback.
				if (finished) {
					return;
				}
				finished = !result.getKeepCallback();
				results.add(result);
			}
			// Called outside the lock, so a handler may run further actions or wait without
			// blocking other senders.
			onResult(result);
		}

		protected void onResult(PluginResult result) {
		}

		public PluginResult get(int index) {
			synchronized (results) {
				return results.get(index);
			}
		}

		public int size() {
			synchronized (results) {
				return results.size();
			}
		}

		/** Idles the main looper until n results arrived, or fails after timeoutMs. */
		public PluginResult await(int n, long timeoutMs) throws InterruptedException {
			// n counts from 1, and the nth result is returned. Idling between checks lets results
			// posted to the main looper arrive.
			long end = System.currentTimeMillis() + timeoutMs;
			while (size() < n) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError(getCallbackId() + ": " + size() + " of " + n + " results: " + text());
				}
				idle();
				Thread.sleep(10);
			}
			return get(n - 1);
		}

		/** Waits for a result whose message contains the text. */
		public PluginResult awaitMessage(String text, long timeoutMs) throws InterruptedException {
			long end = System.currentTimeMillis() + timeoutMs;
			// seen keeps its place, so each result is checked once however often the loop runs. A
			// null message compares as "null".
			for (int seen = 0;; ) {
				while (seen < size()) {
					PluginResult result = get(seen++);
					if (String.valueOf(result.getMessage()).contains(text)) {
						return result;
					}
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError(getCallbackId() + ": no result with " + text + " in " + text());
				}
				idle();
				Thread.sleep(10);
			}
		}

		public String text() {
			StringBuilder out = new StringBuilder();
			synchronized (results) {
				for (PluginResult result : results) {
					out.append(describe(result)).append('\n');
				}
			}
			return out.toString();
		}
	}

	/**
	 * The microphone: every AudioRecord reads a 1 kHz tone of this amplitude (8 samples a period, so every 20 ms
	 * frame is the same), in native byte order and at the pace a real one records.
	 */
	public static void microphone(final int amplitude) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long start;
			private long samples;

			@Override
			public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				long now = System.currentTimeMillis();
				// Eight samples are one millisecond, so start + samples / 8 is when the audio
				// delivered so far ends. A reader more than 200 ms behind, or the first read,
				// restarts the clock instead of being fed a burst.
				if (now - (start + samples / 8) > 200) {
					start = now;
					samples = 0;
				}
				// 16-bit PCM: two bytes a sample. A 20 ms frame is 320 bytes, or 160 samples.
				samples += size / 2;
				try {
					Thread.sleep(Math.max(0, start + samples / 8 - now));
				} catch (InterruptedException e) {
					// An interrupted read returns 0 and leaves the buffer unfilled.
					return 0;
				}
				ByteBuffer pcm = ByteBuffer.wrap(data, offset, size).order(ByteOrder.nativeOrder());
				// Each read starts the tone at sample 0. 160 is a multiple of the 8-sample period,
				// so 20 ms frames join without a jump.
				for (int i = 0; i < size / 2; i++) {
					pcm.putShort(tone(amplitude, i));
				}
				return size;
			}
		});
	}

	/** Sample n of the microphone's tone. */
	public static short tone(int amplitude, int n) {
		// The period is 8 samples. At amplitude 8000, n = 1 gives 5657 and n = 2 gives 8000.
		// Amplitudes above 32767 wrap in the cast.
		return (short) Math.round(amplitude * Math.sin(Math.PI * n / 4));
	}

	/** The speaker: an AudioTrack plays at its sample rate, and keeps the last PCM frames written to it. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		public static final List<short[]> played = new ArrayList<short[]>();

		@RealObject
		private AudioTrack track;

		@Implementation
		protected int native_get_playback_rate() {
			// Reporting the track's own sample rate lets playback keep the pace a device would.
			return track.getSampleRate();
		}

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			synchronized (played) {
				// The frames are copied, because the caller may reuse its buffer. Only the newest
				// 1000 are kept, the oldest removed first.
				played.add(Arrays.copyOfRange(data, offset, offset + size));
				if (played.size() > 1000) {
					played.remove(0);
				}
			}
			return size;
		}
	}

	/**
	 * The sound pool: an asset file it is given is loaded at once and its listener told so on a thread of its own
	 * (a device tells it later, on a looper); what it plays and stops is printed ("sound: ...") and kept.
	 */
	@Implements(SoundPool.class)
	public static class Sounds extends ShadowSoundPool {
		public static final List<String> played = new ArrayList<String>();
		/**
		 * One counter for sound and stream ids, shared by every pool. It starts at 1, so no id is
		 * 0, the value SoundPool gives for failure.
		 */
		private static final AtomicInteger ids = new AtomicInteger(1);

		@RealObject
		private SoundPool pool;
		private final Map<Integer, String> loaded = new ConcurrentHashMap<Integer, String>();
		private final Map<Integer, String> streams = new ConcurrentHashMap<Integer, String>();
		private volatile SoundPool.OnLoadCompleteListener listener;

		@Implementation
		protected int load(AssetFileDescriptor file, int priority) {
			final int id = ids.getAndIncrement();
			loaded.put(id, asset(file));
			// The listener is read once. A sound loaded before any listener was set is never
			// reported.
			final SoundPool.OnLoadCompleteListener told = listener;
			if (told != null) {
				new Thread(() -> told.onLoadComplete(pool, id, 0), "SoundPool").start();
			}
			return id;
		}

		@Override
		@Implementation
		protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
			super.setOnLoadCompleteListener(listener);
			// Kept here too, since load above replaces the shadow's own load.
			this.listener = listener;
		}

		@Override
		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
			int stream = ids.getAndIncrement();
			// An id that was never loaded is recorded and printed as "null". A negative loop count
			// means looping without end.
			streams.put(stream, String.valueOf(loaded.get(soundId)));
			print("plays " + loaded.get(soundId) + (loop < 0 ? " (looping)" : ""));
			super._play(soundId, left, right, priority, loop, rate);
			return stream;
		}

		@Implementation
		protected void stop(int stream) {
			// A stream that is unknown or already stopped prints nothing.
			if (streams.containsKey(stream)) {
				print("stops " + streams.remove(stream));
			}
		}

		private static void print(String text) {
			synchronized (played) {
				played.add(text);
			}
			System.out.println("sound: " + text);
		}

		/** The asset that the file descriptor opens (the same part of the app's package). */
		private static String asset(AssetFileDescriptor file) {
			AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
			try {
				for (String name : assets.list("Tone")) {
					try (AssetFileDescriptor candidate = assets.openFd("Tone/" + name)) {
						// An asset is matched by its offset and length inside the package file.
						if (candidate.getStartOffset() == file.getStartOffset() && candidate.getLength() == file.getLength()) {
							return "Tone/" + name;
						}
					}
				}
			} catch (IOException e) {
			}
			// Used when no Tone asset matches or the assets cannot be listed.
			return "a file";
		}
	}

	public static String describe(PluginResult result) {
		// The status is an ordinal of PluginResult.Status.
		return PluginResult.Status.values()[result.getStatus()].name() + " " + result.getMessage()
				+ (result.getKeepCallback() ? " (keep)" : "");
	}
}
