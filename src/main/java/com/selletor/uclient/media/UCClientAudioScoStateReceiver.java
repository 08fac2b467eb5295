/*
 * Listens for Bluetooth SCO audio state broadcasts and tells UCClientAudioManager when SCO audio
 * connects or disconnects. The first broadcast after initialize is dropped, and each later SCO
 * update is logged together with its previous state.
 */
package com.selletor.uclient.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.selletor.uclient.util.CMyLogger;

public class UCClientAudioScoStateReceiver extends BroadcastReceiver {
	/**
	 * False until one broadcast has been seen; initialize resets it so the next broadcast is
	 * skipped again.
	 */
	private boolean mIsInitialized = false;

	public void initialize() {
		mIsInitialized = false;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle   bundle = intent.getExtras();
		// A missing extra reads as 0, which is SCO_AUDIO_STATE_DISCONNECTED.
		int      state = bundle.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
		int      pre_state = bundle.getInt(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE);
		String logString = "UCClientAudioScoStateReceiver : ";
		
		System.out.println("UCClientAudioScoStateReceiver : onReceive action:"+ action + " state:" + state + " pre_state:" + pre_state);
		
		// The SCO state broadcast is sticky, so registering delivers the current state at once;
		// that first event is not a change and is skipped.
		if(mIsInitialized == false){
			System.out.println("UCClientAudioScoStateReceiver : onReceive : ignore first event just after registering receiver");
			CMyLogger.writeTrace("UCClientAudioScoStateReceiver : onReceive : ignore first event just after registering receiver" +
					System.getProperty("line.separator"));
			mIsInitialized = true;
			return;
		}
		
		if( action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)){
			switch( state){
			case AudioManager.SCO_AUDIO_STATE_CONNECTED:  //1
				logString += "STATE: STATE_SCO_AUDIO_CONNECTED prev_state:" + pre_state;
				UCClientAudioManager.onConnectedScoAudio();

				break;
			// Connecting and unlisted states are only logged and trigger no audio manager call.
			case AudioManager.SCO_AUDIO_STATE_CONNECTING: //2
				logString += "STATE: STATE_SCO_AUDIO_CONNECTING prev_state:" + pre_state;
				break;
			case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: //0
				logString += "STATE: STATE_SCO_AUDIO_DISCONNECTED prev_state:" + pre_state;
				UCClientAudioManager.onDisconnectedScoAudio();
				break;
			default:
				break;
			}
			
			System.out.println(logString);
			CMyLogger.writeTrace(logString + System.getProperty("line.separator"));
		}
	}
}
