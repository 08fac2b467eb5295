package com.selletor.uclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Brings UCClient to the front when RingNotification.getActivityOnTop asks for it.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("NotificationBroadcastReceiver", "onReceive");
		Intent main = new Intent(context, UCClient.class);
		// A receiver has no task of its own, so NEW_TASK is needed to start an activity from it;
		// REORDER_TO_FRONT brings a running UCClient forward instead of stacking a second one.
		main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(main);
	}
}
