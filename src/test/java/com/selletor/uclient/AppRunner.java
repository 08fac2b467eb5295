package com.selletor.uclient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app in its host (Robolectric) and plays a script, a line each:
 * "&lt;Feature&gt; &lt;action&gt; &lt;json array&gt;" runs the action through the plugin that the
 * activity's PluginManager holds and prints every result as it arrives; "wait &lt;ms&gt;" idles the
 * main looper; "pause", "resume" and "destroy" drive the activity's lifecycle. Started by run.sh,
 * with the script from the file named by the system property "script", else from standard input;
 * not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
	private ActivityController<UCClient> controller;
	private int calls;

	@Test
	public void run() throws Exception {
		controller = AppHost.start();
		UCClient activity = controller.get();
		System.out.println();
		print("start URL: " + AppHost.webView(activity).getUrl());
		StringBuilder features = new StringBuilder();
		for (PluginEntry entry : AppHost.webView(activity).getPluginManager().getPluginEntries()) {
			features.append(' ').append(entry.service);
		}
		print("plugins:" + features);
		String file = System.getProperty("script");
		Reader source = file == null || file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file);
		BufferedReader script = new BufferedReader(source);
		for (String line; (line = script.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			print("$ " + line);
			step(line.split("\\s+", 3));
		}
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
			controller.pause().stop().destroy();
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
			CordovaPlugin plugin = AppHost.plugin(controller.get(), command);
			if (plugin == null || words.length < 2) {
				print("no such feature or action: " + command);
				return;
			}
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

	private static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			AppHost.idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	static void print(String text) {
		System.out.println("> " + text);
		System.out.flush();
	}
}
