/*
 * Manages a Bluetooth headset through the platform's HEADSET profile proxy. init fetches the
 * adapter, asks for the proxy (delivered later to bpListener) and registers a
 * BluetoothHeadsetReceiver. Queries and voice recognition go through the proxy and the list of
 * connected devices it reports. Most state is static, so every instance shares the proxy, the
 * receiver and the connected flag. terminate closes the proxy and unregisters the receiver so that
 * a later init starts over.
 */
package com.selletor.uclient.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.selletor.uclient.util.CMyLogger;

import java.util.Iterator;
import java.util.List;

public class BluetoothManagerWithHeadsetProfile implements BluetoothManagerControllerInterface{
	private static boolean isBluetooth = false;
	private static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Stays null until bpListener receives the proxy and becomes null again on disconnect or
	 * terminate. Every method that uses it checks for null first.
	 */
	private static BluetoothHeadset mBluetoothHeadset = null;
	private static AudioManager mAudioManager;
	private static Context appContext;
	private static BroadcastReceiver mReceiver = null;
	/**
	 * Written from three places: the proxy callback, isBluetoothHeadsetAvailable and
	 * setIsHeadsetConnected. The last of these is called by the receiver through the bluetooth
	 * manager.
	 */
	private static boolean isHeadsetConnected =false;
	/**
	 * These flags choose which actions init adds to the receiver's filter. With the values shown,
	 * only connection-state changes are delivered.
	 */
	boolean SUPPORT_BT_HEADSET_INTENT = true;
	boolean SUPPORT_BT_AUDIO_STATE_EVENT = false;
	boolean SUPPORT_BT_CONNECTION_STATE_EVENT = true;
	boolean SUPPORT_BT_VENDOR_SPECIFIC_EVENT = false;

	/**
	 * Refreshed by isBluetoothHeadsetOn, isConnectedDevice and startVoiceRecognition.
	 * stopVoiceRecognition acts on whatever list was stored last, then clears it.
	 */
	private List<BluetoothDevice> mBluetoothDeviceList = null;


