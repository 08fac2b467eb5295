/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread. It sorts them by
 * message type and turns send errors, deletions and messages carrying a "message" extra into text
 * for sendNotification. sendNotification always forwards the text to JavaScript through
 * StatusBarNotification, then posts a status-bar notification depending on the state string kept
 * in ApplicationState. Notification ids are fixed per kind of message, so a newer notification of
 * the same kind replaces the older one.
 */
package com.selletor.uclient;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	public static final int IM_NOTE_ID = 1;
	public static final int GUM_NEWMSG_NOTE_ID = 2;
	public static final int GUM_CALL_NOTE_ID = 3;
	/**
	 * noteId is overwritten on every sendNotification call before it is used.
	 */
	private int noteId = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final String TAG = "GCM :";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		Logger.log("messageType:", messageType.toString());

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				// A data message without a "message" extra is only logged and produces no
				// notification.
				if (extras.getString("message") != null)
					sendNotification("Received:"
							+ extras.getString("message")
							+ (extras.getString("sender") == null ? ""
									: " From: " + extras.getString("sender")));

				Logger.log("Received:",
						extras.getString("message") + " From: "
								+ extras.getString("sender"));
				Log.i(TAG, "Received: " + extras.toString());
			}

		}
	}

	private void sendNotification(String msg) {

		// GCM Callbacks handling
		ApplicationState appState = ((ApplicationState) getApplicationContext());
		String state = appState.getState();
		Logger.log("appState:", state);

		// GCM notes
		StatusBarNotification.sendRemoteNoteToJS(msg);
		// Picks a fixed id per kind, so a new notification of the same kind replaces the old one.
		if(msg.contains("unread message"))
			noteId = GUM_NEWMSG_NOTE_ID;
		else if(msg.contains("is calling you") || msg.contains("connected to") || msg.contains("Connected to"))
			noteId = GUM_CALL_NOTE_ID;
		else
			noteId = IM_NOTE_ID;
		
		// A state that was never set counts as background, so notifications still appear before
		// the app records its state.
		if(state == null)
			state = "Background";

		// The test compares state with the literals "Background" and "Foreground". In the
		// foreground, only call, unread, "Connected to" and failure texts are posted. For example,
		// "Received:x connected to y" gets the call id but is not posted in the foreground.
		if (state == "Background" || (state == "Foreground" && (msg.contains("is calling you")
				|| msg.contains("unread message") || msg.contains("Connected to")
				|| msg.contains("Failed to")|| msg.contains("failed to")))) {
			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Tapping the notification opens UCClient, with request code 0 and no flags.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, UCClient.class), 0);
			
			int icon = getStatusBarIcon();
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			mBuilder
			.setSmallIcon(icon)
			.setContentTitle("UCedge")
			.setContentText(msg)
			.setAutoCancel(true)
			.setVibrate(new long[] { 500, 500, 500, 500, 500, 500, 500, 500, 500 })
			.setDefaults(Notification.DEFAULT_SOUND)
			.setContentIntent(contentIntent);
			// A large icon is added only from Lollipop on, where getStatusBarIcon switches the
			// small icon to icon_bar.
			if (isLollipopOrAbove())
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon));

			// Posting with a reused id replaces an existing notification of the same kind instead
			// of adding another.
			mNotificationManager.notify(noteId, mBuilder.getNotification());
		}
	}

	private int getStatusBarIcon() {
		// From Lollipop on, the status bar uses icon_bar; earlier versions use icon.
		boolean useWhiteIcon = isLollipopOrAbove();
		return useWhiteIcon ? R.drawable.icon_bar : R.drawable.icon;
	}

	private boolean isLollipopOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
