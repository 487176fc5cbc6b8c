/*
 * Turns a beacon "show" broadcast into either an in-app event or a system notification. When
 * EventsListActivity is visible, the received extras are forwarded unchanged as
 * BROADCAST_BEACON_EVENT. Otherwise the title, content, URL and beacon info are stored on the
 * application for the list's next resume, and a notification that opens EventsListActivity is
 * posted. postNotification is static and takes the channel, notification id and target intent as
 * parameters.
 */
package com.meldavo.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.main.EventsListActivity;
import com.meldavo.sensorberg.BeaconsConstants;

/**
 * Shows a beacon message: as a dialog through EventsListActivity when it is visible, otherwise it
 * parks the message for the list's next resume and posts a notification that opens the list.
 */
public class BeaconsNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (!BeaconsConstants.BEACONS_NOTIFICATION_ACTION_SHOW.equals(intent.getAction())) {
			return;
		}
		MultiEventsApplication application = MultiEventsApplication.getInstance();
		if (application.isEventsListActivityVisible()) {
			Intent beaconIntent = new Intent(BeaconsConstants.BROADCAST_BEACON_EVENT);
			// putExtras(Intent) copies every received extra, so the listener sees the same keys as
			// this receiver did.
			beaconIntent.putExtras(intent);
			context.sendBroadcast(beaconIntent);
			return;
		}
		String title = intent.getStringExtra(BeaconsConstants.BROADCAST_PARAM_MESSAGE_TITLE);
		String content = intent.getStringExtra(BeaconsConstants.BROADCAST_PARAM_MESSAGE_CONTENT);
		application.setBeaconNotificationContent(content);
		application.setBeaconNotificationTitle(title);
		application.setBeaconNotificationUri(intent.getStringExtra(BeaconsConstants.BROADCAST_PARAM_MESSAGE_URL));
		application.setBeaconNotificationUUID(intent.getStringExtra(BeaconsConstants.BROADCAST_PARAM_BEACON_INFO));

		// The beacon id serves as the notification id, so a later message from the same beacon
		// replaces the earlier notification; a missing id falls back to 0.
		postNotification(context, "Beacons", intent.getIntExtra(BeaconsConstants.BROADCAST_PARAM_BEACON_ID, 0), title, content,
				new Intent(context, EventsListActivity.class));
	}

	/** Posts a notification in the given channel that starts listIntent (for EventsListActivity) when tapped. */
	public static void postNotification(Context context, String channel, int id, String title, String content, Intent listIntent) {
		// NEW_TASK is needed because the intent may be started from a non-activity context. With
		// request code 0 and FLAG_UPDATE_CURRENT, intents that are equal apart from their extras
		// share one PendingIntent, and the newest call overwrites its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist from Android 8.0; creating a channel that already exists leaves it
		// unchanged, so calling this on every post keeps a single channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, channel);
		} else {
			builder = new Notification.Builder(context);
		}
		// setAutoCancel removes the notification when it is tapped.
		builder.setSmallIcon(ApplicationManager.getApplicationIconInt()).setContentTitle(title).setContentText(content)
				.setContentIntent(pendingIntent).setAutoCancel(true);
		manager.notify(id, builder.build());
	}
}