	/**
	 * Static, so a single listener serves every instance. It runs whenever the platform delivers
	 * or drops the profile proxy, which happens after init returns.
	 */
	private static BluetoothProfile.ServiceListener bpListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			System.out.println("BluetoothProfile ServiceListner onServiceConnected"+ profile);
	        if (profile == BluetoothProfile.HEADSET) {
	        	System.out.println("BluetoothProfile ServiceListner onServiceConnected Headset");
	            mBluetoothHeadset = (BluetoothHeadset) proxy;
                // Finish verifying the profile is connected.
    	        List<BluetoothDevice> list = mBluetoothHeadset.getConnectedDevices();
                System.out.println("BluetoothProfile ServiceListner onServiceConnected Headset"+ list.size());
    	        // Seeds the shared connected flag from the devices that are connected at the
    	        // moment the proxy arrives.
    	        if(list.size() == 0){
    	        	isHeadsetConnected = false;
    	        }else{
    	        	isHeadsetConnected = true;
    	        }  	        
	        }
			
		}

		@Override
		public void onServiceDisconnected(int profile) {
			System.out.println("BluetoothProfile ServiceListner onServiceDisconnected");
	        if (profile == BluetoothProfile.HEADSET) {
	            // Dropping the proxy makes later queries return false and makes voice recognition
	            // fail fast.
	            mBluetoothHeadset = null;
	        }
		}
		
	};

	/****************************************************************
	**                                                             **
	**                   implementation definition                 **
	**                                                             **
	****************************************************************/
	/**
	 * BluetoothAdapter is obtained, the headset profile proxy is requested
	 * and the broadcast receiver & intent filter are set.
	 * @param context (input)	the parent application context
	 * @return boolean  if this method succeeds, return true.
	 *                  if bluetooth is not supported, return false.
	 */
	@Override
	public boolean init(Context context){
		String mLog = "BluetoothManagerWithHeadsetProfile init";
		System.out.println("BluetoothManagerWithHeadsetProfile init");
		
		appContext = context;
		
		// The adapter is kept across repeated init calls. After terminate clears it, the next init
		// fetches it again.
		if(mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		mAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

		// Without an adapter, init returns before it requests the proxy or registers the receiver.
		if( !isBluetoothSupport()){ 
			System.out.println("BluetoothManagerWithHeadsetProfile: init bluetooth is not supported");
			return false;
		}
		// The proxy arrives asynchronously, so directly after init the proxy may still be null and
		// queries report false until the callback runs.
		mBluetoothAdapter.getProfileProxy(appContext, bpListener, BluetoothProfile.HEADSET);

		
		// The static null check keeps a second init from registering a second receiver until
		// terminate has cleared it.
		if(mReceiver == null &&SUPPORT_BT_HEADSET_INTENT){
			mReceiver = new BluetoothHeadsetReceiver();
					
			IntentFilter filter  = new IntentFilter();
	
			if(SUPPORT_BT_AUDIO_STATE_EVENT)  filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
			if(SUPPORT_BT_CONNECTION_STATE_EVENT) filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			if(SUPPORT_BT_VENDOR_SPECIFIC_EVENT) filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);

			// A registration failure is only logged; init still returns true.
			try {
				appContext.registerReceiver(mReceiver, filter);
			} catch (Exception e) {
				mLog = mLog + "registerReceiver for Bluetooth headset receiver catch Exception";
				CMyLogger.writeError(mLog + System.getProperty("line.separator"));
				System.out.println( mLog);
				String excep = Log.getStackTraceString(e);
				CMyLogger.writeError(excep +  System.getProperty("line.separator"));
				System.out.println( excep);
			}
		}

		return true;
	}

	@Override
	public boolean isBluetoothSupport(){
		if(mBluetoothAdapter == null) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * True only when at least one connected device has its audio link connected. A device that is
	 * merely connected does not count.
	 */
	@Override
	public boolean isBluetoothHeadsetOn(){
        boolean retVal = false;
        if(mBluetoothHeadset != null)
        {
        	mBluetoothDeviceList = mBluetoothHeadset.getConnectedDevices(); 
        	if(mBluetoothDeviceList == null){
        		return retVal;
        	}
        	Iterator<BluetoothDevice> iter = mBluetoothDeviceList.iterator();
        	while(iter.hasNext()) {
        		BluetoothDevice bd = iter.next();
        		if (mBluetoothHeadset.isAudioConnected(bd)) {
        			retVal = true;
        			break;
        		}
        	}
        }
        return retVal;
	}

	/**
	 * No switching happens here; the method always reports success.
	 */
	@Override
	public boolean activateBluetoothHeadset(){
		return true;
	}
	
	@Override
	public void inactivateBluetoothHeadset(){
		//Do nothing
	}

	/**
	 * True when the proxy reports at least one connected device, whether or not its audio is
	 * connected. The device list is stored as a side effect.
	 */
	private boolean isConnectedDevice() {
		boolean retVal = false;
		if(mBluetoothHeadset != null)
		{
			mBluetoothDeviceList = mBluetoothHeadset.getConnectedDevices(); 
			if(mBluetoothDeviceList == null) {
				return retVal;
			}
			else if (mBluetoothDeviceList.size() != 0){
				retVal = true;
			}
		}
		return retVal;	
	}
	@Override
	public boolean isBluetoothHeadsetAvailable() {

		// Each availability check overwrites the shared connected flag with a fresh result from
		// the proxy.
		isHeadsetConnected = isConnectedDevice();
		return isHeadsetConnected;
	}

	@Override
	public String getControllerType(){
		return	"BluetoothManagerWithProfile";
	}


	@Override
	public void terminate(){
		String mLog = "BluetoothManagerWithHeadsetProfile : terminate";
		// The adapter is cleared only when present. The receiver is handled on its own below, so
		// it is unregistered even when no adapter was ever found.
		if( mBluetoothAdapter != null ){
		 	if (mBluetoothHeadset != null)
	    	    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			mBluetoothAdapter = null;
			mBluetoothHeadset = null;
		}
		if(mReceiver != null){
			try {
				appContext.unregisterReceiver(mReceiver);
			} catch (Exception e) {
				mLog = mLog + "unregisterReceiver for Bluetooth headset receiver catch Exception";
				CMyLogger.writeError(mLog + System.getProperty("line.separator"));
				System.out.println( mLog);
				String excep = Log.getStackTraceString(e);
				CMyLogger.writeError(excep +  System.getProperty("line.separator"));
				System.out.println( excep);
			}
			// The receiver is cleared even if unregistering failed, so the next init registers a
			// new receiver.
			mReceiver = null;
		}
	}

	@Override
	public boolean isUsingHeadsetProfile(){
		return true;
	}

	@Override
	public synchronized boolean startVoiceRecognition(){

		int retVal = 0;

		if(mBluetoothHeadset == null) {
			System.out.println("BluetoothManager : Failed to start voice recognition profile object is null");
			return false;
		}
		// The device list is stored so that stopVoiceRecognition can later stop on the same
		// devices.
		mBluetoothDeviceList = mBluetoothHeadset.getConnectedDevices(); 
		Iterator<BluetoothDevice> iter = mBluetoothDeviceList.iterator();
		// Devices are tried in list order and the loop stops at the first one that accepts, so
		// retVal ends as 0 or 1. An empty list returns false.
		while(iter.hasNext()) {
			BluetoothDevice bd = iter.next();
			if (mBluetoothHeadset.startVoiceRecognition(bd)) {
				retVal++;
				break;
			}
			
		}
		if(retVal == 0){
			CMyLogger.writeError("BluetoothManager : Failed to start voice recognition" +System.getProperty("line.separator"));
			System.out.println("BluetoothManager : Failed to start voice recognition" + retVal);
			return false;
		} else {
			System.out.println("BluetoothManager : Success to Failed to start voice recognition " + retVal);
			return true;
		}
	}

	@Override
	public synchronized boolean stopVoiceRecognition(){

		if(mBluetoothHeadset == null) {
			System.out.println("BluetoothManager : Failed to stop voice recognition profile object is null");
			return false;
		} else {
			// The list comes from the last call that refreshed it, and a plain
			// isBluetoothHeadsetOn call also refreshes it. This means a stop can succeed without a
			// prior start. Results of each stop are ignored, and clearing the list makes an
			// immediate second stop return false.
			if(mBluetoothDeviceList != null) {
				Iterator<BluetoothDevice> iter = mBluetoothDeviceList.iterator();    		   
				while(iter.hasNext()) {
					BluetoothDevice bd = iter.next();
					mBluetoothHeadset.stopVoiceRecognition(bd);
				}
				mBluetoothDeviceList = null;
				System.out.println("BluetoothManager : Success to stop voice recognition");
				return true;
			} else {
				System.out.println("BluetoothManager : Failed to stop voice recognition no connected device");
				return false;
			}
		}

	}
	

	@Override
	public void setIsHeadsetConnected(boolean isConnected) {
		isHeadsetConnected= isConnected;
		
	}
	@Override
	public boolean isHeadsetConnected() {
		return isHeadsetConnected;
	}
			
	
}
