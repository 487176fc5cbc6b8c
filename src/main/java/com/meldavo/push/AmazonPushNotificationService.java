package com.meldavo.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;

/**
 * Registers the device with Amazon SNS (the app's platform ARN and topic) on start. A push is
 * handed to this service as an intent with the PUSH_NOTIFICATION_* extras: it is broadcast to
 * EventsListActivity when that is visible, otherwise parked on the application for its next resume.
 */
public class AmazonPushNotificationService extends Service {

	public static final String PUSH_NOTIFICATION_MESSAGE_EXTRA = "PUSH_NOTIFICATION_MESSAGE_EXTRA";
	public static final String PUSH_NOTIFICATION_MEGLINK_EXTRA = "PUSH_NOTIFICATION_MEGLINK_EXTRA";

	private String endpointArn;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String message = intent != null ? intent.getStringExtra(PUSH_NOTIFICATION_MESSAGE_EXTRA) : null;
		if (message != null) {
			handlePush(message, intent.getStringExtra(PUSH_NOTIFICATION_MEGLINK_EXTRA));
		} else if (endpointArn == null) {
			ApplicationManager applicationManager = ApplicationManager.getInstance(this);
			AmazonSNSClient client = new AmazonSNSClient();
			String token = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			endpointArn = client.createPlatformEndpoint(applicationManager.getAmazonSnsArn(), token);
			client.subscribe(applicationManager.getAmazonSnsTopicArn(), "application", endpointArn);
		}
		return START_STICKY;
	}

	private void handlePush(String message, String meglink) {
		MultiEventsApplication application = MultiEventsApplication.getInstance();
		if (application.isEventsListActivityVisible()) {
			sendBroadcast(new Intent("MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION")
					.putExtra(PUSH_NOTIFICATION_MESSAGE_EXTRA, message).putExtra(PUSH_NOTIFICATION_MEGLINK_EXTRA, meglink));
		} else {
			application.pushNotificationMessage = message;
			application.pushNotificationMeglink = meglink;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
