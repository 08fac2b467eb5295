/*
 * Static front for a Bluetooth headset controller that init picks by Android API level and then
 * shares with every caller. Queries return false while no controller exists. An isActivate flag
 * tracks activation, so repeated activate calls reach the controller only once. The volume helpers
 * move the current audio stream's volume one step, bounded by 0 and the stream maximum.
 */
package com.selletor.uclient.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class UCClientBluetoothManager {

	private static Context appContext;
	private static BluetoothManagerControllerInterface mBluetoothManager = null;
	/**
	 * Set by a successful activateBluetoothHeadset and cleared by init and
	 * inactivateBluetoothHeadset.
	 */
	private static boolean isActivate = false;

	/**
	 * After terminate, the next init builds a new controller.
	 */
	public static void terminate(){
		if( mBluetoothManager != null){
			mBluetoothManager.terminate();
			mBluetoothManager = null;
		}
	}

	public static void init( Context context){
		appContext = context;

		System.out.println("UCClientBluetoothManager initialize");
		// A repeated init keeps the existing controller and only re-initialises it with the new
		// context.
		if( mBluetoothManager == null){
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //API level 11
				System.out.println("UCClientBluetoothManager API level 11 or later");
				mBluetoothManager = new BluetoothManagerWithHeadsetProfile();
			}else {//API level 10 or older
				System.out.println("UCClientBluetoothManager API level 10 or older");
				mBluetoothManager = new BluetoothManagerWithoutProfile();
			}
			mBluetoothManager.init( context);
		}else {//controller already created
			System.out.println("UCClientBluetoothManager has been initialized " + mBluetoothManager.getControllerType());
			mBluetoothManager.init( context);
		}
		// Each init resets the activation flag without telling the controller.
		isActivate = false;
	}
	
	public static boolean isBluetoothSupport(){
		return (mBluetoothManager == null) ? false : mBluetoothManager.isBluetoothSupport();
	}
	
	public static boolean isBluetoothHeadsetOn(){
		return (mBluetoothManager == null) ? false : mBluetoothManager.isBluetoothHeadsetOn();
	}

	public synchronized static boolean isActivated(){
		return isActivate;
	}
	
	public static boolean activateBluetoothHeadset() {
		System.out.println("UCClientBluetoothManager activateBluetoothHeadset");
		// When already active, returns true without calling the controller; a failed controller
		// call leaves the flag false.
		if( isActivate){
			return true;
		}
		if( mBluetoothManager == null){
			return false;
		}
		if( !mBluetoothManager.activateBluetoothHeadset()){
			return false;
		}
		
		isActivate = true;
		return true;
	}
	
	public static void inactivateBluetoothHeadset() {
		System.out.println("UCClientBluetoothManager inactivateBluetoothHeadset");
		// The flag is cleared before the controller call, so it reads inactive even when no
		// controller exists.
		isActivate = false;
		if( mBluetoothManager != null){
			mBluetoothManager.inactivateBluetoothHeadset();
			try {//short pause after releasing the headset
				Thread.sleep(50, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isBluetoothHeadsetAvailable(){
		return (mBluetoothManager == null) ? false : mBluetoothManager.isBluetoothHeadsetAvailable();
	}

	static public void volumeUp(){
		System.out.println("UCClientBlutoothManager:volumeUp");

		int stream_type = UCClientAudioManager.getStreamType();
		int max = (int)UCClientAudioManager.getStreamMaxVolume(stream_type);
		int current = (int)UCClientAudioManager.getStreamVolume( stream_type);

		// E.g. volume 7 with maximum 7 becomes 8, which exceeds the maximum, so nothing is set.
		if( ++current <= max){
			
			UCClientAudioManager.setStreamVolume( stream_type, current, 
							AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		}
	}
	
	static public void volumeDown(){
		System.out.println("UCClientBlutoothManager:volumeDown");

		int stream_type = UCClientAudioManager.getStreamType();
		int current = (int)UCClientAudioManager.getStreamVolume( stream_type);
		
		// At volume 0 the decrement gives -1, so the volume stays at 0.
		if( --current >= 0){
			
			UCClientAudioManager.setStreamVolume( stream_type, current, 
							AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		}
	}

	public static boolean isUsingHeadsetProfile() {
		return mBluetoothManager.isUsingHeadsetProfile();
	}

	public static void setIsHeadsetConnected(boolean connected) {
		if( mBluetoothManager != null){
			mBluetoothManager.setIsHeadsetConnected( connected);
		}
	}
	
	public static boolean isBluetoothHeadsetConnected() {
		return (mBluetoothManager == null) ? false :mBluetoothManager.isHeadsetConnected();
	}
}
