/*
 * Cordova plugin that lets the web layer drive call-related device behaviour: a looping ringtone
 * with vibration and a short wake lock, one-shot notification sounds, a caller-chosen tone,
 * placing and ending GSM calls, checking call state and reading the serial number. execute maps
 * each action string to a private helper, then answers through the callback, mostly from the
 * Cordova thread pool. The helpers share the static activity captured at the start of each execute
 * call. They also share the player, vibrator, wake lock and ringtone fields, so a stop action can
 * only undo what an earlier play action stored in those fields.
 */
package com.selletor.uclient;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public final class RingNotification extends CordovaPlugin {

	/**
	 * Action names that JavaScript passes to execute; each is matched with equals except
	 * PLAY_TONE, which is matched ignoring case, while "stopTone" is matched ignoring case as a
	 * literal with no constant.
	 */
	public static final String GET_ON_TOP = "getActivityOnTop";
	public static final String PLAY = "play";
	public static final String STOP = "stop";
	public static final String PLAY_DIALTONE = "playDialtone";
	public static final String STOP_DIALTONE = "stopDialtone";
	public static final String GSM_CALL = "makeGsmCall";
	public static final String END_CALL = "endGsmCall";
	public static final String MANAGE_AUDIO = "manageAudio";
    public static final String AUDIO_TONE = "playAudioTone";
	public static final String ACTIVE_CALL = "activeCall";
	public static final String DEVICE_SERIAL = "deviceSerialNumber";
	public static final String LOCK_DEVICE = "lockTheDevice";
    public static final String PLAY_TONE = "playTone";
	
	/**
	 * Static and overwritten at the start of every execute call, so helpers that run later,
	 * including Runnables posted to the UI thread, use the activity from the most recent call.
	 */
	private static Activity mActivity;
	//creating a object of media player
	private MediaPlayer mPlayer, mDialPlayer;
 	/**
 	 * Kept only while a repeating vibration runs, so stopRingtone can cancel it; one-shot
 	 * vibrations clear it right away.
 	 */
 	private Vibrator vibrator;
	/**
	 * Timed wake lock taken by wakeUpAndDisableKeyguard; stopRingtone releases and clears it.
	 */
	private PowerManager.WakeLock wakeLock = null;

    /**
     * Last tone started by playSelectedTone; stopRingTone stops only this one.
     */
    private Ringtone ringtone;
	
	/**
	 * Executes the request; results are sent through the callback.
	 * 
	 * @param action The action to execute.
	 * @param data JSONArray of arguments for the plugin.
	 * @param callbackId The callback id used when calling back into JavaScript.
	 * @return Always true.
	 */
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackId) {
	    // Every branch that falls through reaches the OK result sent at the end.
	    Logger.log("RingNotfication.java","  PluginResult");
	    //current activity object
	    mActivity = this.cordova.getActivity();  
	    // Actions whose helpers return nothing still get the OK result even when the helper only
	    // logged an error, e.g. makeGsmCall with a missing number.
	    if (GET_ON_TOP.equals(action)) 
	    {
	    	getActivityOnTop();
        } 
	    else if (PLAY.equals(action)) 
	    {
	    	playRingtone();
        } 
	    else if (STOP.equals(action)) 
	    {
    		stopRingtone();
    	} 
	    else if (PLAY_DIALTONE.equals(action)) 
	    {
        	playDialtone();
        } 
	    else if (STOP_DIALTONE.equals(action)) 
	    {
    		stopDialtone();
    	} 
	    else if (GSM_CALL.equals(action)) 
	    {
            makeGsmCall(data);
        } 
	    else if (END_CALL.equals(action)) 
	    {
            // endGsmCall returns false only when a call was active and the reflective hang-up
            // threw; that case sends ERROR and skips the shared OK.
            if (!endGsmCall()) {
                callbackId.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Call not ended"));
                return true;
            }
        } 
	    else if (MANAGE_AUDIO.equals(action)) 
	    {
        	manageAudio();
	    } 
        else if (ACTIVE_CALL.equals(action)) 
        {

        	// Answers with the boolean from isCallActive on a pool thread and returns at once, so
        	// JavaScript gets exactly one result, either this boolean or the ERROR below.
        	cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                	try {
			            PluginResult result = new PluginResult(PluginResult.Status.OK, isCallActive());
			            callbackId.sendPluginResult(result);
                	} catch(Exception e) {
                		e.printStackTrace();
                		callbackId.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Param errrors"));
                	} 
                }
	         });
         
	        return true;
	    } 
        else if (DEVICE_SERIAL.equals(action))
        {
	        // The OK payload may be null when the reflective serial lookup fails.
	        cordova.getThreadPool().execute(new Runnable() {
	            public void run() {
	            	try {
	            		PluginResult result = new PluginResult(PluginResult.Status.OK, deviceSerialNumber());
	              		callbackId.sendPluginResult(result);
	            	} catch(Exception e) {
                		e.printStackTrace();
                		callbackId.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Param errrors"));
                	} 
	            }
	         });
   
	        return true;
	    } 
        else if (LOCK_DEVICE.equals(action))
        {
        	// Runs on the UI thread because makeScreenOff acts on the activity; the cast throws
        	// ClassCastException if the host activity is not UCClient. The shared OK at the end is
        	// queued without waiting for this Runnable.
        	mActivity.runOnUiThread(new Runnable() {
        		public void run() {        
        			Logger.log("DeviceLockListener.java ", "execute: screen off");
					 // Ask the activity to turn the screen off
			        final UCClient main = (UCClient) mActivity;
			        main.makeScreenOff();
				    Logger.log("DeviceLockListener.java ",  "execute: activity to background");
		        }
        	});

        } 
        else if (AUDIO_TONE.equals(action))
        {
	        // One-shot alert that follows the ringer mode: silent does nothing, and normal plays
	        // the default notification sound once, vibrating once if the system
	        // vibrate-when-ringing setting is non-zero. Vibrate mode only vibrates once.
	        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
	        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
	            // do nothing
	        } else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
	            // Read with a default of 0, so a missing setting means no vibration.
	            int vibrateSetting = Settings.System.getInt(
	            		mActivity.getApplicationContext().getContentResolver(), 
	                    "vibrate_when_ringing", 0);

	            if(vibrateSetting != 0) {
	                 //start default Notification Vibtation pattern
	                 startVibration(-1); 
	            }
	            try {
	               Uri alert= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	               Ringtone r = RingtoneManager.getRingtone(mActivity.getApplicationContext(), alert);
	               r.play();
	            } 
	            catch(Exception e) {
	            	e.printStackTrace();
	            	 // A failure to load or play the sound sends a bare ERROR and returns before
	            	 // the shared OK.
	            	 cordova.getThreadPool().execute(new Runnable() {
		                   public void run() {
		                       PluginResult result = new PluginResult(PluginResult.Status.ERROR);
		                       callbackId.sendPluginResult(result);
		                   }
		             });
	            	 return true;
	            }               
	        } 
	        else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
	        	startVibration(-1); 
	        }
	    }
        else if (PLAY_TONE.equalsIgnoreCase(action)){
            // Only a null status sends ERROR "-1".
            String resultTone = playSelectedTone(data);
            if (resultTone == null){
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, "-1");
                         callbackId.sendPluginResult(result);
                    }
                });
                return true;
            }
        }
        else if ("stopTone".equalsIgnoreCase(action)){
            // Stops only the tone from playSelectedTone; the looping ringtone is stopped by the
            // STOP action.
            stopRingTone();
        }
	    else {
	            // Unknown actions get INVALID_ACTION from the pool, and execute still returns
	            // true, so this is the only reply.
	            cordova.getThreadPool().execute(new Runnable() {
	                public void run() {
	                    PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
	                     callbackId.sendPluginResult(result);
	                }
	             });
	      
	            Log.d("RingNotfication", "Invalid action : "+action+" passed");
	            return true;
	    } 
	    
	
	    cordova.getThreadPool().execute(new Runnable() {
            public void run() {
            	try {
		            PluginResult result = new PluginResult(PluginResult.Status.OK);
		            callbackId.sendPluginResult(result);
            	} catch(Exception e) {
            		e.printStackTrace();
            		callbackId.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Param errrors"));
            	} 
            }
	     });
     
        return true;
	  }

    /**
     * Plays the tone whose path or URI string is argument 0. Returns "success" once playback
     * starts, or null when the argument is missing or empty, the tone cannot be found, or anything
     * throws. A content URI is accepted when a query on it yields at least one row; otherwise the
     * string is tried as a file path, e.g. "/sdcard/t.mp3" is accepted when that file exists.
     * Either way the same string is parsed into the URI given to RingtoneManager.
     */
    private String playSelectedTone(JSONArray data) {
        String status = null;
        try {
            // getString throws JSONException when index 0 is absent, which leaves status null.
            String toneUri = data.getString(0);
            File toneFilePath = new File(toneUri);
            if (toneUri != null && !"".equals(toneUri)) {
                Cursor toneFile = cordova.getActivity().getContentResolver().query(Uri.parse(toneUri), null, null, null, null);
                if (toneFile != null && toneFile.getCount() != 0) {
                    status = "success";
                    // Replaces the field without stopping an earlier tone, so stopRingTone can
                    // only stop the most recent one.
                    ringtone = RingtoneManager.getRingtone(cordova.getActivity().getApplicationContext(), Uri.parse(toneUri));
                    ringtone.play();
                } else if (toneFilePath != null && toneFilePath.exists()) { // for content provider aswell as file provider both checks
                    status = "success";
                    ringtone = RingtoneManager.getRingtone(cordova.getActivity().getApplicationContext(), Uri.parse(toneUri));
                    ringtone.play();
                } else {
                    Logger.log("RingNotfication.java", "Notification Tone is not available to play");
                }
            } else {
                Logger.log("RingNotfication.java", "received null or empty Tone path");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.log("RingNotfication.java", "Unable to play Ringtone");
            e.printStackTrace();
        }
        return status;
    }

    private void stopRingTone() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    /**
     * Reads the ro.serialno property through the hidden static SystemProperties.get(key, default)
     * by reflection, so the class object passed as receiver is ignored. Returns "unknown" when the
     * property is absent and null when reflection fails.
     */
    private String deviceSerialNumber() {
		String serialnum = null;

		        try
		        {
		        Class<?> c = Class.forName("android.os.SystemProperties");
		        Method get = c.getMethod("get", String.class, String.class );
		        serialnum = (String) (get.invoke(c, "ro.serialno", "unknown" ));
		        Log.i("TAG", "android.os.Build.SERIAL: " + Build.SERIAL);   
		        }
		        catch (Exception ignored)
		        {
		           Logger.log("RingNotfication", "Exception");
		           Logger.log("RingNotfication", ignored.toString());
		        }
   		
         
		return serialnum;
	}

	private void manageAudio() 
	{
		Logger.log("RingNotfication.java","  manageAudio");
		
		Log.d("manage audio ", "set speaker off , microphone on");
		
	}

	/**
	 * Returns true when no call is active, since there is nothing to end; otherwise it hangs up
	 * through the internal ITelephony object, and only an exception yields false.
	 */
	private boolean endGsmCall() 
	{
		Logger.log("RingNotfication.java","  endGsmCall");
		
		if(isCallActive())
		{
			TelephonyManager tm=(TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			
			try {
		       // Get the hidden getITelephony() method
		       Class<?> c = Class.forName(tm.getClass().getName());
		       // getITelephony is a hidden method reached by reflection; a failure is printed and
		       // reported as a call not ended.
		       Method m = c.getDeclaredMethod("getITelephony");
		       m.setAccessible(true);
		       ITelephony telephony= (ITelephony)m.invoke(tm);

		       ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
		       // endCall is looked up by name on the runtime class, so a missing method surfaces
		       // as an exception caught below.
		       telephonyService.getClass().getMethod("endCall").invoke(telephonyService); // End call
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return false;
		    }
		}
		return true;
	}

	/**
	 * Places a call directly to the number in argument 0; nothing happens when that argument is
	 * absent or JSON null.
	 */
	private void makeGsmCall(JSONArray data) 
	{
		Logger.log("RingNotfication.java","  makeGsmCall");	
		Intent callIntent;
		if (!data.isNull(0)) 
		{
			try 
			{
				SharedPreferences settings;
				SharedPreferences.Editor editor;
				settings = mActivity.getSharedPreferences(UCClient.PREFS_NAME, Context.MODE_PRIVATE);
				editor = settings.edit();
				// The dialer flag is committed synchronously before the call activity is launched,
				// so it is already stored when that activity starts.
				editor.putBoolean("dialer", true);
				editor.commit(); 

				String number = data.getString(0);
             	    
				callIntent = new Intent(Intent.ACTION_CALL);
	                    
		   		// E.g. 5551234 becomes tel:5551234; the number is not checked first.
		   		callIntent.setData(Uri.parse("tel:" + number));
		        // UCClient.DIALER is the request code returned to the host activity's result
		        // handler when the call screen finishes.
		        mActivity.startActivityForResult(callIntent, UCClient.DIALER);
            } catch(SecurityException e) {
                Log.d(">>>>>> Phone call", "Number not found");
				e.printStackTrace();
			} catch (Exception e) {
                Log.d(">>>>>> Phone call", "Number not found");
                e.printStackTrace();
            }
		}	
	}

	/**
	 * Counts only a circuit-switched call: the audio mode must be MODE_IN_CALL, so ringing or VoIP
	 * communication modes read as false.
	 */
	public boolean isCallActive() 
	{
		Logger.log("RingNotfication.java","  isCallActive");
		AudioManager manager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		return manager.getMode() == AudioManager.MODE_IN_CALL;
	}

	/**
	 * Brings the app forward for an incoming alert: wakes the screen and broadcasts an explicit
	 * intent to NotificationBroadcastReceiver. When the keyguard is showing, it asks UCClient on
	 * the UI thread to turn the screen on over it.
	 */
	private void getActivityOnTop() 
	{
		Logger.log("RingNotfication.java","  getActivityOnTop");
		
	    //wake up the screen if it is off
		wakeUpAndDisableKeyguard();
		
		Logger.log("mContecx start activity ",mActivity.toString());
		
        //creating a intent
        Intent intent=new Intent(mActivity,NotificationBroadcastReceiver.class);
        //sending broadcast message to notification receiver
        mActivity.sendBroadcast(intent);
		
		//check whether the screen is locked
		KeyguardManager km = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the lock screen restricts input; on an unlocked device only a log line
		// follows.
		boolean locked = km.inKeyguardRestrictedInputMode();
		if(locked)
		{
			mActivity.runOnUiThread(new Runnable() {
        		public void run() {        
			         Logger.log("RingNotification.java", "getActivityOnTop: screen on");

			        // Ask the activity to visible
			         final UCClient main = (UCClient) mActivity;
			         main.makeScreenOn();
				    
				    
				    Logger.log("RingNotification.java getActivityOnTop:",
				                    "activity to foreground");
        		}
    	 	});
		}
		else
		{
			//it is unlocked
		    Logger.log("RingNotfication.java getActivityOnTop", "Device is Unlocked");
		}
			
	}	

	private void playDialtone() 
	{
		Logger.log("RingNotfication.java ", " playDialtone");
		
		Log.d("making call", "play dialtone");
		
	}

	/**
	 * Starts the incoming-call alert by ringer mode: silent does nothing and vibrate mode vibrates
	 * repeatedly. Normal mode plays the looping ringtone, adding repeating vibration when
	 * vibrate-when-ringing is non-zero. Both run until stopRingtone.
	 */
	public void playRingtone()
	{
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
            // do nothing
        } else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
            int vibrateSetting = Settings.System.getInt(
            		mActivity.getApplicationContext().getContentResolver(),
                    "vibrate_when_ringing", 0);

            if(vibrateSetting != 0) {
                 //start default Notification Vibtation pattern
                 startVibration(0); 
            }
            start(audioManager);
        } else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
        	startVibration(0); 
        }		
	}
	//method to start playing the default ringtone in a loop
	private void start(AudioManager audioManager) 
	{
		 Logger.log("RingNotfication.java","  playRingtone");
		 Uri alert= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		
         //run the code only if the player is null
         if (mPlayer== null){
             // Created only when no player exists, so a repeated play request leaves a running
             // ringtone alone.
             mPlayer = new MediaPlayer();
             try {
                     mPlayer.setDataSource(mActivity, alert);
                     // With notification volume at 0 the stream type stays at the player default,
                     // so a silenced notification stream does not mute the ringtone.
                     int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                     if(volume !=0){
                            mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION); 
                      }
                     mPlayer.setLooping(true);
                     // prepare blocks until the source is ready and must come before start.
                     mPlayer.prepare();
                     mPlayer.start();
                     Log.d(">>>>>>", "Ringtone started playing...");
              }
              catch (Exception e){
                  // On any failure the half-built player is released and cleared, so the next play
                  // request starts fresh.
                  mPlayer.release();
                  mPlayer = null;
              }
          }
	}
	/**
	 * Pattern is wait 0 ms, vibrate 1000 ms, pause 2000 ms. A time of 0 repeats from index 0,
	 * giving a 1 s buzz every 3 s until cancelled, while -1 plays it once. Nothing happens while a
	 * repeating vibration is kept.
	 */
	private void startVibration(int time) {
		if(vibrator == null)
        {
         	vibrator =(Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            //creating a pattern for vibration
            long[] pattern = {0, 1000, 2000};
            //method that will start the vibration, paththen of vibration, index to start with , 
            vibrator.vibrate(pattern, time);
            // A one-shot vibration is not kept, so the next call vibrates again and stopRingtone
            // has nothing to cancel.
            if (time < 0) vibrator = null;
        }
	}
	/**
	 * Turns the screen on with a full wake lock that wakes the device and times out after 10000
	 * ms, but only when the screen is off and no earlier lock is still held. The keyguard is left
	 * as it is; getActivityOnTop handles the locked case.
	 */
	private void wakeUpAndDisableKeyguard() 
	{
		Logger.log("RingNotfication.java","  wakeUpAndDisableKeyguard");

        PowerManager pm = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE);
        boolean makeItOn = false;
        if(wakeLock == null) {
            makeItOn = true;
            Logger.log("RingNotfication.java null :", Boolean.toString(makeItOn));
        }else if (!wakeLock.isHeld()){
            //if the wakelock is not null and is not held, then we make turn on
            makeItOn = true;
        }
        Logger.log("RingNotfication.java makeItOn :", Boolean.toString(makeItOn));
         if (!pm.isScreenOn() && makeItOn)
         {
        	int flags =  PowerManager.ACQUIRE_CAUSES_WAKEUP |
            		PowerManager.FULL_WAKE_LOCK;
            wakeLock = pm.newWakeLock(flags, "power on");
            Log.d("wakelock", "acquired");
            // The timeout drops the lock by itself after 10 s if stopRingtone is never called.
            wakeLock.acquire(10000);
        }
	}

	/**
	 * Undoes playRingtone: releases the player, cancels a kept repeating vibration and drops the
	 * wake lock. Each part is null-checked, so with nothing running it only logs.
	 */
	private void stopRingtone() 
	{
		Logger.log("RingNotfication.java ", " stopRingtone");
		
		if(mPlayer != null) 
		{
            // A player that exists but is not playing is left as it is.
            if (mPlayer.isPlaying()) 
            {
            		mPlayer.stop();
                    mPlayer.reset();
                    mPlayer.release();
                    mPlayer = null;
                    Log.d(">>>>>", "Stop ringtone");
            }
        }

        if(vibrator != null) 
        {
            vibrator.cancel();
            vibrator = null;
        }

        if(wakeLock != null) 
        {
            Log.d("wakelock", "Released");
            // A timed lock that has expired is no longer held; releasing it again would throw.
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
        Log.d(">>>>>", "No Ringtone is playing");
	}

	private void stopDialtone() 
	{
		Logger.log("RingNotfication.java","  stopDialtone");
		
		Log.d(">>>>>", "No Dialtone is playing");
	}
}
