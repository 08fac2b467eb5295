/*
 * Contract that both Bluetooth controllers implement. One works through the headset profile proxy;
 * the other works from bonded devices and a local flag. Callers init, then query or toggle headset
 * use, then terminate.
 */
package com.selletor.uclient.media;

import android.content.Context;

public interface BluetoothManagerControllerInterface {
	public boolean init(Context mContext);
	public boolean isBluetoothSupport();
	public boolean isBluetoothHeadsetOn();
	public boolean activateBluetoothHeadset();
	public void inactivateBluetoothHeadset();
	public boolean isBluetoothHeadsetAvailable();
	public String getControllerType();
	public void terminate();
	public boolean isUsingHeadsetProfile();
	public boolean startVoiceRecognition();
	public boolean stopVoiceRecognition();
	public boolean isHeadsetConnected();
	public void setIsHeadsetConnected(boolean isConnected);
}
