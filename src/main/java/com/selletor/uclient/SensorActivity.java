package com.selletor.uclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Cordova plugin that streams proximity-sensor readings to a kept JavaScript callback, pausing the
 * sensor while the screen is off.
 */
public class SensorActivity extends CordovaPlugin implements SensorEventListener {
	 	private SensorManager mSensorManager;
	    private Sensor mProximity;
	    private Activity mActivity; // The main activity of the application
	    private BroadcastReceiver mSensorStateReciever; 
	    private CallbackContext sensorCallbackId;
	    private IntentFilter sensorStateFilter;
	    private String mState;
	   

	    /**
	     * Constructor
	     */
	    public SensorActivity() {
	    	 System.out.println("Started sensor activity");
	    	this.mSensorStateReciever = null;
	        
	    }

	    /**
	     * Sets the context of the Command. This can then be used to do things like
	     * get file paths associated with the Activity.
	     *
	     * @param ctx The context of the main Activity.
	     * @param webView The  CordovaWebView Cordova is running in.
	     */
	    @TargetApi(3)
	    public void initialize(CordovaInterface ctx, CordovaWebView webView) {
	    	Logger.log("SensorActivity"," initiliazation");	
	    	
	    		// This is set directly instead of calling super.initialize, so the base plugin's
	    		// own setup does not run.
	    		cordova = ctx;
	    		mActivity = ctx.getActivity(); 
	    		mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		        // The listener is registered at initialize time, before any start request, so
		        // readings update mState even with no callback set.
		        mSensorManager.registerListener(this, mProximity,
		        		SensorManager.SENSOR_DELAY_NORMAL );
		        sensorCallbackId = null;
		        sensorStateFilter= new IntentFilter();
		        sensorStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		        sensorStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		        
		        // Create BroadcastReceiver that will catch the SCREEN_ON/OFF broadcasts
		        if (mSensorStateReciever == null) {
		                // Only created here; it is registered later, on
		                // startMonitoringSensorState.
		                mSensorStateReciever = new BroadcastReceiver() {

		                @Override
		                public void onReceive(Context context, Intent intent) {

		                        Logger.log("SensorActivity"," onReceive");

		                        // Handle SCREEN_ON and SCREEN_OFF
		                       if(intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
		                            Logger.log("SensorActivity", " Screen On");
		                            // These call this plugin's private sensor pause and resume
		                            // methods, not activity lifecycle methods.
		                            onResume();                       
		                        } else if(intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
		                        	Logger.log("SensorActivity", " Screen Off");
		                        	 onPause();
		                        }
		                }
		                };
		        }
	    }	    
	    /**
	     * Sends the sensor state to the registered callback
	     *
	     */
	    private boolean sensorState(String state, boolean notify) {
	    	Logger.log("SensorActivity"," sensorState");	
	    	if (sensorCallbackId != null) 
	    	{
	    		PluginResult result = new PluginResult(PluginResult.Status.OK, state);
                // Keeping the callback lets later readings reuse the same JavaScript callback.
                result.setKeepCallback(notify);
                if(result != null){
                    sensorCallbackId.sendPluginResult(result);
                }
	    	}else{
	    		Logger.log("SensorActivity"," No Callback Id");
	    	}
	    	return true;
	    }
	    
	    private void onResume() {
	        Logger.log("SensorActivity", "sensor resumed");
	        mSensorManager.registerListener(this, mProximity,
	        		SensorManager.SENSOR_DELAY_NORMAL );
	    }
	    
	    private void onPause() {
	        Logger.log("SensorActivity", "sensor paused");
	        // Unregister SensorEventListener
	        mSensorManager.unregisterListener(this);
	    }

	    @Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	        Logger.log("SensorActivity", "Sensor in accuracy Event type:"+sensor.getType());
	    }

	    @Override
	    public void onSensorChanged(SensorEvent event) {
	        Logger.log("SensorActivity", "Sensor Event type:"+event.sensor.getType()+" value:"+event.values[0]);
	        // The reading is sent as a string, for example "5.0"; on many devices this is a
	        // distance in cm.
	        sensorState(event.values[0]+"", true);
	        mState = event.values[0]+"";
	    }
	                             
	    /**
	     * Stop listener.
	     */
	    public void removeSensorListener() {
	    	Logger.log("SensorActivity", "removePhoneListener");	
	    	if (mSensorStateReciever != null) {
	    		 try { 
	    			 	// This unregisters the sensor as well; the next start registers it again.
	    			 	onPause();
		                mActivity.unregisterReceiver(mSensorStateReciever);
		            }
		            catch (Exception e) {
		             // receiver may not be registered; ignore
		            }
	    	     }
	    	System.gc(); // Be Tidy
	    }

	    /** 
	     * Executes the request.
	     *
	     * @param action The action to execute.
	     * @param args The exec() arguments.
	     * @param callbackId The callback id used when calling back into JavaScript.
	     * @return Always true.
	     */
	    public boolean execute(String action, JSONArray args,
                CallbackContext callbackId) {
	    
	    	Logger.log("SensorActivity", "execute:"+action);	

	        PluginResult.Status status = PluginResult.Status.INVALID_ACTION;
	        String result = "Unsupported Operation: " + action;
	        if (action.equals("startMonitoringSensorState")) {
		            // A second start is answered with ERROR; the first caller keeps the readings.
		            if (this.sensorCallbackId != null) {
		            	 callbackId.sendPluginResult(
		                                new PluginResult(PluginResult.Status.ERROR, "Phone listener already running.")
		                        );	            	 
		            	 return true;
		            } else {
		            	 onResume();
		            	 if (mSensorStateReciever != null) {
			      				// Register the BroadcastReceiver
			      				if (sensorStateFilter != null) {
			      					mActivity.registerReceiver(mSensorStateReciever, sensorStateFilter);
			      				}
		            	 }
		            }
		            this.sensorCallbackId = callbackId;
		            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		            pluginResult.setKeepCallback(true);
		            callbackId.sendPluginResult(pluginResult);
		            
		        } else if (action.equals("stopMonitoringSensorState")) {
					removeSensorListener();
					PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
					this.sensorCallbackId = null;
					callbackId.sendPluginResult(pluginResult);
					
		        } else if (action.equals("getSensorState")) {
		        	// mState is null until the first sensor event arrives.
		        	PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, mState);
        			callbackId.sendPluginResult(pluginResult);	
		        } else {
		        	callbackId.sendPluginResult(new PluginResult(status, result));

		        }
		        
			      return true;
	    }
	    
	    /**
	     * Stop listening for sensor changes.
	     */
	    @Override
	    public void onDestroy() {
	        removeSensorListener();
	    }
}
