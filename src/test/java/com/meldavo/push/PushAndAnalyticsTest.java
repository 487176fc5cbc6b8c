package com.meldavo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.meldavo.AppFixture;
import com.meldavo.MultiEventsApplication;
import com.meldavo.main.EventsListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest {

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void push(String message) {
		Intent intent = new Intent().putExtra(AmazonPushNotificationService.PUSH_NOTIFICATION_MESSAGE_EXTRA, message)
				.putExtra(AmazonPushNotificationService.PUSH_NOTIFICATION_MEGLINK_EXTRA, "meglink://events/spring_fair/home_screen/collection");
		Robolectric.buildService(AmazonPushNotificationService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void configuredPushAndFlurryRunWithTheEventsList() throws Exception {
		AppFixture.launchApp();
		File file = new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath(), "app_config.json");
		JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		config.put("amazon_sns_arn", "arn:aws:sns:eu-central-1:123:app/GCM/events");
		config.put("amazon_sns_topic_arn", "arn:aws:sns:eu-central-1:123:events");
		config.put("flurry_key", "FLURRYKEY");
		Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));

		ActivityController<EventsListActivity> list = Robolectric.buildActivity(EventsListActivity.class).setup();
		assertTrue(logged("FlurryAgent", "session started: FLURRYKEY"));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AmazonPushNotificationService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(AmazonPushNotificationService.class, service).create().startCommand(0, 1);
		assertTrue(logged("AmazonSNS", "subscribed arn:aws:sns:eu-central-1:123:app/GCM/events/"));

		push("Doors open now");
		assertEquals("Doors open now", latestDialogMessage());

		list.pause().stop();
		assertTrue(logged("FlurryAgent", "session ended"));
		assertFalse(MultiEventsApplication.getInstance().isEventsListActivityVisible());
		push("Keynote moved");
		assertEquals("Keynote moved", MultiEventsApplication.getInstance().pushNotificationMessage);

		list.restart().resume();
		assertEquals("Keynote moved", latestDialogMessage());
		assertNull(MultiEventsApplication.getInstance().pushNotificationMessage);
	}
}
