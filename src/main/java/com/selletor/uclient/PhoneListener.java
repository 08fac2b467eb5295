/*
 * Bridges Android call, screen and lock events to a JavaScript caller through a Cordova plugin.
 * initialize builds an intent filter and a single broadcast receiver. The
 * startMonitoringPhoneState action registers that receiver with the activity and stores the
 * caller's callback. Every later event goes through updatePhoneState on that stored callback with
 * keep-callback set, so the callback stays open. Screen on and off events also run getCurrent,
 * which works out the device lock type and pushes its label on the same callback, while other
 * actions answer one-off queries such as version, language, lock status and call state.
 */
package com.selletor.uclient;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Holds one monitoring callback at a time; the receiver, filter and activity are set up in
 * initialize, so execute relies on initialize having run first.
 */
public class PhoneListener extends CordovaPlugin 
{
	
	/**
	 * Phone listener callback id.
	 */
	private CallbackContext phoneListenerCallbackId;
	
	/**
	 *IntentFilter phoneStateFilter.
	 */
	private IntentFilter phoneStateFilter;
	
	/**
	 * Activity taken from Cordova in initialize; used to register the receiver and reach system
	 * services, settings and package info.
	 */
	private Activity mActivity;
	
	/**
	 * Raw call-state extra from the last phone-state broadcast, or null when the extra was absent.
	 */
	private String mPhoneState;
	
	/**
	 * Last state label; written both by the receiver and by the getPhoneState action, so whichever
	 * ran last decides its value.
	 */
	private String mState;
	
	/**
	 * Reset to true for each broadcast and cleared only for actions the receiver does not handle,
	 * so those send nothing.
	 */
	private boolean update = true;
	
	private String mLanguage = null;
	
	private final static String LOG_TAG = "PhoneListener";
	
	// Lock Types
    public static final String TYPE_NONE = "NONE";
    /**
     * Values returned by getCurrent; each matches the label string it pushes, e.g. PIN returns 11
     * and sends "PIN".
     */
    public static final int SOMETHING_ELSE = 0;
    public static final int NONE_OR_SLIDER = 1;
    public static final int FACE_WITH_PATTERN = 3;
    public static final int FACE_WITH_PIN = 4;
    public static final int FACE_WITH_SOMETHING_ELSE = 9;
    public static final int PATTERN = 10;
    public static final int PIN = 11;
    public static final int PASSWORD_ALPHABETIC = 12;
    public static final int PASSWORD_ALPHANUMERIC = 13;

    /**
     * Secure settings key read by getCurrent as its starting lock mode before the reflective
     * lookup.
     */
    private static final String PASSWORD_TYPE_KEY = "lockscreen.password_type";
	
	/**
	 * Built once in initialize and reused across start/stop cycles; registered only while
	 * monitoring.
	 */
	private BroadcastReceiver mPhoneStateReciever = null;
	
	/** The telephone state */
	private int mTelephoneState;
	
	/**
	 * Constructor
	 */
	public PhoneListener() {
	}
	
	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 * 
	 * @param cordova The context of the main Activity.
	 * @param webView The CordovaWebView Cordova is running in.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		
		Logger.log("PhnListner.java", " checkConnectionOnDemand");
		
		// Kept here because getCurrent reaches the activity through cordova.
		this.cordova = cordova;
		this.mActivity = cordova.getActivity();
		this.phoneListenerCallbackId = null;
		
