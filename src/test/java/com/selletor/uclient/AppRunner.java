package com.selletor.uclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selletor.uclient.servers.NetServer;
import com.selletor.uclient.servers.NetServerAgent;
import com.selletor.uclient.servers.NetServerDirectory;
import com.selletor.uclient.servers.NetServerLine;
import com.selletor.uclient.servers.PbxServer;
import com.selletor.uclient.servers.WebServer;
import com.selletor.uclient.util.CMyLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the app in its host (Robolectric), starts the PBX stand-in (PbxServer) and plays a script, a line each:
 * "&lt;Feature&gt; &lt;action&gt; &lt;json array&gt;" runs the action through the plugin that the
 * activity's PluginManager holds and prints every result as it arrives; "wait &lt;ms&gt;" idles the
 * main looper; "pause", "resume" and "destroy" drive the activity's lifecycle. The NetServer
 * stand-in is started first (127.0.0.1:8767, user ucuser, password ucpass1). Started by run.sh,
 * with the script from the file named by the system property "script", else from standard input;
 * not part of the test run. The host's microphone records a 1 kHz tone and its speaker plays (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.Speaker.class, AppHost.Sounds.class })
public class AppRunner {
	private ActivityController<UCClient> controller;
	private int calls;
	private WebServer server;
	private PbxServer pbx;
	private long traced;
	private Activity shown;

