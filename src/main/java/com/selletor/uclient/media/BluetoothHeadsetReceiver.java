/*
 * Reacts to Bluetooth headset broadcasts. For each intent it reads the state extras and builds one
 * trace line, then acts by action: audio-state changes are only logged, connection-state changes
 * update UCClientBluetoothManager's connected flag and notify UCClientAudioManager, and
 * vendor-specific AT events may step the volume. Which of the three actions actually arrive
 * depends on the IntentFilter the registering code builds.
 */
package com.selletor.uclient.media;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selletor.uclient.util.CMyLogger;

public class BluetoothHeadsetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both state extras are read here, before the action is checked, so every action goes
		// through these reads and the vendor branch simply never looks at them.
		Bundle bundle = intent.getExtras();
		String mLog = "BluetoothHeadsetReceiver ";
		// Bundle.getInt returns 0 when the key is absent, so an intent without EXTRA_STATE lands
		// in a switch default and logs only the action prefix.
		int state = bundle.getInt(BluetoothProfile.EXTRA_STATE);
		int prevState = bundle.getInt(BluetoothProfile.EXTRA_PREVIOUS_STATE);
		System.out.println("BluetoothHeadsetReceiver:onReceive action:" + action);
		
		
		if(action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
			mLog = mLog + "ACTION_AUDIO_STATE_CHANGED: ";
			// Audio-state changes only change the log text; no shared state is touched.
			switch (state) {
			case BluetoothHeadset.STATE_AUDIO_CONNECTED :
				mLog = mLog + "STATE: STATE_AUDIO_CONNECTED ";
				break;
			case BluetoothHeadset.STATE_AUDIO_CONNECTING :
				mLog = mLog + "STATE: STATE_AUDIO_CONNECTING";
				break;
			case BluetoothHeadset.STATE_AUDIO_DISCONNECTED :
				mLog = mLog + "STATE: STATE_AUDIO_DISCONNECTED";
				break;
			default :
				break;
			}
			CMyLogger.writeTrace(mLog + System.getProperty("line.separator"));
			System.out.println(mLog);

		} else if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
			mLog = mLog + "ACTION_CONNECTION_STATE_CHANGED: ";
			switch (state) {
				case BluetoothHeadset.STATE_CONNECTED :
					mLog = mLog + "STATE: " + "STATE_CONNECTED ";
					// A completed connect or disconnect sets the shared flag first, then tells the
					// audio manager. The connecting and disconnecting steps are only logged.
					UCClientBluetoothManager.setIsHeadsetConnected(true);
					UCClientAudioManager.onConnectedBluetoothHeadset();
					break;
				case BluetoothHeadset.STATE_CONNECTING :
					mLog = mLog + "STATE: " + "STATE_CONNECTING ";
					break;
				case BluetoothHeadset.STATE_DISCONNECTED :
					mLog = mLog + "STATE: " + "STATE_DISCONNECTED ";
					UCClientBluetoothManager.setIsHeadsetConnected(false);
					UCClientAudioManager.onDisconnectedBluetoothHeadset();
					break;
				case BluetoothHeadset.STATE_DISCONNECTING :
					mLog = mLog + "STATE: " + "STATE_DISCONNECTING ";
					break;
				default :
					break;
			}
			CMyLogger.writeTrace(mLog + System.getProperty("line.separator"));
			System.out.println(mLog);

		} else if(action.equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)) {
			String command = bundle.getString(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
			int type = bundle.getInt(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE);
			String[] args = bundle.getStringArray(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);

			// The message joins its parts with no separators, so a trace reads like "AT command:
			// VGStype: 2param: [9]".
			mLog = mLog + "AT command: " + command + "type: " + Integer.toString(type) + "param: " + java.util.Arrays.toString(args);
			System.out.println(mLog);

			// Only a SET of VGS changes the volume: its argument is the headset's new speaker gain,
			// 0 to 15. Above the stream's volume on that scale it calls volumeUp, below it
			// volumeDown. A non-numeric argument throws NumberFormatException out of onReceive.
			// Basic and action commands are matched but ignored.
			switch(type) {
			case BluetoothHeadset.AT_CMD_TYPE_SET :
				if(command.equals("VGS")){
					int stream_type = UCClientAudioManager.getStreamType();
					// The arithmetic is integer arithmetic until the final conversion, so the
					// result truncates. Example: gain "10" with a stream maximum of 7 gives 10*7 =
					// 70, 70/15 = 4, so level is 4.0. With a current volume of 5 this calls
					// volumeDown once. Each event moves the volume one step at most, however large
					// the gap is.
					float level = Integer.valueOf(args[0]) * UCClientAudioManager.getStreamMaxVolume(stream_type) / 15;
					if(level > UCClientAudioManager.getStreamVolume(stream_type)) {
						UCClientBluetoothManager.volumeUp();
					} else if(level < UCClientAudioManager.getStreamVolume(stream_type)) {
						UCClientBluetoothManager.volumeDown();
					}
				}
				break;
			case BluetoothHeadset.AT_CMD_TYPE_BASIC :
				// Action does not support as of yet.
				if(command.equals("A")){
				}
				break;
			case BluetoothHeadset.AT_CMD_TYPE_ACTION :
				// Action does not support as of yet.
				if(command.equals("CHUP")){
				}
				break;
			default :
				break;
			}
		}
	}


}