		phoneStateFilter  = new IntentFilter();
		phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		phoneStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		phoneStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		phoneStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Battery broadcasts are accepted but fall into the receiver's final else, so they push
        // nothing.
        phoneStateFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        
		// The guard keeps a single receiver instance, so a later unregister matches the one that
		// was registered.
		if (mPhoneStateReciever == null) 
		{
			mPhoneStateReciever   = new BroadcastReceiver()
			{
				// Screen on and off each push up to three values in order: the lock type from
				// getCurrent, then LOCKED or UNLOCKED, then the SCREENON or SCREENOFF label via
				// the final update check.
				@Override
				public void onReceive(Context context, final Intent intent) 
				{
					update = true;
					
					if (intent != null &&
							intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) 
					{
						Logger.log("PhnListner.java", " onReceive");
						// A phone-state broadcast without the state extra leaves mPhoneState null
						// and ends in the NONE branch.
						mPhoneState =  intent.hasExtra(TelephonyManager.EXTRA_STATE) ? 
								intent.getStringExtra(TelephonyManager.EXTRA_STATE) : null;
						
						if (mPhoneState != null && 
							mPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) 
						{
							mState = "RINGING"; 
							
							Log.i(LOG_TAG, mState);
						} 
						else if(mPhoneState != null &&
							mPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) 
						{
							mState = "OFFHOOK"; 
							
							Log.i(LOG_TAG, mState);
						} 
						else if(mPhoneState != null &&
							mPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) 
						{
							mState = "IDLE"; 
							
							Log.i(LOG_TAG, mState);
						} 
						else 
						{
							mState = "NONE"; 
							
							Log.i(LOG_TAG, mState);
						}	
					} 
					else if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) 
					{
						mState = "SCREENON";
						
						// The keyguard check reflects whether input is currently locked, not
						// whether a secure lock is configured.
						KeyguardManager km = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE ); 
        				boolean locked = km.inKeyguardRestrictedInputMode();
		       			System.out.println("Locked Screenon: " + locked);
		       			// The returned code is only printed; the label reaches JavaScript inside
		       			// getCurrent itself.
		       			int lockType = getCurrent(mActivity.getContentResolver());
		       			System.out.println("Lock type ?" + lockType);
		       			
		       			if(locked) {
							updatePhoneState("LOCKED", true);
		       			} else {
		       				updatePhoneState("UNLOCKED", true);
		       			}
					} 
					else if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
					{
						mState = "SCREENOFF";
						
						KeyguardManager km = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE ); 
		       			boolean locked = km.inKeyguardRestrictedInputMode();
		       			System.out.println("Locked Screenoff: " + locked);
		       			int lockType = getCurrent(mActivity.getContentResolver());
		       			System.out.println("Lock type ?" + lockType); 
		       			
		       			if(locked) {
							updatePhoneState("LOCKED", true);
		       			} else {
		       				updatePhoneState("UNLOCKED", true);
		       			}
					} 
					else if (intent != null && intent.getAction().equals(Intent.ACTION_USER_PRESENT)) 
					{
						// User-present pushes only UNLOCKED, with no lock-type lookup.
						mState = "UNLOCKED";
						System.out.println("Lock type user present");
					}
					else
					{
						// Covers a null intent as well as unhandled actions such as battery
						// changes.
						update = false;
					}
					
