package com.selletor.uclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for tests and the runner: starts UCClient as Android and Cordova do, and runs a
 * plugin action the way Cordova's JS bridge does (PluginManager.exec).
 */
public final class AppHost {
	private AppHost() {
	}

	/** Grants the manifest's permissions (as an installer does at this targetSdk) and starts UCClient. */
	public static ActivityController<UCClient> start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		ActivityController<UCClient> controller = Robolectric.buildActivity(UCClient.class).setup();
		finishPageLoad(controller.get());
		return controller;
	}

	/** Plays the part of a real WebView that finished loading the start page (ends Cordova's load timer). */
	public static void finishPageLoad(Activity activity) {
		WebView view = (WebView) webView(activity).getView();
		WebViewClient client = shadowOf(view).getWebViewClient();
		String url = shadowOf(view).getLastLoadedUrl();
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
	}

	/** The CordovaWebView that Cordova made the activity's content view. */
	public static CordovaWebView webView(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
	}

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
			callback.error(e.getMessage());
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A callback that records every result Cordova would hand to the JS side. */
	public static class Callback extends CallbackContext {
		public final List<PluginResult> results = new ArrayList<PluginResult>();

		public Callback(String id) {
			super(id, null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			synchronized (results) {
				results.add(result);
			}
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

	public static String describe(PluginResult result) {
		return PluginResult.Status.values()[result.getStatus()].name() + " " + result.getMessage()
				+ (result.getKeepCallback() ? " (keep)" : "");
	}
}
