/*
 * Launches EventsListActivity through the shared fixture and checks the app-level flow before any
 * event screen is used. It covers extracting bundled events on first launch, the timed loading
 * screen, the two-row events list, routing of taps, links and intents to MainActivity, refresh
 * failure, the exit and rate dialogs, clean-up of copies in the documents folder, action bar
 * styling and notification dialogs. relaunch builds another activity after the first launch, so
 * later launches read the preferences and files the first one left. The main looper is advanced by
 * hand so timed and posted work runs at known points.
 */
package com.meldavo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.EventsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsListActivityTest {

	/**
	 * Collects the actions of the broadcasts the application has sent, in order, so indexes of
	 * start and finish can be compared.
	 */
	private static List<String> sentBroadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private static void idle(long seconds) {
		// Advances the main looper's clock, running delayed work such as the loading screen's
		// timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Launches once more after the first launch; the intent may be null. */
	private static EventsListActivity relaunch(Intent intent) {
		// setup drives the activity through create, start and resume; the idle afterwards runs
		// work posted during those callbacks.
		EventsListActivity activity = Robolectric.buildActivity(EventsListActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void firstLaunchExtractsEventsShowsLoadingScreenThenList() {
		EventsListActivity activity = AppFixture.launchApp();

		List<String> broadcasts = sentBroadcasts();
		// indexOf gives -1 for a missing broadcast, so started >= 0 requires the start, and a
		// missing finish makes the comparison fail.
		int started = broadcasts.indexOf("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED");
		assertTrue(started >= 0 && started < broadcasts.indexOf("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED"));
		assertEquals("Preparing the events, please wait...", ShadowToast.getTextOfLatestToast());
		// The extracted spring_fair config file shows the content reached external storage.
		assertTrue(new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath() + "spring_fair/android_menu/config.json").exists());
		// The default true makes the assertion pass only if the launch wrote false.
		assertFalse(ApplicationManager.getAppSharedPreferences(activity).getBoolean("application_launched_for_first_time", true));

		assertNotNull(activity.findViewById(R.id.mainBackground));
		// mainBackground is the loading screen; after three seconds of looper time it must be
		// gone.
		idle(3);
		assertNull(activity.findViewById(R.id.mainBackground));

		ListView list = (ListView) activity.findViewById(R.id.events_list);
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Spring Fair 2027", ((TextView) row.findViewById(R.id.event_name)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.event_icon)).getDrawable());
	}

	@Test
	public void laterLaunchDoesNotExtractAndWithoutListOpensTheFirstEvent() throws Exception {
		AppFixture.launchApp();
		// Forgets the services started by the first launch, so the relaunch can be checked to
		// start none.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		File config = new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath(), "app_config.json");
		String json = new String(java.nio.file.Files.readAllBytes(config.toPath()), "UTF-8");
		// Turns events_list_enabled off in the stored app config; the key and spacing must match
		// the file exactly, or replace changes nothing.
		java.nio.file.Files.write(config.toPath(), json.replace("\"events_list_enabled\": true", "\"events_list_enabled\": false").getBytes("UTF-8"));

		EventsListActivity activity = relaunch(null);

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Without a list the activity finishes itself and opens MainActivity on the first event.
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("spring_fair", EventsManager.getInstance().getCurrentEvent().getIdentifier());
	}

	@Test
	public void tappingAnEventOpensMainActivityWithThatEventCurrent() {
		EventsListActivity activity = AppFixture.launchApp();
		ListView list = (ListView) activity.findViewById(R.id.events_list);
		// Clicks position 1, the second event, with a null view and id 1.
		list.performItemClick(null, 1, 1);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("autumn_fair", EventsManager.getInstance().getCurrentEvent().getIdentifier());
		// openEvent loads the event the tap made current.
		assertNotNull(AppFixture.openEvent("autumn_fair"));
	}

	@Test
	public void refreshItemShowsTheErrorWhenNoUpdateServerAnswers() {
		EventsListActivity activity = AppFixture.launchApp();
		EventsListFragment fragment = (EventsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

		// Selecting the refresh item calls the fragment's menu handler directly.
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.events_list_refresh));
		// The check fails on a background thread; its broadcast reaches the main looper later.
		for (int i = 0; i < 500 && !"The update could not be loaded.".equals(ShadowToast.getTextOfLatestToast()); i++) {
			// Up to 500 rounds of idle plus a 10 ms sleep, about five seconds, stopping as soon as
			// the error toast appears.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { break; }
		}

		assertEquals("The update could not be loaded.", ShadowToast.getTextOfLatestToast());
		// The refreshing indicator must be hidden again after the failure.
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.events_list_refreshing).getVisibility());
	}

	@Test
	public void backFromALinksScreenReturnsToTheListWithoutReopeningIt() {
		AppFixture.launchApp();
		ActivityController<EventsListActivity> list = Robolectric.buildActivity(EventsListActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("meglink://events/spring_fair/SESSION/s-3"))).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Opens the MainActivity the link screen started and finishes it at once.
		Robolectric.buildActivity(MainActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get().finish();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so calling it until null empties
		// the queue before the check below.
		while (shadowOf(list.get()).getNextStartedActivity() != null) {
			// Forgets the screens MainActivity started.
		}

		// Brings the list activity back to the foreground, as when MainActivity is left.
		list.pause().stop().restart().start().resume();
		idle(3);
		// Returning must not open the link's event again, and the list still shows both events.
		assertNull(shadowOf(list.get()).getNextStartedActivity());
		assertEquals(2, ((ListView) list.get().findViewById(R.id.events_list)).getAdapter().getCount());
	}

	@Test
	public void linksOpenTheirEventAndUnknownEventKeepsTheList() {
		AppFixture.launchApp();

		EventsListActivity view = relaunch(new Intent(Intent.ACTION_VIEW, Uri.parse("meglink://events/spring_fair/SESSION/s-1")));
		Intent started = shadowOf(view).getNextStartedActivity();
		// A link for a known event is forwarded to MainActivity with a dedicated action and the
		// link as extra, while the list stays open.
		assertEquals("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT", started.getAction());
		assertEquals("meglink://events/spring_fair/SESSION/s-1", started.getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK"));
		assertEquals("spring_fair", EventsManager.getInstance().getCurrentEvent().getIdentifier());
		assertFalse(view.isFinishing());

		Intent different = new Intent("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT").putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", "meglink://events/autumn_fair/sessions/collection");
		// The same action sent to the list itself switches to the named event and finishes the
		// list.
		EventsListActivity other = relaunch(different);
		assertEquals(MainActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		assertEquals("autumn_fair", EventsManager.getInstance().getCurrentEvent().getIdentifier());
		assertTrue(other.isFinishing());

		EventsListActivity unknown = relaunch(new Intent(Intent.ACTION_VIEW, Uri.parse("meglink://events/winter_fair/SESSION/s-1")));
		// winter_fair is not a known event, so nothing starts and the list remains shown.
		assertNull(shadowOf(unknown).getNextStartedActivity());
		assertTrue(unknown.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EventsListFragment);

		// A link without a path segment, an opaque link, and another event's link naming no known event.
		for (Intent intent : new Intent[] { new Intent(Intent.ACTION_VIEW, Uri.parse("meglink://events")),
				new Intent(Intent.ACTION_VIEW, Uri.parse("meglink:spring_fair")),
				new Intent("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT").putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", "meglink://events/winter_fair/sessions/collection") }) {
			// Each round builds a new activity, so each intent is judged on its own.
			EventsListActivity kept = relaunch(intent);
			assertNull(shadowOf(kept).getNextStartedActivity());
			assertFalse(kept.isFinishing());
			assertTrue(kept.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EventsListFragment);
		}
	}

	@Test
	public void backAsksBeforeExiting() {
		EventsListActivity activity = AppFixture.launchApp();
		// Back asks for confirmation instead of finishing at once.
		activity.onBackPressed();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateDialogAppearsAfterTheConfiguredNumberOfUses() {
		EventsListActivity first = AppFixture.launchApp();
		// Fifteen seconds of looper time pass on the first launch without a rate dialog.
		idle(15);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Raises the launch counter to 2 so the next launch reaches the configured count; commit
		// writes synchronously before relaunch.
		ApplicationManager.getAppSharedPreferences(first).edit().putInt("application_rate_app_launch_counter", 2).commit();
		relaunch(null);
		idle(15);

		assertEquals("If you like this app, please take a moment to rate it.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void documentsFolderCopiesAreRemovedAndContentExtractedAgain() {
		// Marks external storage as mounted before the documents-folder copies are created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MultiEventsApplication application = MultiEventsApplication.getInstance();
		// Creates both documents-folder copies; mkdirs returning true also shows they did not
		// exist before.
		assertTrue(application.applicationFileInDocumentsFolder().mkdirs());
		assertTrue(application.applicationUserFileInDocumentsFolder().mkdirs());
		// Marks the first launch as done, so the extraction seen afterwards comes from the
		// clean-up and not from a first launch.
		ApplicationManager.getAppSharedPreferences(application).edit().putBoolean("application_launched_for_first_time", false).commit();

		AppFixture.launchApp();

		assertFalse(application.isApplicationFilesExistsInDocumentsFolder());
		assertTrue(sentBroadcasts().contains("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED"));
	}

	@Test
	public void actionBarHasTheAppColourAndName() {
		EventsListActivity activity = AppFixture.launchApp();
		Object container = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
		// The container's background colour is read from its private mBackground field by
		// reflection.
		ColorDrawable background = ReflectionHelpers.getField(container, "mBackground");

		assertEquals(0xff1565c0, background.getColor());
		assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void notificationDialogsShowLiveAndParkedMessages() {
		MultiEventsApplication application = MultiEventsApplication.getInstance();
		// A message parked on the application before launch must appear as a dialog on launch and
		// then be cleared.
		application.pushNotificationMessage = "Hall 2 is open";
		EventsListActivity activity = AppFixture.launchApp();
		assertEquals("Hall 2 is open", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(application.pushNotificationMessage);

		// No event is open yet, as after a restart.
		activity.sendBroadcast(new Intent("sessionReminderMessageReceived").putExtra(Intent.EXTRA_TEXT, "Keynote in 15 minutes")
				.putExtra("NOTIFICATION_SESSION_UUID", "s-1").putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER", "spring_fair")
				.putExtra("NOTIFICATION_SESSION_EVENT_ICON", application.getExternalAppConfigStoragePath() + "spring_fair_icon.png"));
		// Idling delivers the reminder broadcast, whose text must appear as the dialog message.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Keynote in 15 minutes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		activity.sendBroadcast(new Intent("MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION").putExtra("PUSH_NOTIFICATION_MESSAGE_EXTRA", "Talks start soon")
				.putExtra("PUSH_NOTIFICATION_MEGLINK_EXTRA", "meglink://events/autumn_fair/sessions/collection"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Talks start soon", shadowOf(push).getMessage().toString());
		// Accepting the push dialog follows its meglink and makes autumn_fair the current event.
		push.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("autumn_fair", EventsManager.getInstance().getCurrentEvent().getIdentifier());

		activity.sendBroadcast(new Intent("BROADCAST_BEACON_EVENT").putExtra("BROADCAST_PARAM_MESSAGE_TITLE", "Stand B1")
				.putExtra("BROADCAST_PARAM_MESSAGE_CONTENT", "Welcome to stand B1").putExtra("BROADCAST_PARAM_MESSAGE_URL", "http://nolink"));
		// Idling delivers the beacon broadcast, whose content must appear as the dialog message.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Welcome to stand B1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Beacon content parked on the application is shown by the next launch and then cleared.
		application.setBeaconNotificationContent("Coffee at stand C2");
		application.setBeaconNotificationTitle("Stand C2");
		application.setBeaconNotificationUri("http://nolink");
		relaunch(null);
		assertEquals("Coffee at stand C2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(application.getBeaconNotificationContent());
	}
}