					if (update)
					{
						updatePhoneState(mState, true);
					}
				}
			}; 
		}
	}
	
	/**
	 * Sends the state as an OK result; retain true keeps the JavaScript callback open for further
	 * events. With no stored callback the state is logged and dropped, and the return value is
	 * always true.
	 */
	private boolean updatePhoneState(String state, boolean retain)
	{
		Logger.log("PhnListner.java", " updatePhoneState " + state);
		
		if(this.phoneListenerCallbackId != null) 
		{
			PluginResult result = new PluginResult(PluginResult.Status.OK, state);
			result.setKeepCallback(retain);
		
			if (result != null)
			{
				this.phoneListenerCallbackId.sendPluginResult(result);
			}
		} else {
			Logger.log("PhnListner.java", "No Callback Id");
		}
		return true;
	}
	
	/**
	 * Executes the request and returns PluginResult.
	 *
	 * @param action The action to execute
	 * @param args  JSONArry of arguments for the plugin.
	 * @param callbackId  The callback id used when calling back into JavaScript.
	 * @return Always true; unsupported actions are reported through the callback
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackId) 
	{
		Logger.log("PhnListner.java execute:", action.toString());
		// Defaults used only when no action matches, e.g. action "foo" yields INVALID_ACTION with
		// "Unsupported Operation: foo".
		PluginResult.Status status = PluginResult.Status.INVALID_ACTION;
		String result = String.format("Unsupported Operation: %s", action);
		PluginResult pluginResult = null;
		
		if (action.equals("startMonitoringPhoneState")) 
		{	
			// A second start is answered with an error on the new callback; the first caller keeps
			// the events.
			if(phoneListenerCallbackId !=  null)
			{
				pluginResult = new PluginResult(PluginResult.Status.ERROR, "Phone listener already running.");
				callbackId.sendPluginResult(pluginResult);
				return true;
			}
			else
			{
				// Registering before storing the callback means events can arrive only after this
				// call, and updatePhoneState drops any that come before the assignment below.
				if (mPhoneStateReciever != null && phoneStateFilter != null)
				{
					mActivity.registerReceiver(mPhoneStateReciever, phoneStateFilter);
				}
			}
			
			this.phoneListenerCallbackId = callbackId;
			
			// NO_RESULT with keep-callback tells Cordova to hold the callback open without calling
			// it yet.
			pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			
			callbackId.sendPluginResult(pluginResult);
			return true;
		} 
		else if (action.equals("stopMonitoringPhoneState"))
		{
			// The callback is cleared after unregistering; until then a late event could still
			// reach the old caller. The stop reply does not keep the callback, so Cordova closes
			// it.
			removePhoneListener();
			pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			
			this.phoneListenerCallbackId = null;
			
			callbackId.sendPluginResult(pluginResult);
			return true;
		} 
		else if (action.equals("mediaPlaying")) {
			// No result is sent for these two actions; the activity is cast to UCClient, so the
			// plugin must run inside that activity.
			Logger.log("PhnListner.java", "Updated status of VM playing");
			((UCClient)mActivity).updateVMPlaying(true);
			return true;
		} 
		else if (action.equals("mediaStopped")) {
			Logger.log("PhnListner.java", "Updated status of VM playing");
			((UCClient)mActivity).updateVMPlaying(false);
			return true;
		} else if(action.equals("getVersionNumber")) {
			try {
				String versionName = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
				int versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
				Logger.log("version ", versionName);
				// Joined as name and code with a comma, e.g. "2.1" and 15 give "2.1,15".
				String versionN = versionName + "," + versionCode;
				pluginResult = new PluginResult(PluginResult.Status.OK, versionN);
				callbackId.sendPluginResult(pluginResult);
			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails the caller gets NO_RESULT rather than an error.
				pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);	
				callbackId.sendPluginResult(pluginResult);
			} 
			
			return true;
		} else if(action.equals("appLaunch")) {
			// Sent as the string "true" or "false", not as a boolean.
			String isApplaunch = "false";
			if(UCClient.isAppLaunch) {
				isApplaunch = "true";
			}
			pluginResult = new PluginResult(PluginResult.Status.OK, isApplaunch);	
			callbackId.sendPluginResult(pluginResult);
			return true;
		} else if(action.equals("appLaunchStatus")){
			((UCClient)mActivity).updateIsAppLaunch(false);
			pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);	
			callbackId.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("getLanguage")) {
			// Sends only the language part of the current locale, such as "en", without the
			// country.
			pluginResult = new PluginResult(PluginResult.Status.OK, getLangugage());	
			callbackId.sendPluginResult(pluginResult);
			return true;
		} else if(action.equals("getLockStatus")) {
				KeyguardManager km = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE ); 
    			boolean locked = km.inKeyguardRestrictedInputMode();
    			System.out.println("Locked ?" + locked);
    			// Unlike the receiver's LOCKED/UNLOCKED strings, this reply carries a boolean.
    			pluginResult = new PluginResult(PluginResult.Status.OK, locked);	
				callbackId.sendPluginResult(pluginResult);
				return true;
		}  
		else if(action.equals("updateDeviceLockType")) {
		
			// getCurrent pushes the lock-type label on the stored monitoring callback, if any;
			// this caller only gets NO_RESULT.
			getCurrent(mActivity.getContentResolver());
		
			pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			callbackId.sendPluginResult(pluginResult);
			return true;
		}  
		else if(action.equals("getPhoneState")) {
				TelephonyManager telephonyManager =((TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE )); 		
				// Also overwrites the shared mState; any call state outside the three known ones
				// is reported as IDLE.
				mTelephoneState = telephonyManager.getCallState();
				System.out.println("phoneState ?" + mTelephoneState);
				
				if(mTelephoneState == TelephonyManager.CALL_STATE_IDLE) {
					mState = "IDLE";
				} else if(mTelephoneState == TelephonyManager.CALL_STATE_RINGING) {
					mState = "RINGING";
				} else if(mTelephoneState == TelephonyManager.CALL_STATE_OFFHOOK) {
					mState = "OFFHOOK";
				}else {
					mState = "IDLE";
				}				
				
				pluginResult = new PluginResult(PluginResult.Status.OK, mState);	
				callbackId.sendPluginResult(pluginResult);
				
				return true;
		}

		callbackId.sendPluginResult(new PluginResult(status, result));
		
		return true;
	}
	
	
	private String getLangugage() {
		 // Reads the locale from the activity's current configuration on each call, so it follows
		 // language changes without caching.
		 return mActivity.getResources().getConfiguration().locale.getLanguage();
	}

	
	/**
	 * Unregistering throws if the receiver was never registered. That exception is logged. The
	 * receiver is kept for the next start.
	 */
	public void removePhoneListener() {
		
		Logger.log("PhnListner.java", " removePhoneListener");
		
		if(mPhoneStateReciever != null) 
		{
			try 
			{
				mActivity.unregisterReceiver(mPhoneStateReciever);
			} catch (Exception e) 
			{
				Logger.log("removePhoneListener",  " exception");
				Logger.log("PhnListner.java", e.toString());
			}
		}
		
		// Only asks the runtime for a collection, which it may ignore.
		System.gc(); 
	}
	
	/**
	 * Called by Cordova when the plugin is torn down; unregistering here stops broadcasts from
	 * reaching a destroyed activity.
	 */
	public void onDestroy() {
		Logger.log("PhoneListener", " onDestroy");
		try {
		  removePhoneListener();
		} catch(Exception e) {
			Logger.log("NetwrokListner.java onDestroy Exception ", e.toString());
		}
	}
	
	/**
	 * Works out a numeric lock mode, maps it to one lock-type label and code, pushes the label via
	 * updatePhoneState and returns the code. The mode starts from the secure setting, defaulting
	 * to 65536 when absent.
	 */
	private int getCurrent(ContentResolver contentResolver) {
        String modeString;
        long mode = 65536L;
        String lock_type = "none";
        int res;
        String LOCKSCREEN_UTILS = "com.android.internal.widget.LockPatternUtils";

        mode = Settings.Secure.getLong(contentResolver, PASSWORD_TYPE_KEY,
                65536L);
        modeString = Settings.Secure.getString(contentResolver, PASSWORD_TYPE_KEY);

        Logger.log("getCurrent", "Mode String " + modeString);
        Logger.log("getCurrent", "mode(0):" + mode);

        // first need to use "getActivePasswordQuality" to get mode info
        try {
            // Any failure here, including a quality that does not parse as a long, is logged and
            // leaves the settings value in mode.
            Class<?> LockUtilsClass = Class.forName(LOCKSCREEN_UTILS);
            Object _lockUtils = LockUtilsClass.getConstructor(Context.class)
                    .newInstance(cordova.getActivity());

            Method method = LockUtilsClass.getMethod("getActivePasswordQuality");
            Object quality = method.invoke(_lockUtils);
            mode = Long.parseLong(quality.toString());
            Logger.log("PhoneListener.java getCurrent", "Got mode:" + mode);
        } catch (Exception e) {
            Logger.log("PhoneListener.java getCurrent error occurred ", e.toString());
        }

        Logger.log("getCurrent", "mode(1):" + mode);
        // Mapping example: a quality of 131072 falls to the PIN branch, sends "PIN" and returns
        // 11; a value matching no branch sends "SOMETHING_ELSE" and returns 0.
        if (mode == 0L) {
            lock_type = "NONE_OR_SLIDER";
            res = NONE_OR_SLIDER;

            updatePhoneState(lock_type,true);
        } else {

            Logger.log("getCurrent", "mode(2):" + mode);
            // For 65536 the label comes from other signals: below API 23 an autolock setting of 1
            // means PATTERN; from API 16 on a secure keyguard means PIN; otherwise NONE_OR_SLIDER.
            if (mode == 65536L) {
                Logger.log("getCurrent", "android version " + android.os.Build.VERSION.SDK_INT);
                if (android.os.Build.VERSION.SDK_INT < 23 &&
                        Settings.Secure.getInt(contentResolver, "lock_pattern_autolock", 0)
                                == 1) {
                    Logger.log("getCurrent", "mode(3): " + Settings.Secure.getInt(contentResolver, "lock_pattern_autolock", 0));
                    lock_type = "PATTERN";
                    res = PATTERN;

                    updatePhoneState(lock_type,true);
                } else if (android.os.Build.VERSION.SDK_INT > 15) {   // Check PIN support
                    KeyguardManager mKeyGuardManager = null;

                    mKeyGuardManager = (KeyguardManager) this.mActivity.getSystemService(Context.KEYGUARD_SERVICE);

                    if (mKeyGuardManager.isKeyguardSecure()) {
                        lock_type = "PIN";
                        res = PIN;

                        updatePhoneState(lock_type,true);

                    } else {
                        lock_type = "NONE_OR_SLIDER";
                        res = NONE_OR_SLIDER;

                        updatePhoneState(lock_type,true);
                    }
                } else {
                    lock_type = "NONE_OR_SLIDER";
                    res = NONE_OR_SLIDER;

                    updatePhoneState(lock_type,true);
                }
            } else if (mode == 32768L) {
                String strDataDir = "";
                String strGestureKeyFile = "";
                String strPassWordKeyFile = "";

                strDataDir = Environment.getDataDirectory().getAbsolutePath();
                strGestureKeyFile = strDataDir + "/system/gesture.key";
                strPassWordKeyFile = strDataDir + "/system/password.key";

                if (nonEmptyFileExists(strGestureKeyFile)) {
                    lock_type = "FACE_WITH_PATTERN";
                    res = FACE_WITH_PATTERN;

                    updatePhoneState(lock_type,true);

                } else {
                    if (nonEmptyFileExists(strPassWordKeyFile)) {
                        lock_type = "FACE_WITH_PIN";
                        res = FACE_WITH_PIN;

                        updatePhoneState(lock_type,true);
                    } else {
                        lock_type = "FACE_WITH_SOMETHING_ELSE";
                        res = FACE_WITH_SOMETHING_ELSE;

                        updatePhoneState(lock_type,true);
                    }
                }
            } else if (mode == 327680L) {
                lock_type = "PASSWORD_ALPHANUMERIC";
                res = PASSWORD_ALPHANUMERIC;

                updatePhoneState(lock_type,true);
            } else if (mode == 262144L) {
                lock_type = "PASSWORD_ALPHABETIC";
                res = PASSWORD_ALPHABETIC;

                updatePhoneState(lock_type,true);
            } else if (mode == 131072L) {
                lock_type = "PIN";
                res = PIN;

                updatePhoneState(lock_type,true);
            } else {
                lock_type = "SOMETHING_ELSE";
                res = SOMETHING_ELSE;

                updatePhoneState(lock_type,true);
            }
        }

        return res;
    }
    /**
     * True only when the file exists and has at least one byte, so an empty file counts as
     * missing.
     */
    private static boolean nonEmptyFileExists(String path)
    {
        File file = new File(path);

        return (file.exists() && file.length() > 0L) ? true : false;
    }
}
