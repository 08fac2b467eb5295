/*
 * Tracks the cellular call state in static fields. init seeds mState from TelephonyManager and
 * registers a receiver for phone-state broadcasts. Each broadcast sets mState, then notifies the
 * registered PhoneStateListener and after that UCClientAudioManager. isIdle, isBusy and isRinging
 * read mState. terminate unregisters the receiver and clears the context, filter and manager, but
 * keeps mState and the listener.
 */
package com.selletor.uclient.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selletor.uclient.util.CMyLogger;

public class PhoneStateChecker {

	/**
	 * Raw EXTRA_STATE string from the last broadcast, or null if it lacked one.
	 */
	private static String mPhoneState;
	/**
	 * Holds only the literals "IDLE", "RINGING" or "OFFHOOK", or null after a broadcast with a
	 * missing or unknown state.
	 */
	private static String mState;
	private static BroadcastReceiver mPhoneStateReciever = null;
	private static IntentFilter phoneStateFilter = null;
	private static Context appContext = null;
	private static TelephonyManager telManager = null;
	private static PhoneStateListener mPhoneStateListenter = null;

	
	/****************************************************************
	**                                                             **
	**                  implementation definition                  **
	**                                                             **
	****************************************************************/
	public static void init(Context context){
		String mLog = "PhoneStateChecker : init : ";

		appContext = context;

		// Get Cellular phone manager
		if(telManager == null) {
			// Seeding happens only when telManager is null, that is on the first init or after
			// terminate. An unknown call state is treated as idle.
			telManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
			switch( telManager.getCallState() )	{
				case TelephonyManager.CALL_STATE_IDLE:			// Idle.
					mState = "IDLE";
					break;
				case TelephonyManager.CALL_STATE_RINGING:		// Ringing.
					mState = "RINGING";
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:		// Busy.
					mState = "OFFHOOK";
					break;
				default:
					mState = "IDLE";
					break;
			}
		}

		if(phoneStateFilter == null) {
			// IntentFilter for telephone status
			phoneStateFilter = new IntentFilter();
			phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		}

		// The receiver object is created once and reused, but the registration below runs on every
		// init call.
		if(mPhoneStateReciever == null) {
			// Broadcast receiver of the change of phone status
			mPhoneStateReciever = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String mLog = "PhoneStateReceiver.onReceive :";

					// Broadcasts with a null intent or a different action are ignored.
					if( intent != null && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) ){
						
						System.out.println("PhnListner.java onReceive");
						
						// In case cellular phone status 
						mPhoneState = intent.hasExtra(TelephonyManager.EXTRA_STATE)?
										intent.getStringExtra(TelephonyManager.EXTRA_STATE):null;
						
						if(mPhoneState != null && mPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))	{				// Ringing
							mState = "RINGING";
							// The optional listener is told first, then the audio manager; both
							// get the same event.
							if (mPhoneStateListenter != null) {
								mPhoneStateListenter.onCellPhoneRinging();
							}
							UCClientAudioManager.onCellPhoneRinging();

						} else if(mPhoneState != null && mPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {			// Offhook
							mState = "OFFHOOK";
							if (mPhoneStateListenter != null) {
								mPhoneStateListenter.onCellPhoneOffhook();
							}
							UCClientAudioManager.onCellPhoneOffhook();

						} else if(mPhoneState != null && mPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {			//Idle
							mState = "IDLE";
							if (mPhoneStateListenter != null) {
								mPhoneStateListenter.onCellPhoneOnhook();
							}
							UCClientAudioManager.onCellPhoneOnhook();
							
						} else {																						// Invalid
							// With no recognised state, mState becomes null, all three queries
							// return false and no callback fires.
							mState = null;
						}

						mLog += "received PHONE_STATE_CHANGED to :" + mState;
						CMyLogger.writeTrace(mLog + System.getProperty("line.separator"));
						System.out.println(mLog);
					}
				}
			};
		}

		try	{
			appContext.registerReceiver(mPhoneStateReciever, phoneStateFilter);
		} catch(Exception e) {
			mLog += "registerReceiver catch Exception";
			CMyLogger.writeError(mLog + System.getProperty("line.separator"));
			System.out.println(mLog);
			String excep = Log.getStackTraceString(e);
			CMyLogger.writeError(excep +  System.getProperty("line.separator"));
			System.out.println(excep);
		}
	}

	public static void registrationEventListener(PhoneStateListener listener) 
	{
		// Holds a single listener, so each registration replaces the previous one. terminate does
		// not clear it.
		mPhoneStateListenter = listener;
	}
	
	public static void terminate(){
		String mLog = "PhoneStateChecker : terminate : ";
		
		if(appContext != null && mPhoneStateReciever != null) {
			try	{
				appContext.unregisterReceiver(mPhoneStateReciever);
			} catch(Exception e) {
				mLog += "unregisterReceiver catch Exception";
				CMyLogger.writeError(mLog + System.getProperty("line.separator"));
				System.out.println(mLog);
				String excep = Log.getStackTraceString(e);
				CMyLogger.writeError(excep +  System.getProperty("line.separator"));
				System.out.println(excep);
			}
		}

		// mState is not reset, so the queries keep answering from the last known state after
		// terminate.
		appContext = null;
		mPhoneStateReciever = null;
		phoneStateFilter = null;
		telManager = null;
	}
	
	public static boolean isIdle(){
		// The reference comparison matches because mState is only ever assigned these same string
		// literals, which Java interns to one object each.
		if((mState != null) && (mState == "IDLE")){
			return true;
		} else {
			return false;
		}
	}

	public static boolean isBusy(){
		if((mState != null) && (mState == "OFFHOOK")){
			return true;
		} else {
			return false;
		}
	}

	public static boolean isRinging(){
		if((mState != null) && (mState == "RINGING")){
			return true;
		} else {
			return false;
		}
	}
	
	public static void endCall() {
	}
}
