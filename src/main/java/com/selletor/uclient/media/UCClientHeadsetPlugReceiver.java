/*
 * Reacts to wired headset plug broadcasts by telling UCClientAudioManager whether a headset was
 * plugged or unplugged, then logs the result.
 */
package com.selletor.uclient.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selletor.uclient.util.CMyLogger;

public class UCClientHeadsetPlugReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
        Bundle extras = intent.getExtras();
        int state = extras.getInt("state");
        String name = extras.getString("name");
        int mic = extras.getInt("microphone");
        String logString = "Receive Headset plug action: ";
      
        // Only state 1 counts as plugged; any other value, including 0 from a missing extra, is
        // handled as unplugged.
        if ( state == 1) {
        	logString += "plugged";
        	UCClientAudioManager.onPluggedWiredHeadset();
        } else {
        	logString += "unplugged";
        	UCClientAudioManager.onUnpluggedWiredHeadset();
        }

		System.out.println(logString);
		CMyLogger.writeTrace(logString + System.getProperty("line.separator"));
    }

}
