/*
 * Callbacks that PhoneStateChecker's receiver fires for ringing, off-hook and a return to idle.
 */
package com.selletor.uclient.media;

public interface PhoneStateListener {
	public void onCellPhoneRinging();
	public void onCellPhoneOffhook();
	public void onCellPhoneOnhook();
};