	@Test
	public void run() throws Exception {
		NetServer netServer = new NetServer("ucuser", "ucpass1");
		netServer.start();
		NetServerDirectory directory = new NetServerDirectory(netServer, new File("target/netserver-files"))
				.extension("2001", "Uma Cole").extension("2002", "Bob Ray").user("ucuser", "2001", "Sales")
				.node("n1", "Branch", "branch.example", "127.0.0.1", "sw1");
		new NetServerLine(netServer, "2001=Uma Cole", "2002=Bob Ray", "2003=Cy Diaz");
		NetServerAgent agents = new NetServerAgent(netServer).queue("500", "Sales").queue("501", "Support")
				.queueCall("500", "4711").agent("1001", "Alice", "1234", "2001", "500")
				.agent("1002", "Bob", "5678", "2002", "500", "501").unavailable("1", "Lunch")
				.unavailable("2", "Break").unavailable("3", "Meeting");
		controller = AppHost.start();
		UCClient activity = controller.get();
		System.out.println();
		print("start URL: " + AppHost.webView(activity).getUrl());
		StringBuilder features = new StringBuilder();
		for (PluginEntry entry : AppHost.webView(activity).getPluginManager().getPluginEntries()) {
			features.append(' ').append(entry.service);
		}
		print("plugins:" + features);
		server = new WebServer(text -> print("server: " + text), "2001=1234", "2002=5678");
		print("web server: " + server);
		print("NetServer stand-in on " + NetServer.HOST + ":" + NetServer.PORT + ": user ucuser, password ucpass1");
		print("NetServer directory: " + directory);
		// PBX_PT comes from the environment and defaults to 0.
		pbx = PbxServer.start("2001", "1234", Integer.parseInt(System.getenv().getOrDefault("PBX_PT", "0")));
		print("PBX stand-in: " + pbx);
		print("NetServer line model: extensions 2001 (Uma Cole), 2002 (Bob Ray), 2003 (Cy Diaz), other numbers outside; call ids from 1001");
		print("NetServer ACD, TKI and licence: " + agents);
		AppHost.microphone(8000);
		String file = System.getProperty("script");
		// An empty property falls back to standard input, as a missing one does.
		Reader source = file == null || file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file);
		BufferedReader script = new BufferedReader(source);
		for (String line; (line = script.readLine()) != null; ) {
			// Placeholders are replaced before the comment check, so a line that only held a
			// placeholder is still run.
			line = line.trim().replace("$HTTP_PORT", "" + server.httpPort()).replace("$HTTPS_PORT", "" + server.httpsPort());
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			print("$ " + line);
			// At most three words, so the JSON argument keeps its spaces.
			step(line.split("\\s+", 3));
		}
		// Lets results from the last line arrive before the test ends.
		idle(500);
	}

	private void step(String[] words) throws Exception {
		String command = words[0];
		if (command.equals("wait")) {
			idle(Long.parseLong(words[1]));
		} else if (command.equals("pause")) {
			controller.pause();
		} else if (command.equals("resume")) {
			controller.resume();
		} else if (command.equals("destroy")) {
			// Torn down in Android's lifecycle order: pause, stop, destroy.
			controller.pause().stop().destroy();
		} else if (command.equals("ring")) {
			pbx.ring();
		// Start an activity or service with an intent, press a view of the shown layout,
		// list the status bar, and play the front end's part of a voicemail upload.
		} else if (command.equals("start")) {
			// The words are joined back, since start splits its text itself, with the extras cut
			// off at the first brace.
			start(words.length > 1 ? (words[1] + " " + (words.length > 2 ? words[2] : "")).trim() : "");
		} else if (command.equals("press")) {
			press(words[1]);
		} else if (command.equals("notifications")) {
			notifications();
		} else if (command.equals("upload")) {
			upload(words[1]);
		// Android's part for the device plugins: a broadcast, a sensor value, an activity result, device states.
		} else if (command.equals("broadcast")) {
			AppHost.broadcast(controller.get(), AppHost.intent(words[1], words.length > 2 ? words[2] : null));
		} else if (command.equals("proximity")) {
			AppHost.proximity(Float.parseFloat(words[1]));
		} else if (command.equals("result")) {
			AppHost.result(controller.get(), Integer.parseInt(words[1]),
					words.length > 2 ? AppHost.intent(null, words[2]) : null);
		} else if (command.equals("screen")) {
			AppHost.screen(controller.get(), words[1].equals("on"));
		} else if (command.equals("keyguard")) {
			AppHost.keyguard(controller.get(), words[1].equals("locked"), words.length > 2 && words[2].equals("secure"));
		} else if (command.equals("call")) {
			AppHost.call(controller.get(), words[1]);
		} else {
			// Any other first word is taken as a plugin's feature name.
			CordovaPlugin plugin = AppHost.plugin(controller.get(), command);
			if (plugin == null || words.length < 2) {
				print("no such feature or action: " + command);
				return;
			}
			// The running count tells repeated calls of the same action apart in the output.
			final String name = command + "." + words[1] + "#" + (++calls);
			AppHost.exec(plugin, words[1], words.length > 2 ? words[2] : "[]", new AppHost.Callback(name) {
				@Override
				protected void onResult(PluginResult result) {
					print(name + " -> " + AppHost.describe(result));
				}
			});
			AppHost.idle();
		}
	}

	/** start &lt;Class&gt; [&lt;action&gt;] [&lt;data URI&gt;] [{extras}]: an activity is shown, a service started. */
	private void start(String text) throws Exception {
		int brace = text.indexOf('{');
		String[] names = (brace < 0 ? text : text.substring(0, brace)).trim().split("\\s+");
		// A name without a dot is a class of this app's package.
		Class<?> type = Class.forName(names[0].contains(".") ? names[0] : "com.selletor.uclient." + names[0]);
		Intent intent = AppHost.intent(names.length > 1 ? names[1] : null, brace >= 0 ? text.substring(brace) : null);
		intent.setData(names.length > 2 ? Uri.parse(names[2]) : null);
		intent.setClass(controller.get(), type);
		if (Activity.class.isAssignableFrom(type)) {
			shown = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
			print("shown: " + type.getSimpleName() + " " + intent.getData());
			return;
		}
		// Started with flags 0 and start id 1. An IntentService is then given up to 5 s to stop
		// itself after handling the intent.
		Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
		for (long end = System.currentTimeMillis() + 5000; service instanceof IntentService
				&& !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
			idle(10);
		}
		print("started: " + type.getSimpleName() + (service instanceof IntentService ? " (handled)" : ""));
	}

	/** press &lt;view id&gt;: clicks that view of the shown activity and prints what it started. */
	private void press(String id) {
		Activity activity = shown != null ? shown : controller.get();
		// An id unknown to the resources finds no view, and the click then throws.
		activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
		AppHost.idle();
		// Every activity the click started is printed, not just the first.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			print("started activity: " + (next.getComponent() != null ? next.getComponent().getShortClassName()
					: next.getAction()) + " " + next.getData());
		}
	}

	private void notifications() {
		NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		for (android.service.notification.StatusBarNotification note : manager.getActiveNotifications()) {
			print("notification " + note.getId() + ": " + note.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + note.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	/**
	 * upload &lt;id&gt;: VoicemailUploader upload; as the front end does, each chunk it hands over is POSTed
	 * through SSLRequestPlugin and the reply passed to VoicemailUploader nextFile. Waits for the last.
	 */
	private void upload(String id) throws Exception {
		AtomicInteger pending = new AtomicInteger();
		call("VoicemailUploader", "upload", new JSONArray().put(id), chunk -> {
			// Only an OK result that parses as a three-element array is a chunk. The first two
			// elements go to sendSSLRequest in reverse order, and the third goes on to nextFile.
			JSONArray parts = chunk.getStatus() == PluginResult.Status.OK.ordinal() ? array(chunk.getMessage()) : null;
			if (parts != null && parts.length() == 3) {
				pending.incrementAndGet();
				call("SSLRequestPlugin", "sendSSLRequest", new JSONArray().put(parts.opt(1)).put(parts.opt(0)), reply -> {
					call("VoicemailUploader", "nextFile", new JSONArray().put(id)
							.put(array("[" + reply.getMessage() + "]").opt(0)).put(parts.opt(2)), null);
					pending.decrementAndGet();
				});
			}
		});
		// Waits up to 60 s while any POST still lacks its reply.
		for (long end = System.currentTimeMillis() + 60000; pending.get() > 0 && System.currentTimeMillis() < end; ) {
			idle(10);
		}
	}

	private static JSONArray array(String json) {
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			// Null for text that is not a JSON array.
			return null;
		}
	}

	/** Runs a plugin action, printing its results and handing each to then. */
	private void call(String feature, String action, JSONArray args, Consumer<PluginResult> then) {
		String name = feature + "." + action + "#" + (++calls);
		AppHost.exec(AppHost.plugin(controller.get(), feature), action, args.toString(), new AppHost.Callback(name) {
			@Override
			protected void onResult(PluginResult result) {
				print(name + " -> " + AppHost.describe(result));
				if (then != null) {
					then.accept(result);
				}
			}
		});
	}

	private void idle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Runs at least one pass, even for 0 ms, and prints new trace lines on every pass.
		do {
			AppHost.idle();
			Thread.sleep(10);
			trace();
		} while (System.currentTimeMillis() < end);
	}

	/** Prints the sound manager's and the RTP sender's lines that the softphone's trace file (CMyLogger) gained. */
	private void trace() throws IOException {
		File file = new File(controller.get().getFilesDir(), CMyLogger.LOG_DIR_NAME + "/" + CMyLogger.LOG_TRACE_NAME);
		// A file shorter than what was read has been truncated or replaced, so reading starts
		// again from its beginning.
		traced = file.length() < traced ? 0 : traced;
		if (file.length() > traced) {
			try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
				byte[] text = new byte[(int) (file.length() - traced)];
				in.seek(traced);
				in.readFully(text);
				traced += text.length;
				// NUL characters in the file are dropped before it is split into lines.
				for (String line : new String(text).replace("\0", "").split("\n")) {
					if (line.contains("UCClientSoundManager") || line.contains("UCClientRtpStreamSender")) {
						print("trace: " + line.trim());
					}
				}
			}
		}
	}

	static void print(String text) {
		// Lines over 300 characters are cut. A 1000-character line prints its first 300 and "...
		// (1000 chars)".
		text = text.length() > 300 ? text.substring(0, 300) + "... (" + text.length() + " chars)" : text;
		System.out.println("> " + text);
		// Flushed so that whatever reads the output sees each line as it is printed.
		System.out.flush();
	}
}
