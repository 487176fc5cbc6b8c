/*
 * Robolectric tests of the beacon features and push messages. They cover the beacon start screen
 * and the settings toggle, and check that each event's beacon choice survives a restart. They also
 * check beacon messages shown at once or parked behind a notification, the message inbox, and push
 * with analytics running alongside the events list. The SDK clients write their calls to the
 * Android log, so logged() searches ShadowLog, and the tests also check preferences, dialogs and
 * fragments. BeaconsManager.instance is a shared singleton, cleared before each test so no manager
 * carries over.
 */
package com.meldavo.sensorberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.meldavo.AppFixture;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.homescreen.HomeScreenHelpOverlayActivity;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.message.InboxFragment;
import com.meldavo.push.AmazonPushNotificationService;
import com.sensorberg.sdk.action.UriMessageAction;
import com.sensorberg.sdk.model.BeaconId;
import com.sensorberg.sdk.resolver.BeaconEvent;

import org.json.JSONObject;
import org.junit.Before;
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
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BeaconsMessagesAndPushTest {

	/**
	 * presentBeacon pairs this UUID with major 3 and a minor given per call.
	 */
	private static final UUID BEACON = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		BeaconsManager.instance = null;
		// Reports Bluetooth LE as present, for code that checks the feature before using beacons.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/**
	 * A substring match is used because the bootstrapper logs "service activated: " followed by
	 * the API key.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hands a URI message event to the application's bootstrapper, then idles so any dialog or
	 * notification it posts exists before the asserts.
	 */
	private void presentBeacon(String title, String content, String uri, int minor) {
		MultiEventsApplication.getInstance().getSensorbergBootstrapper().presentBeaconEvent(
				new BeaconEvent(new UriMessageAction(title, content, uri), new BeaconId(BEACON, 3, minor)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startScreenStartsScanningThenShowsHelpAndIgnoresBack() {
		MainActivity main = AppFixture.openEvent("spring_fair");
		// Opening the event launches the start screen as the next activity.
		Intent startScreen = shadowOf(main).getNextStartedActivity();
		assertEquals(BeaconsStartScreenActivity.class.getName(), startScreen.getComponent().getClassName());
		BeaconsStartScreenActivity activity = Robolectric.buildActivity(BeaconsStartScreenActivity.class, startScreen).setup().get();

		// Back is ignored, so the screen stays until the user accepts.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		// Accepting finishes the screen, records that it was shown, activates the SDK and opens
		// the help overlay.
		activity.findViewById(R.id.accept_activate_beacons).performClick();
		assertTrue(activity.isFinishing());
		SharedPreferences preferences = EventsManager.getEventSharedPreferences(app);
		assertTrue(preferences.getBoolean(BeaconsConstants.BEACONS_START_SCREEN_DISPLAYED, false));
		assertTrue(logged("SensorbergSDK", "service activated"));
		assertEquals(HomeScreenHelpOverlayActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsToggleShowsStoredChoiceAndStopsOrStartsTheSdk() {
		MainActivity main = AppFixture.openEvent("spring_fair");
		// Stores "disabled" first, so the unchecked toggle proves it shows the stored choice.
		EventsManager.getEventSharedPreferences(app).edit().putBoolean(BeaconsConstants.BEACONS_ENABLED_BY_USER, false).commit();
		FragmentLauncher.handleMeglink(main, "Beacons", "meglink://general/ibeacons", 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		BeaconsSettingsFragment fragment = (BeaconsSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		CompoundButton toggle = (CompoundButton) fragment.getView().findViewById(R.id.activateBeaconsButton);
		assertFalse(toggle.isChecked());

		// Cleared again so the manager checked at the end is one created after the settings screen
		// opened.
		BeaconsManager.instance = null;
		toggle.setChecked(true);
		assertTrue(EventsManager.getEventSharedPreferences(app).getBoolean(BeaconsConstants.BEACONS_ENABLED_BY_USER, false));
		assertTrue(logged("SensorbergSDK", "service activated"));

		toggle.setChecked(false);
		assertFalse(EventsManager.getEventSharedPreferences(app).getBoolean(BeaconsConstants.BEACONS_ENABLED_BY_USER, true));
		assertTrue(logged("SensorbergSDK", "service disabled"));
		// The manager outlives the screen, so it keeps the application, not the activity.
		assertSame(app, BeaconsManager.instance.context);
	}

	@Test
	public void beaconsChoiceOfEachEventHoldsAfterTheAppRestarts() {
		AppFixture.openEvent("spring_fair");
		EventsManager.getEventSharedPreferences(app).edit().putBoolean(BeaconsConstants.BEACONS_ENABLED_BY_USER, false).commit();
		// Clearing the current event and the log, then rerunning the application's onCreate, acts
		// as a restart, so only later logs count.
		EventsManager.getInstance().setCurrentEvent(null);
		ShadowLog.clear();
		app.onCreate();
		AppFixture.openEvent("spring_fair");
		// The choice is kept per event: spring_fair stays off, while autumn_fair, never switched
		// off, activates.
		assertFalse(logged("SensorbergSDK", "service activated"));
		AppFixture.openEvent("autumn_fair");
		assertTrue(logged("SensorbergSDK", "service activated"));
	}

	@Test
	public void beaconMessageIsShownAtOnceWhileTheListIsVisible() {
		AppFixture.launchApp();
		// With the events list visible after launch, the content appears in a dialog at once.
		presentBeacon("Welcome", "Visit the keynote", "meglink://events/spring_fair/SESSION/s-1", 7);

		assertEquals("Visit the keynote", latestDialogMessage());
	}

	@Test
	public void beaconMessageIsParkedWithANotificationAndShownOnTheNextResume() {
		AppFixture.openEvent("spring_fair");
		// Hides the events list so the message is parked instead of shown.
		MultiEventsApplication.getInstance().setEventsListActivityVisible(false);
		presentBeacon("Coffee", "Free coffee at booth 1", "http://nolink", 8);

		assertEquals("Free coffee at booth 1", MultiEventsApplication.getInstance().getBeaconNotificationContent());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id combines the beacon's major and minor: 3 * 65536 + 8 = 196616.
		Notification notification = shadowOf(manager).getNotification(3 * 65536 + 8);
		assertEquals(EventsListActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Creating the events list shows the parked message and clears it.
		Robolectric.buildActivity(EventsListActivity.class).setup();
		assertEquals("Free coffee at booth 1", latestDialogMessage());
		assertNull(MultiEventsApplication.getInstance().getBeaconNotificationContent());
	}

	@Test
	public void inboxListsMessagesNewestFirstAndOpensTheirLink() {
		MainActivity main = AppFixture.openEvent("spring_fair");
		// As in the parked case, the list is hidden while both messages arrive.
		MultiEventsApplication.getInstance().setEventsListActivityVisible(false);
		presentBeacon("Older", "First", "http://nolink", 1);
		presentBeacon("Newer", "Second", "meglink://events/spring_fair/SESSION/s-2", 2);

		FragmentLauncher.handleMeglink(main, "Messages", "meglink://general/messages_inbox", 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		InboxFragment inbox = (InboxFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		ListView list = (ListView) inbox.getView().findViewById(R.id.inbox_list);
		assertEquals(2, list.getAdapter().getCount());
		// Minor 2 arrived last, so "Newer" must sit at position 0.
		assertTrue(list.getAdapter().getItem(0).toString().contains("Newer"));

		// Position 0 carries the meglink to session s-2, so clicking it should open a detail view.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DetailViewWithSectionsFragment);
	}

	/**
	 * Starts the push service with a message and a home-screen meglink, then idles so the
	 * resulting dialog or kept message is in place.
	 */
	private static void push(String message) {
		Intent intent = new Intent().putExtra(AmazonPushNotificationService.PUSH_NOTIFICATION_MESSAGE_EXTRA, message)
				.putExtra(AmazonPushNotificationService.PUSH_NOTIFICATION_MEGLINK_EXTRA, "meglink://events/spring_fair/home_screen/collection");
		// startCommand(0, 1) means no flags and start id 1.
		Robolectric.buildService(AmazonPushNotificationService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void configuredPushAndFlurryRunWithTheEventsList() throws Exception {
		AppFixture.launchApp();
		// Rewrites the app configuration on disk with SNS ARNs and a Flurry key, which the next
		// events list picks up.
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
		// The endpoint ARN is the platform ARN, a slash and the device token, so matching up to
		// the slash accepts any token.
		assertTrue(logged("AmazonSNS", "subscribed arn:aws:sns:eu-central-1:123:app/GCM/events/"));

		push("Doors open now");
		assertEquals("Doors open now", latestDialogMessage());

		// Stopping the list ends the Flurry session and marks it hidden, so the next push is kept
		// in pushNotificationMessage.
		list.pause().stop();
		assertTrue(logged("FlurryAgent", "session ended"));
		assertFalse(MultiEventsApplication.getInstance().isEventsListActivityVisible());
		push("Keynote moved");
		assertEquals("Keynote moved", MultiEventsApplication.getInstance().pushNotificationMessage);

		// Restarting shows the kept push and clears the field.
		list.restart().resume();
		assertEquals("Keynote moved", latestDialogMessage());
		assertNull(MultiEventsApplication.getInstance().pushNotificationMessage);
	}
}
