/*
 * Callbacks reporting audio route changes: speaker on or off, Bluetooth headset events, and wired
 * headset plugging.
 */
package com.selletor.uclient.media;

public interface UCClientAudioEventListener {
	void onSetSpeakerOff();
	void onSetSpeakerOn();
	void onErrorBluetoothHeadset();
	void onConnectedBluetoothHeadset();
	void onDisconnectedBluetoothHeadset();
	void onPluggedWiredHeadset();
	void onUnpluggedWiredHeadset();
}
