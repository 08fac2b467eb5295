/*
 * Controller that works without the headset profile. "Headset on" is only a static flag that
 * activate and inactivate toggle. Availability is worked out fresh on each call from the bonded
 * devices and AudioManager's SCO and A2DP state. Voice recognition is reported as unsupported, and
 * the connected status is derived from availability rather than stored.
 */
package com.selletor.uclient.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.selletor.uclient.util.CMyLogger;

import java.util.Iterator;
import java.util.Set;

public class BluetoothManagerWithoutProfile implements BluetoothManagerControllerInterface{
	private static boolean isBluetooth = false;
	/**
	 * Fetched once, when the class loads, and never refreshed. It is null on devices without
	 * Bluetooth, which makes isBluetoothSupport false.
	 */
	private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private static AudioManager mAudioManager;
	private static Context appContext;
	/****************************************************************
	**                                                             **
	**                   implementation definition                 **
	**                                                             **
	****************************************************************/
	/**
	 * The application context is stored and the AudioManager is obtained.
	 * @param context (input)	the parent application context
	 * @return boolean  always true.
	 */
	@Override
	public boolean init(Context context){
		// init must run before isBluetoothHeadsetAvailable, which uses mAudioManager whenever an
		// adapter exists.
		appContext = context;

		mAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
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

	@Override
	public boolean isBluetoothHeadsetOn(){
		// Reports only the flag set by activate and inactivate, not the real audio route.
		return isBluetooth;
	}


	@Override
	public boolean activateBluetoothHeadset(){
		isBluetooth = true;
		
		CMyLogger.writeTrace("BluetoothManager: Activate BluetoothHeadset"+ System.getProperty("line.separator"));	
		return true;
	}
	
	@Override
	public void inactivateBluetoothHeadset(){
		isBluetooth = false;
	}

	@Override
	public boolean isBluetoothHeadsetAvailable(){
		boolean retVal = false;
		// Unavailable without an adapter or whenever off-call SCO is unavailable. Otherwise
		// returns true at the first bonded device with render service, or a listed headset class,
		// while A2DP is on. Devices without a class are skipped.
		if(mBluetoothAdapter == null) {
			return false;
		}
		// Scanning starts only when SCO is available off call; otherwise the method returns false
		// at once.
		if(mAudioManager.isBluetoothScoAvailableOffCall()){
			Set<BluetoothDevice> devs = mBluetoothAdapter.getBondedDevices();
			Iterator<BluetoothDevice> iter = devs.iterator();
			while(iter.hasNext())
			{
				BluetoothDevice dev = iter.next();
				BluetoothClass cl = dev.getBluetoothClass();	
				if (cl != null) 
				{
					if(cl.hasService(BluetoothClass.Service.RENDER))
					{
						// Render-capable devices and the three listed headset classes pass the
						// same A2DP check, so the first qualifying bonded device decides the
						// result. If none qualifies, retVal stays false.
						if(mAudioManager.isBluetoothA2dpOn()){
							return true;
						}
					} 
					else if(cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET	||
						    cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE			||
						    cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
					{
						if(mAudioManager.isBluetoothA2dpOn()){
							return true;
						}	
					}
				}
			}
		}else{
			//not available while this phone is in call
			System.out.println("BluetoothManagerWithoutProfile: isBluetoothHeadsetAvailable not Available while this phone is in call");
			return false;
		}

		return retVal;
	}

	@Override
	public String getControllerType(){
		return "BluetoothManagerWithoutProfile";
	}

	
	@Override
	public void terminate(){
		// Only the flag is cleared; the adapter and AudioManager are kept.
		inactivateBluetoothHeadset();
	}

	@Override
	public boolean isUsingHeadsetProfile(){
		return false;
	}

	@Override
	public boolean startVoiceRecognition(){
		System.out.println("BluetoothManager : startVoiceRecognition : not supported");
		return false;
	}

	@Override
	public boolean stopVoiceRecognition(){
		System.out.println("BluetoothManager : stopVoiceRecognition : not supported");
		return false;
	}
	@Override
	public boolean isHeadsetConnected(){
		// Each call rescans the bonded devices, so the answer follows live state.
		return  isBluetoothHeadsetAvailable();
		 
	}
	/**
	 * Deliberately empty: the connected status here is computed from availability, not stored.
	 */
	@Override
	public void setIsHeadsetConnected(boolean isConnected) {
			
		
	}

}
