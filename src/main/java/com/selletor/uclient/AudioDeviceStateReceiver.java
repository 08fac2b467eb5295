/*
 * A Cordova plugin that tracks wired-headset and Bluetooth A2DP connection broadcasts, keeps a
 * preferred output device, and switches AudioManager routing (speakerphone, Bluetooth SCO, in-call
 * mode) while voicemail playback is flagged. initialize sets the starting flags and builds the
 * receiver, and the startMonitoringADdevice action registers it and keeps the JavaScript callback.
 * onNotifyUI then sends integer event codes back on that callback. The connection flags, the
 * callback and the preferred and current devices are static, so all instances of the plugin share
 * them. routeAudio acts only while isVoiceMailPlaying is true, so setVMPlayStatus(true) applies
 * the preferred device and setVMPlayStatus(false) resets routing to normal mode.
 */
package com.selletor.uclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioDeviceStateReceiver extends CordovaPlugin  {
	/**
	 * preferredDevice is where audio should go next; currentPlayingDevice is the device that
	 * routeAudio last applied.
	 */
	private static enum AudioDevice { EARPHONE, BLUETOOTH, EARPIECE, SPEAKERPHONE }

	private static final String  ACTION_BT_HEADSET_STATE_CHANGED= "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
    private static final String  EXTRA_STATE = "android.bluetooth.profile.extra.STATE";
    /**
     * The value 0 means disconnected both for the headset-plug "state" extra and for the A2DP
     * state extra. Plugged in is 1 for a wired headset, and connected is 2 for A2DP.
     */
    private static final int AD_DEVICE_STATE_DISCONNECTED=0;
    private static final int EARPHONE_STATE_CONNECTED=1;
    private static final int BLUETOOTH_HEADSET_STATE_CONNECTED=2;
    /**
     * These event codes go to JavaScript through onNotifyUI and getConnectedDevice. ON and OFF
     * report whether a device is available, and CONNECTED reports that audio is routed to it.
     */
    private final int AUDIOCHANGEEVENT_BLUETOOTHON = 1;
	private final int AUDIOCHANGEEVENT_BLUETOOTHOFF = 2;
	private final int AUDIOCHANGEEVENT_BLUETOOTHCONNECTED = 3;
	private final int AUDIOCHANGEEVENT_WIREDHEADSETON = 4;
	private final int AUDIOCHANGEEVENT_WIREDHEADSETOFF = 5;
	private final int AUDIOCHANGEEVENT_WIREDHEADSETCONNECTED = 6;
	private final int AUDIOCHANGEEVENT_EARPIECECONNECTED = 7;
	private final int AUDIOCHANGEEVENT_SPEAKERCONNECTED = 8;
	/**
	 * These are the values accepted as the single argument of setAudioRoute.
	 */
	private final int SET_BLUETOOTH = 1;
	private final int SET_EARPHONE = 2;
	private final int SET_EARPIECE = 3;
	private final int SET_SPEAKERPHONE = 4;
    private final static String TAG = "AudioManager";
    /**
     * A non-null value means monitoring is active, and startMonitoringADdevice refuses to start a
     * second listener while it is set.
     */
    private static CallbackContext audioDeviceCallbackId =null;
    private static boolean isEarPhoneConnected=false;
	private static boolean isBTConnected=false;
	private static boolean isVoiceMailPlaying=false;
	private static boolean isTelephonySupports=false;
	/**
	 * Speakerphone is only the starting value; initialize and the broadcast handlers replace it.
	 */
	private static AudioDevice preferredDevice=AudioDevice.SPEAKERPHONE;
	private static AudioDevice currentPlayingDevice=AudioDevice.SPEAKERPHONE;
	private UCClient mainContext = null;
	private AudioManager audioManager ;
	private BroadcastReceiver audioDeviceChangedReciever = null;
	Activity mActivity;
	private IntentFilter audioDeviceStateFilter;
	private static enum EXECUTE_TYPE {startMonitoringADdevice,stopMonitoringADdevice,setVMPlayStatus,getConnectedDevice,setAudioRoute};
	 // plugin initialize
 	@Override
    public void initialize(CordovaInterface ctx, CordovaWebView webView) {
    	Logger.log(TAG,"initialize");
		// mainContext is later used by setVMPlayStatus to call updateVMPlaying.
		mainContext  = (UCClient)UCClient.getLocalContext();
        cordova = ctx;
        mActivity = cordova.getActivity();
		// Clearing the shared callback on every initialize lets a fresh startMonitoringADdevice
		// succeed after a reload.
		audioDeviceCallbackId=null;
	    audioManager  = (AudioManager) ctx.getActivity().getSystemService(Context.AUDIO_SERVICE);
		
		audioDeviceStateFilter = new IntentFilter();
		audioDeviceStateFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		audioDeviceStateFilter.addAction(ACTION_BT_HEADSET_STATE_CHANGED);
	    	
		if(cordova.getActivity().getPackageManager().hasSystemFeature(
         		   PackageManager.FEATURE_TELEPHONY)){
			isTelephonySupports=true;
     	}
	 	// Picks the starting preference. If A2DP is on and no earphone is flagged, Bluetooth is
	 	// chosen; with no A2DP, the earpiece is chosen on telephony devices. A device with no
	 	// telephony, no A2DP and no earphone keeps whatever preference was already stored.
	 	if(audioManager.isBluetoothA2dpOn()){
	 		isBTConnected=true;
	 		if(!isEarPhoneConnected){
	 			preferredDevice=AudioDevice.BLUETOOTH;
	 		}
	 	}else if(!isEarPhoneConnected ){
	 		if(isTelephonySupports){
	 			preferredDevice=AudioDevice.EARPIECE;
	 		}
		 }
		Logger.log(TAG, "isTelephonySupports: " + isTelephonySupports);
	 	
	 	// The receiver is only built here; it starts receiving broadcasts only once
	 	// startMonitoringADdevice registers it.
	 	if(audioDeviceChangedReciever==null){
	         audioDeviceChangedReciever = new BroadcastReceiver()
	     	{
	     		@Override
	     		public void onReceive(Context context, Intent intent)
	     		{
					
		        	if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())){

		        		// A missing extra yields -1, which falls to the default case and is only
		        		// logged.
		        		int state = intent.getIntExtra("state", -1);
		        		switch (state) {
		                case AD_DEVICE_STATE_DISCONNECTED:
		                	//EarPhone is unplugged
		                	Logger.log(TAG, "EarPhone is unplugged");
		        			isEarPhoneConnected=false;
		        			onNotifyUI(AUDIOCHANGEEVENT_WIREDHEADSETOFF,Status.OK);
		        			if(isBTConnected){
		        				preferredDevice=AudioDevice.BLUETOOTH;
		        			}else{
		        				// After an unplug the fallback order is Bluetooth, then the
		        				// earpiece on telephony devices, then the speakerphone.
		        				preferredDevice=(isTelephonySupports)?AudioDevice.EARPIECE:AudioDevice.SPEAKERPHONE;
		        			}
		                    
		                    break;
		                case EARPHONE_STATE_CONNECTED:
		                	Logger.log(TAG, "EarPhone is plugged");
		        			isEarPhoneConnected=true;
		        			// A plugged earphone takes priority, so SCO is dropped if Bluetooth
		        			// was carrying audio before the preference moves to EARPHONE.
		        			onDisconnectBluetooth();
		        			onNotifyUI(AUDIOCHANGEEVENT_WIREDHEADSETON,Status.OK);
		        			preferredDevice=AudioDevice.EARPHONE;
		        			
		                    
		                    break;
		                default:
		               	 Logger.log(TAG, "EarPhone UNKNOWN");
		               	
		                }
		        	}
		        	
		        	if(ACTION_BT_HEADSET_STATE_CHANGED.equals(intent.getAction())){
		        	
		        		
		        		// A missing extra yields -2, and any other state, such as a transitional
		        		// one, reaches the default case and is only logged.
		        		int extraData = intent.getIntExtra(EXTRA_STATE,-2);
		        		switch (extraData) {
		                case AD_DEVICE_STATE_DISCONNECTED:
		                	//Disconnected
		                	Logger.log(TAG, "Bluetooth is unplugged");
		        			isBTConnected=false;
		        			onDisconnectBluetooth();
		        			onNotifyUI(AUDIOCHANGEEVENT_BLUETOOTHOFF,Status.OK);
		        			if(!isEarPhoneConnected){
		        				preferredDevice=isTelephonySupports?AudioDevice.EARPIECE:AudioDevice.SPEAKERPHONE;
		            		}
		                    
		                    break;
		                case BLUETOOTH_HEADSET_STATE_CONNECTED:
		                	//Connected
		                   	Logger.log(TAG, "Bluetooth is plugged");
		        			isBTConnected=true;
		           			onNotifyUI(AUDIOCHANGEEVENT_BLUETOOTHON,Status.OK);
		           			// A wired earphone keeps priority, so a new Bluetooth connection does
		           			// not take over the preference while one is plugged in.
		           			if(!isEarPhoneConnected){
		        				preferredDevice=AudioDevice.BLUETOOTH;
		           			}
		                    
		                    break;
		                default:
		                	 Logger.log(TAG, "Bluetooth UNKNOWN");
		                }
		        	}
	        	
	        	
	        	// This runs after every broadcast, unknown states included, but changes nothing
	        	// unless voicemail is playing.
	        	routeAudio(audioManager,preferredDevice);	
	     		   
	     		}
	     	    	
	     	};
	     }
	}

 	
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    	// These defaults are what an unrecognised action receives at the end of execute.
    	PluginResult.Status status = PluginResult.Status.INVALID_ACTION;
        String result = "Unsupported Operation: " + action;
    	if (action.equals(EXECUTE_TYPE.startMonitoringADdevice.toString())) {
        	Logger.log(TAG, "startMonitoringADdevice");
        	// A repeated start gets an ERROR result, yet execute still returns true.
        	if(audioDeviceCallbackId!=null){
            	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"Audio device listener already running."));
            	
            }else{
            	if(audioDeviceChangedReciever!=null && audioDeviceStateFilter!=null){
            		mActivity.registerReceiver(audioDeviceChangedReciever,audioDeviceStateFilter);
            	}else{
            		Logger.log(TAG, "Connection Change Receiver or Audio device State listner is Initialized");
            	}
            	audioDeviceCallbackId=callbackContext;
            	// NO_RESULT with keepCallback leaves the JavaScript callback open, so onNotifyUI
            	// can keep sending later events on it.
            	PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
                
            }
        	return true;
        }else if (action.equals(EXECUTE_TYPE.stopMonitoringADdevice.toString())) {
        	Logger.log(TAG, "stopMonitoringADdevice");
        	removeAudioDeviceListener();
			
           	// This result goes to the stop call's own context, and clearing the stored callback
           	// afterwards allows monitoring to be started again.
           	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        	audioDeviceCallbackId = null;
    	 	return true;
		}else if (action.equals(EXECUTE_TYPE.setVMPlayStatus.toString())) {
 				try {
					// If the first argument is missing, the JSONException is caught and only
					// printed, and the branch still returns true.
					isVoiceMailPlaying=(Boolean) args.get(0);
					if(isVoiceMailPlaying){
						routeAudio(audioManager,preferredDevice);
					}else{
						resetToDefaultAudioDevice(audioManager);
					}
					// This branch sends no plugin result of its own.
					mainContext.updateVMPlaying(isVoiceMailPlaying);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
		}else if (action.equals(EXECUTE_TYPE.getConnectedDevice.toString())) {
 			// Key "0" holds the Bluetooth status and "1" the wired status; "2" and "3" appear only
 			// when the speaker or the earpiece is current. For example, with Bluetooth connected,
 			// no earphone and the speaker current, the result is {"0":1,"1":5,"2":8}.
 			JSONObject jsonConnectedDevice= new JSONObject();
			try {
				if(isBTConnected){
					if(currentPlayingDevice==AudioDevice.BLUETOOTH){
						jsonConnectedDevice.put("0",AUDIOCHANGEEVENT_BLUETOOTHCONNECTED);
					}else{
						jsonConnectedDevice.put("0",AUDIOCHANGEEVENT_BLUETOOTHON);
					}
					
				}else{
					jsonConnectedDevice.put("0",AUDIOCHANGEEVENT_BLUETOOTHOFF);
				}
				if(isEarPhoneConnected){
					if(currentPlayingDevice==AudioDevice.EARPHONE){
						jsonConnectedDevice.put("1",AUDIOCHANGEEVENT_WIREDHEADSETCONNECTED);
					}else{
						jsonConnectedDevice.put("1",AUDIOCHANGEEVENT_WIREDHEADSETON);
					}
				}else{
					jsonConnectedDevice.put("1",AUDIOCHANGEEVENT_WIREDHEADSETOFF);
				}
				
				if(currentPlayingDevice==AudioDevice.SPEAKERPHONE){
					jsonConnectedDevice.put("2",AUDIOCHANGEEVENT_SPEAKERCONNECTED);
				}
				
				if(currentPlayingDevice==AudioDevice.EARPIECE){
					jsonConnectedDevice.put("3",AUDIOCHANGEEVENT_EARPIECECONNECTED);
				}
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonConnectedDevice));
				return true;

			}catch (Exception e) {
	            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
	            return true;
	        }
 			
		}else if (action.equals(EXECUTE_TYPE.setAudioRoute.toString())) {
			
	        	// optInt returns 0 for a non-numeric argument, which reaches the default case and
	        	// gives an ERROR. A request for an unavailable device is skipped but still
	        	// answered with OK.
	        	if (args.length() == 1) {
	        		status = PluginResult.Status.OK;
					result = "Successfully routed the audio";
					switch (args.optInt(0)) {
					case SET_BLUETOOTH:
						if(isBTConnected){
							routeAudio(audioManager,AudioDevice.BLUETOOTH);
						}
						break;
					case SET_EARPHONE:
						if(isEarPhoneConnected){
							onDisconnectBluetooth();
							routeAudio(audioManager,AudioDevice.EARPHONE);
						}
						break;
					case SET_EARPIECE:
						if(isTelephonySupports){
							routeAudio(audioManager,AudioDevice.EARPIECE);
						}
						break;	
					case SET_SPEAKERPHONE:
						routeAudio(audioManager,AudioDevice.SPEAKERPHONE);
						break;
					
					default:
						Logger.log(TAG, "Unsupported set audio route: " + args.optInt(0));
						status = PluginResult.Status.ERROR;
						result = "Unsupported Operation: " + action + " Unsupported set audio route: " + args.optInt(0);
						break;
					}
					callbackContext.sendPluginResult(new PluginResult(status, result));
					return true;
				}
				// Any argument count other than one is answered with an ERROR.
				Logger.log(TAG, "Unsupported arguments: " +args.length()+ " required 1 for:" + action);
				status = PluginResult.Status.ERROR;
				result += " required arguments is 1";
				callbackContext.sendPluginResult(new PluginResult(status, result));
				return true;
			
		} else {
			Logger.log(TAG, "Unsupported Operation: " + action);
		}
    	// Only unrecognised actions reach this point: they get INVALID_ACTION and return false so
    	// Cordova treats the action as unknown.
    	callbackContext.sendPluginResult(new PluginResult(status, result));
        return false;
    }

    /**
     * Stops SCO only when Bluetooth was current, then sets normal mode and turns the speaker off.
     * currentPlayingDevice is left unchanged.
     */
    public void resetToDefaultAudioDevice(AudioManager audioManger){
    	if(currentPlayingDevice==AudioDevice.BLUETOOTH){
    		audioManager.setBluetoothScoOn(false);
    		audioManager.stopBluetoothSco();
    	}
		audioManger.setMode(AudioManager.MODE_NORMAL);
		audioManger.setSpeakerphoneOn(false);
		
	}
    
    /**
     * unregisterReceiver throws when the receiver was never registered, so the exception is
     * swallowed to keep stop and onDestroy working in that case.
     */
    public void removeAudioDeviceListener(){
    	if(audioDeviceChangedReciever!=null){
    		try{
    			mActivity.unregisterReceiver(audioDeviceChangedReciever);
    		}catch(Exception e){
    			//DO NOTHING
    		}
    	}
    	System.gc();
	}

	private void routeAudio(AudioManager audioManger,AudioDevice preferredDevice){
    	Logger.log(TAG, "preferredDevice: " + preferredDevice);
		if(isVoiceMailPlaying){
     			switch(preferredDevice){
     	 		case BLUETOOTH:
     	 			// onDisconnectEarpiece still sees the previous device here, because
     	 			// currentPlayingDevice is updated only after the switch.
     	 			onDisconnectEarpiece();
     	 			audioManger.setSpeakerphoneOn(false);
     				audioManger.setBluetoothScoOn(true);
         			audioManger.startBluetoothSco();
         			audioManger.setMode(AudioManager.MODE_IN_CALL);
         			onNotifyUI(AUDIOCHANGEEVENT_BLUETOOTHCONNECTED,Status.OK);
     	 			break;
         		case EARPHONE:
         		case EARPIECE:
         			onDisconnectBluetooth();
         			audioManger.setSpeakerphoneOn(false);
         			audioManger.setMode(AudioManager.MODE_IN_CALL);
         			// Earphone and earpiece share one set of routing calls and differ only in the
         			// event code reported.
         			onNotifyUI((preferredDevice==AudioDevice.EARPHONE)?AUDIOCHANGEEVENT_WIREDHEADSETCONNECTED:AUDIOCHANGEEVENT_EARPIECECONNECTED,Status.OK);
         			break;
         		// The speakerphone case leaves the audio mode as it was.
         		case SPEAKERPHONE:
             		onDisconnectBluetooth();
             		audioManger.setSpeakerphoneOn(true);
             		onNotifyUI(AUDIOCHANGEEVENT_SPEAKERCONNECTED,Status.OK);
             		break;
    			default:
     		}
        	// Records the applied route, which onDisconnectBluetooth, onDisconnectEarpiece,
        	// resetToDefaultAudioDevice and getConnectedDevice then read.
        	currentPlayingDevice=preferredDevice;
     	}
    	
    	
	}
	
	/**
	 * Each event is sent with keepCallback so the callback stays usable; when monitoring is not
	 * active, the event is only logged.
	 */
	public void onNotifyUI(int DeviceStatus,Status status){
 		if(audioDeviceCallbackId!=null){
			PluginResult result = new PluginResult(status,DeviceStatus);
	         result.setKeepCallback(true);
	         audioDeviceCallbackId.sendPluginResult(result);
		}else{
			Logger.log(TAG, " No Callback Id");	
		}
	}
	/**
	 * Acts only if Bluetooth was carrying audio, then reports it as still available (1) or gone
	 * (2). A disconnect broadcast clears isBTConnected first, so it reports 2.
	 */
	public void onDisconnectBluetooth(){
		if(currentPlayingDevice==AudioDevice.BLUETOOTH){
			audioManager.setBluetoothScoOn(false);
	        audioManager.stopBluetoothSco();
     		if(isBTConnected){
     			onNotifyUI(AUDIOCHANGEEVENT_BLUETOOTHON,Status.OK);
     		}else{
     			onNotifyUI(AUDIOCHANGEEVENT_BLUETOOTHOFF,Status.OK);
     		}
		}
	}
	
	/**
	 * Acts only when the previous device was the earphone or the earpiece: it reports
	 * WIREDHEADSETON (4) if an earphone is plugged, otherwise EARPIECECONNECTED (7).
	 */
	public void onDisconnectEarpiece(){
		if(!(currentPlayingDevice==AudioDevice.BLUETOOTH || currentPlayingDevice==AudioDevice.SPEAKERPHONE)){
			if(isEarPhoneConnected){
     			onNotifyUI(AUDIOCHANGEEVENT_WIREDHEADSETON,Status.OK);
     		}else{
     			onNotifyUI(AUDIOCHANGEEVENT_EARPIECECONNECTED,Status.OK);
     		}
		}
	}
	
		/**
		 * Unregisters the receiver, resets routing and drops mainContext, and logs any exception
		 * instead of letting it escape teardown.
		 */
		@Override
	    public void onDestroy() {
	        Logger.log(TAG, "onDestroy");
	     
	        try {
	        	removeAudioDeviceListener();
	        	resetToDefaultAudioDevice(audioManager);
	            mainContext = null;
	        } catch (Exception e) {
	        	Logger.log(TAG, "onDestroy Exception " + e.toString());
	        }
	        
	    }
}
