/*
 * Hosts the app's Cordova web UI and ties its lifecycle to shared app state. onCreate sets up
 * logging and starts a logcat capture, then compares the stored app version in the
 * "UCEdgePrefsFile" preferences with the installed one to decide whether the stored push
 * registration id is kept or reset to "Default". It then copies that id into ApplicationState,
 * marks the state "Foreground", loads the start page and holds a WiFi lock until onDestroy.
 * onPause starts UCClientDeamonService and onResume stops it, and onResume also stores any number
 * carried in the intent data under "callPhoneNum". Volume keys go to UCClientAudioManager unless
 * isVMPlaying is set.
 */
package com.selletor.uclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.renvovia.plugins.ntsvr.ConfigureLog4J;
import com.selletor.uclient.media.UCClientAudioManager;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class UCClient extends CordovaActivity {
	public static final int DIALER = 1234;
	public static final String DEFAULT_GCMID = "Default";
	public static final String PREFS_NAME = "UCEdgePrefsFile";

	/**
	 * Set through updateVMPlaying; while true, both key handlers skip UCClientAudioManager and use
	 * the default volume handling.
	 */
	static boolean isVMPlaying = false;
	static boolean isAppLaunch = true;

	/**
	 * onNewIntent sets this back to false whenever the new intent carries extras, whatever their
	 * values.
	 */
	public static boolean notiFlag = false;

	/**
	 * Width threshold in dp; screens narrower than this are locked to portrait by
	 * enableOrientationByScreenSize.
	 */
	private static final int DEVICE_WIDTH = 360;

	WifiManager.WifiLock lock;

	private boolean loginStatus = false;

	/**
	 * Static because saveLogcatToFile reads it to name the new log and to tell this version's logs
	 * apart; it stays null if both package lookups fail.
	 */
	private static String versionName = null;
	
	/**
	 * Cap in megabytes on the combined size of this version's log files.
	 */
	private static final int MAX_LOG_LENGTH = 5;

	public enum INTERCEPT_STATUS {
		ASK_ON_EVERY_CALL, DO_NOT_ASK, USE_CALL_THRU, USE_CALL_BACK
	};

	private static String ASK_ON_EVERY_CALL = "cell_ask_everyone";
	private static String DO_NOT_ASK = "celldonotcall";
	private static String USE_CALL_THRU = "cellcallthru";
	private static String USE_CALL_BACK = "cellcallback";

	private INTERCEPT_STATUS interceptSetting = INTERCEPT_STATUS.DO_NOT_ASK;
	
	/**
	 * Set in onCreate and returned by getLocalContext, which yields null until the first onCreate
	 * has run.
	 */
	private static Context mContext;
	/**
	 * The logcat child process from saveLogcatToFile; onDestroy destroys it.
	 */
	private static Process process;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		// Logging setup errors are swallowed so that startup still goes on.
		try {
			ConfigureLog4J.enableLogCat();
			ConfigureLog4J.enableLogFile();
		} catch (Exception e) {

		}
		
		// The version must be known before saveLogcatToFile runs, since the log file name and the
		// pruning rule both use it.
		try {
			versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;

		} catch (Exception e) {
			e.toString();
			Log.i(TAG, "Exception in Getting version ");
		}
		mContext = this;
		saveLogcatToFile(mContext);
		String GCMID = null;
		//getting version details
		try {

			versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			Log.i(TAG, "Debug Getting version " + versionName );

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.i(TAG, "Debug Got exception in Getting version ");
		}
		SharedPreferences settings = getSharedPreferences(
				UCClient.PREFS_NAME, Context.MODE_PRIVATE);

		// A missing entry reads as "Default", which never equals a real version name, so a first
		// run takes the version-changed branch.
		String AppVersion = settings.getString("VersionDetail", UCClient.DEFAULT_GCMID);
		if((versionName!=null) && versionName.equals(AppVersion))
		{
			GCMID = settings.getString("GCMRegId", UCClient.DEFAULT_GCMID);
			Log.i(TAG, "Debug Store GCMID in ApplicationState:" +GCMID);
			ApplicationState appState = ((ApplicationState)getApplicationContext());
			appState.setGCMRegIdTemp(GCMID);
			
		}
		else if((versionName!=null) && !(versionName.equals(AppVersion)))
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("VersionDetail", versionName);
			editor.putString("GCMRegId", DEFAULT_GCMID);
			editor.commit();
			Log.i(TAG, "Debug Save VersionDetail:" + versionName + " and GCMRegId:" + DEFAULT_GCMID +" in Shared Preference" );
		}
		else
		{
			//version name is not available
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("GCMRegId", DEFAULT_GCMID);
			editor.commit();
			Log.i(TAG, "Debug Setting GCMRegId to " + DEFAULT_GCMID +" to get GCM Id from gcmRegister later" );
		}
		// Only the same-version branch sets GCMID, so the other two reach here and read back the
		// "Default" they just committed; ApplicationState therefore always receives a value.
		if(GCMID == null)
		{
			GCMID = settings.getString("GCMRegId", UCClient.DEFAULT_GCMID);
			ApplicationState appState = ((ApplicationState)getApplicationContext());
			appState.setGCMRegIdTemp(GCMID);
			Log.i(TAG, "Debug Store GCMID value:" +GCMID + " in ApplicationState");
		}
		
		ApplicationState appState = (ApplicationState) getApplicationContext();
		appState.setState("Foreground");
		// The daemon service's onDestroy restores "Foreground" only while this flag is 0.
		appState.setFlag(0);

		enableOrientationByScreenSize();

		Config.init(this);
		loadUrl(Config.getStartUrl());
		
		
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// A full-mode lock keeps the WiFi radio active while the screen is off; it is held until
		// onDestroy releases it.
		lock = wm.createWifiLock (WifiManager.WIFI_MODE_FULL, "LockTag");

		// Lock the wifi on
		lock.acquire();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log("onActivityResult", "" + requestCode);
		Logger.log("onActivityResult", "" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Prunes old log files in the app's external files directory, or the data directory as a
	 * fallback, then starts logcat writing into a new file there.
	 */
	public static  void saveLogcatToFile(Context context) {
		
	
		String fileName;
		long dtMili=System.currentTimeMillis();
		Logger.log("Date : ", new Date(dtMili).toString());
		// Produces day, month abbreviation, year, weekday, time and zone offset, which go between
		// the brackets of the file name.
		SimpleDateFormat sdf = new SimpleDateFormat("dd:MMM:yyyy,E,HH:mm:ss,ZZZZ");
		String currentDateandTime = sdf.format(new Date(dtMili));
		fileName= "UCedge_v" + versionName +"[" + currentDateandTime +"]" +".log";
		try {
			File logDir = null;
			logDir = context.getExternalFilesDir(null);
			if (logDir == null)    // External Storage not found, do internal memory
			{

				logDir = android.os.Environment.getDataDirectory();

			}

			String nama="";
			double size = 0;
			File dir = new File( logDir, "");

			File[] files = dir.listFiles();
			//sort the file by reverse file last modification date             
			Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

			for (File eachFile : files) {  
				if(eachFile.isFile())
				{
					String name = eachFile.getName();
					long length = eachFile.length();  
					// Any "].log" file from a different version is deleted outright. For this
					// version's files, with a 5 MB cap and sizes of 3, 2 and 1 MB from newest to
					// oldest, the totals run 3, 5 and 6, and only the 1 MB file is deleted, since
					// 5 is not greater than 5.
					if(!(name.contains("UCedge_v" + versionName +"["))&&(name.contains("].log") ))
					{
						eachFile.delete();
					}
					else if(name.contains("].log"))
					{
						Log.e(TAG, "ReverseFile " + nama + " lastModified: "+ eachFile.lastModified() +" length: "+length) ;
						double megabytes = (length/1024.0)/1024.0;
						size+=megabytes;
						Log.e(TAG, "Size" + size) ;
						if( size>MAX_LOG_LENGTH)
						{ 
							eachFile.delete();
						}
					}
				}
				
			}     

				// The new file is created only after pruning, so it is never counted against the
				// cap.
				File outputFile = new File(logDir, fileName);
			Log.e(TAG, "FilePath " + outputFile.getAbsolutePath());



			// Thread-time format written with -f; the listed tags are silenced with :S and every
			// other tag passes at verbose.
			process =  Runtime.getRuntime().exec("logcat -v threadtime -f "+outputFile.getAbsolutePath() + " com.renvovia.plugins.ntsvr.NsSocket:S com.renvovia.plugins.ntsvr.NTServerPlugin:S com.renvovia.plugins.ntsvr.MsgFactory:S com.renvovia.plugins.ntsvr.Lvl2Subscriber:S com.selletor.uclient.Logger:S *:V");
		} catch (Exception e) {
			Log.e(TAG, "Excption " + e.toString());
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.log("UCClient.java " ," onNewIntent");

		super.onNewIntent(intent);

		Logger.log("UCClient.java ", "New intent");
		Bundle bundle = intent.getExtras();

		// Either branch ends with notiFlag false; isTelephony is only printed.
		if (bundle != null) {
			boolean isTelephony = bundle.getBoolean("isTelephony", false);
			System.out.println("isTelphony " + isTelephony);
			if (isTelephony && notiFlag) {
				notiFlag = false;
			} else {

				if (notiFlag) {
					notiFlag = false;
				}
			}
		}
		// Replaces the stored intent so that onResume's getIntent() sees this intent's data.
		setIntent(intent);
	}

	public void makeScreenOn(){
		Logger.log("UCClient.java " ," makeScreenOn");

		Window win= getWindow();
		Logger.log("Get Params 1", win.getAttributes().toString());
		// Lets the window show over the lock screen and dismiss a keyguard that is not secure;
		// TURN_SCREEN_ON then wakes the display.
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		Logger.log("Get Params 2", win.getAttributes().toString());

	}
	public void makeScreenOff(){
		Logger.log("UCClient.java " ," makeScreenOff");

		Window win= getWindow();
		Logger.log("Get Params 3", win.getAttributes().toString());
		// Clears the same three flags that makeScreenOn adds, so the window goes back to normal
		// lock-screen behaviour.
		win.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		Logger.log("Get Params 4", win.getAttributes().toString());
	};

	@Override
	public void onPause() {
		Logger.log("UCClient", " onPause");
		appView.clearCache();

		System.gc();
		// The service's onCreate marks ApplicationState "Background" and keeps running until
		// onResume stops it.
		Intent intent = new Intent(this, UCClientDeamonService.class);
		startService(intent);
		super.onPause();

	}

	@Override
	public void onResume() {
		Logger.log("UCClient", " onResume");
		Log.i(TAG, "Number: " + getIntent().getData());
		// Without intent data an empty string is stored. Otherwise the data URI is stored and then
		// cleared, so a later resume with the same intent does not store it a second time.
		if (getIntent().getData()==null) {
			setPhoneNumber("");
		}
		else {
			setPhoneNumber(getIntent().getData().toString());
			getIntent().setData(null);  
		}
		Intent intent = new Intent(this, UCClientDeamonService.class);
		// Stopping the service runs its onDestroy, which ends its wait loop and may set the state
		// back to "Foreground".
		stopService(intent);

		appView.clearCache();

		System.gc();

		super.onResume();
	}

	private void setPhoneNumber(String num) {
		SharedPreferences settings = getSharedPreferences(
				UCClient.PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("callPhoneNum", num);
			// commit writes synchronously before returning.
			editor.commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("UCClient","onStop");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log("UCClient", " onDestroy");
		try {
			Intent intent = new Intent(this, UCClientDeamonService.class);
			stopService(intent);
			// Each step here can throw; a throw skips every later step, including saving the push
			// registration id below. No process is running when saveLogcatToFile could not start one.
			lock.release();
			ApplicationState appState = (ApplicationState) getApplicationContext();
			String value = appState.getGCMRegIdTemp();
			if (process != null)
				process.destroy();
			

			Logger.log("Debug onPause GCMRegIdTemp:", value);
			// Only a real id is persisted, so the next launch with the same version restores it in
			// onCreate instead of the placeholder.
			if(!value.equals(DEFAULT_GCMID))
			{
				SharedPreferences settings = getSharedPreferences(
						UCClient.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("GCMRegId", value);
				editor.commit();
			}
		} catch (Exception e) {
			System.out.print(e.toString());
		}
	}
	public static Context getLocalContext(){
		return mContext;
	}
	
	public void updateVMPlaying(boolean playing){
		isVMPlaying = playing;
	}

	public void updateIsAppLaunch(boolean status) {
		isAppLaunch = status;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For volume keys, the superclass handler runs first. The audio manager's result is
		// returned only when it is initialised and isVMPlaying is false, and otherwise control
		// reaches the superclass call at the end.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			super.onKeyDown(keyCode, event);
			try {
				if(UCClientAudioManager.isInit() && !isVMPlaying)
					return UCClientAudioManager.adjustVolume(keyCode, event);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume keys go to the audio manager under the same conditions as in onKeyDown; in every
		// other case the result comes from the superclass handler.
		boolean isConsumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			super.onKeyUp(keyCode, event);
			if(UCClientAudioManager.isInit() && !isVMPlaying) {
				isConsumed = UCClientAudioManager.adjustVolume(keyCode, event);
				break;
			}
			// otherwise fall through to the default handling
		default:
			isConsumed = super.onKeyUp(keyCode, event);
			break;
		}
		return isConsumed;

	}

	private void enableOrientationByScreenSize() {
		/* Determine screen size */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Converts pixels to dp, taking 160 dpi as the baseline; 720 px at 480 dpi gives 720 / 3 =
		// 240 dp, which is below 360, so portrait is locked.
		float widthInDp = (metrics.widthPixels / (metrics.densityDpi / 160f));
		Logger.log("Width:" + metrics.widthPixels, " Density:" + metrics.densityDpi);

		Log.i("UCClient ", "Screen Orientation widthInDp :" + widthInDp);
		if (widthInDp < DEVICE_WIDTH) {
			/* Lock orientation to portrait on narrow screens */
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}
	}
}
