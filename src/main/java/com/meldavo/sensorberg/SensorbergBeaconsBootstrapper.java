/*
 * Connects the Sensorberg SDK to the app: the SDK hands beacon events to presentBeaconEvent, and
 * events with a URI message action become a stored message and a broadcast. For each such event,
 * the title, content and URI come from the action. A string key and an integer ID are derived from
 * the beacon's UUID, major and minor. The message is added to MegMessageManager, and an intent
 * with the SHOW action and these values goes to BeaconsNotificationReceiver.
 */
package com.meldavo.sensorberg;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.MegMessage;
import com.meldavo.message.MegMessageManager;
import com.meldavo.receiver.BeaconsNotificationReceiver;
import com.sensorberg.sdk.action.UriMessageAction;
import com.sensorberg.sdk.bootstrapper.SensorbergApplicationBootstrapper;
import com.sensorberg.sdk.resolver.BeaconEvent;

import java.util.Calendar;

public class SensorbergBeaconsBootstrapper extends SensorbergApplicationBootstrapper {
	
	private static final String TAG = SensorbergBeaconsBootstrapper.class.getSimpleName();
	
	private Application application;
	private boolean isInForeground = false;
	
	public SensorbergBeaconsBootstrapper(Application application) {
		super(application, true);
		this.application = application;
	}
	
	@Override
	public void presentBeaconEvent(BeaconEvent beaconEvent) {
		// Events without a URI message action (none, or another action type) are dropped.
		if(beaconEvent.getAction() instanceof UriMessageAction) {
			sendBeaconBroadcastNotification(application.getApplicationContext(), beaconEvent);
		}
	}
	
	private void sendBeaconBroadcastNotification(Context context, BeaconEvent beaconEvent) {
		UriMessageAction umAction = ((UriMessageAction)beaconEvent.getAction());
		String title = umAction.getTitle();
		String content = umAction.getContent();
		String uri = umAction.getUri();
		
		String uuid = beaconEvent.getBeaconId().getUuid().toString();
		int major = beaconEvent.getBeaconId().getMajorId();
		int minor = beaconEvent.getBeaconId().getMinorId();
		
		// With major 3 and minor 7 the key is "<uuid>_3_7" and the ID is 3 * 65536 + 7. Major and
		// minor are 16-bit values, so each pair gets its own ID.
		String notificationUUID = uuid.concat("_").concat(Integer.toString(major)).concat("_").concat(Integer.toString(minor));
		int notificationID = major * 65536 + minor;
		
		// The event is looked up from the message URI and attached to the message.
		Event event = EventsManager.getInstance().getEventFromMeglink(uri);
		
		Log.d("Sensorberg", "Beacon: " + beaconEvent.getBeaconId().toTraditionalString()
				+ "\n"
				+ "Title: " + title + "\n"
				+ "Content: " + content + "\n"
				+ "Url: " + uri + "\n"
				+ "Uuid: " + uuid + "\n"
				+ "Major: " + major + "\n"
				+ "Minor: " + minor + "\n");
		
		//create the message
		MegMessage smMessage = new MegMessage(notificationUUID, MegMessage.MessageType.SENSORBERG, Calendar.getInstance().getTimeInMillis(), title, content, uri, false, event, context);
		MegMessageManager.getInstance(context).addMessage(smMessage);
		
		Intent intent = new Intent(context, BeaconsNotificationReceiver.class);
		intent.setAction(BeaconsConstants.BEACONS_NOTIFICATION_ACTION_SHOW);
		// The integer ID and the string key go as separate extras, so the receiver gets both a
		// numeric ID and the full beacon identifier.
		intent.putExtra(BeaconsConstants.BROADCAST_PARAM_BEACON_ID, notificationID);
		intent.putExtra(BeaconsConstants.BROADCAST_PARAM_BEACON_INFO, notificationUUID);
		intent.putExtra(BeaconsConstants.BROADCAST_PARAM_MESSAGE_URL, uri);
		intent.putExtra(BeaconsConstants.BROADCAST_PARAM_MESSAGE_TITLE, title);
		intent.putExtra(BeaconsConstants.BROADCAST_PARAM_MESSAGE_CONTENT, content);
		
		// The intent names the receiver class directly, so only that receiver gets it.
		context.sendBroadcast(intent);
	}

	@Override
	public void hostApplicationInBackground() {
		this.isInForeground = false;
		Log.e("Sensorberg", "this.isInForeground = false");
		// Unlike the foreground callback, this one doesn't call the base implementation. It
		// records the state and sends message 2 instead.
		sendEmptyMessage(2);
	}

	@Override
	public void hostApplicationInForeground() {
		this.isInForeground = true;
		Log.e("Sensorberg", "this.isInForeground = true");
		// The foreground case records the state and then defers to the base class.
		super.hostApplicationInForeground();
	}

}
