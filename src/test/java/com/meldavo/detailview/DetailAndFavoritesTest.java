/*
 * Drives the detail screens, favourites, notes and session reminders of the spring_fair event end
 * to end under Robolectric. Tests open screens through meglinks and press menu items by id. They
 * wait for asynchronous stores by polling the JSON files in the event's user data folder while
 * idling the main looper. FavoritesAndNotesManager and SessionReminderManager are singletons, so
 * their instance fields are cleared before each test and before relaunches, and the next instance
 * then has to read its state back from disk.
 */
package com.meldavo.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DetailScreensConfiguration;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.listview.FavoritesListViewFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.FragmentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DetailAndFavoritesTest {

	@Before
	public void forgetSingletons() throws Exception {
		// Both keep the context of the first call, which may be an earlier test's application.
		for (Class<?> type : new Class<?>[] { FavoritesAndNotesManager.class, SessionReminderManager.class }) {
			// Reflection reaches the private static instance field; setting it to null drops the
			// held object along with its context.
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/**
	 * Polls the condition up to 200 times. Each round advances the main looper's clock by 100 ms
	 * and sleeps 20 ms, so background work can post its results. That is at most about 4 s of real
	 * time and 20 s of looper time. It never fails by itself, so the caller's assertion reports a
	 * condition that never held.
	 */
	private static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		}
		// A last idle runs whatever the final round posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment open(MainActivity activity, String meglink) {
		FragmentLauncher.handleMeglink(activity, null, meglink, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		// After the idle commits the transaction, the fragment in fragment_container is the screen
		// the meglink opened.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static List<String> texts(Fragment detail) {
		List<String> texts = new ArrayList<String>();
		// Only direct TextView children of detailSections are collected. Views nested inside other
		// layouts are skipped.
		LinearLayout sections = (LinearLayout) detail.getView().findViewById(R.id.detailSections);
		for (int i = 0; i < sections.getChildCount(); i++) {
			if (sections.getChildAt(i) instanceof TextView) {
				texts.add(((TextView) sections.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	/** Each expected text is contained in a row after the row of the text before it. */
	private static void assertInOrder(List<String> texts, String... expected) {
		// last is the index of the previous match. Starting it at -1 lets the first text match row
		// 0.
		int last = -1;
		for (String text : expected) {
			int found = -1;
			// The search stops at the first row after last that contains the text. found stays -1
			// if no such row exists.
			for (int i = last + 1; i < texts.size() && found < 0; i++) {
				// For example, rows ["A", "B", "A"] with expected "A", "A" give found 0 and then
				// 2, because the second search starts at row 1.
				found = texts.get(i).contains(text) ? i : -1;
			}
			// On failure the message holds the text, the previous index and all rows.
			assertTrue(text + " after row " + last + " in " + texts, found > last);
			last = found;
		}
	}

	private static String read(String fileName) {
		try {
			File file = new File(MultiEventsApplication.getInstance().getExternalUserDataStoragePath() + "spring_fair", fileName);
			// A missing file reads as an empty string, so a condition on its content stays false
			// until a store has written it.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Searches the view tree depth first for any TextView whose text contains the given text.
	 */
	private static boolean showsText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<String> tabs(FavoritesListViewFragment favorites) {
		List<String> tabs = new ArrayList<String>();
		ViewGroup strip = (ViewGroup) favorites.getView().findViewById(R.id.tabsStrip);
		for (int i = 0; i < strip.getChildCount(); i++) {
			// Each tab in tabsStrip holds its title in the child with id radio.
			tabs.add(((TextView) strip.getChildAt(i).findViewById(R.id.radio)).getText().toString());
		}
		return tabs;
	}

	private static void select(Fragment fragment, int itemId) {
		// Passes a RoboMenuItem carrying only the id straight to onOptionsItemSelected, with no
		// inflated menu. The idle then runs whatever the handler posted.
		fragment.onOptionsItemSelected(new RoboMenuItem(itemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the session to start a day from now, so that its reminder lies ahead whatever today's date. */
	private static long startTomorrow(Context context, String uuid) {
		ContentValues values = new ContentValues();
		// 24 * 60 * 60 * 1000L is one day, 86,400,000 ms; the L keeps the product a long to match
		// currentTimeMillis.
		values.put(EntityColumns.SESSION.START_TIME_EPOCH, System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
		// Only the row with the given UUID is updated, through the content provider. The new start
		// time is returned so callers can derive the expected alarm time.
		context.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.SESSION), values, EntityColumns.UUID + " = ?", new String[] { uuid });
		return values.getAsLong(EntityColumns.SESSION.START_TIME_EPOCH);
	}

	private static String s(String key) {
		// Short helper for the localized section titles used as expected headings.
		return LocalizationManager.getString(key);
	}

	@Test
	public void detailScreensShowConfiguredSectionsWithDataAndRelatedItemsOpenTheirDetail() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		// Contact and location headings come from Android resources, while the related-entity
		// headings come from LocalizationManager.
		String contact = activity.getString(R.string.detail_contact_details);
		String locations = activity.getString(R.string.detail_locations);

		Fragment booth = open(activity, "meglink://BOOTH/b-1");
		// assertInOrder checks order and containment only, so rows between the expected ones do
		// not fail the test.
		assertInOrder(texts(booth), "Acme Robotics", contact, "Robotstrasse 1, 10115 Berlin, Germany", "+49 30 7654321", "info@acme.example",
				"Industrial robots", locations, "Hall 1 / A10", "Hall 2 / B05", s("menu_section_your_event_products"), "Robot Arm X1",
				s("menu_section_meg_persons"), "Anna Berg", s("menu_section_your_event_sessions"), "Opening Keynote",
				s("menu_section_your_event_documents"), "Acme Brochure", s("menu_section_your_event_categories"), "Robots");
		assertInOrder(texts(open(activity, "meglink://SESSION/s-1")), "Opening Keynote", activity.getString(R.string.detail_session_info),
				"Innovation", "Welcome to the Spring Fair.", locations, "Conference Room 1", s("menu_section_your_event_exhibitors"), "Acme Robotics",
				s("menu_section_meg_persons"), "Anna Berg", "Carl Dietz", s("menu_section_your_event_documents"), "Acme Brochure");
		assertInOrder(texts(open(activity, "meglink://PRODUCT/pr-1")), "Robot Arm X1", contact, "info@acme.example", "Six-axis robot arm.",
				locations, "Hall 1 / A10", s("menu_section_your_event_exhibitors"), "Acme Robotics");
		assertInOrder(texts(open(activity, "meglink://PERSON/p-1")), "Anna Berg", "CEO", contact, "anna@acme.example", "Founder of Acme Robotics.",
				s("menu_section_your_event_sessions"), "Opening Keynote", "Robotics Workshop");
		// The location screen is compared exactly: its only TextView rows are the sessions heading
		// and three session titles.
		assertEquals(Arrays.asList(s("menu_section_your_event_sessions"), "Opening Keynote", "Robotics Workshop", "Workshop Part 2"),
				texts(open(activity, "meglink://LOCATION/l-1")));
		assertInOrder(texts(open(activity, "meglink://more_tab_items/m-1")), "About the Fair", "The Spring Fair brings", contact, "+49 30 1111",
				"info@springfair.example", "http://127.0.0.1:8089/");
		// Opening a more-tab item also sets the activity title to the item's title.
		assertEquals("About the Fair", activity.getTitle().toString());
		// A booth without related sessions or people shows no such section.
		List<String> cedar = texts(open(activity, "meglink://BOOTH/b-3"));
		assertFalse(cedar.contains(s("menu_section_your_event_sessions")) || cedar.contains(s("menu_section_meg_persons")));

		booth = open(activity, "meglink://BOOTH/b-1");
		LinearLayout sections = (LinearLayout) booth.getView().findViewById(R.id.detailSections);
		for (int i = 0; i < sections.getChildCount(); i++) {
			// Clicking the row that shows the related session's title should replace the booth
			// screen with that session's detail.
			if (sections.getChildAt(i) instanceof TextView && ((TextView) sections.getChildAt(i)).getText().toString().equals("Opening Keynote")) {
				sections.getChildAt(i).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		Fragment session = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(session instanceof DetailViewWithSectionsFragment);
		// The first TextView row of a detail screen is its title.
		assertEquals("Opening Keynote", texts(session).get(0));

		// The sample's session tabs leave out related_sessions; the default ones list a session's parts.
		String[] sessionTabs = ((DetailScreensConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens")).getSessionTabs();
		// The last configured session tab is set to related_sessions before s-2 is opened. After
		// that its sessions section lists Workshop Part 2.
		sessionTabs[sessionTabs.length - 1] = "related_sessions";
		assertInOrder(texts(open(activity, "meglink://SESSION/s-2")), s("menu_section_your_event_sessions"), "Workshop Part 2");
	}

	@Test
	public void favouritesAndNotesAreStoredSurviveARelaunchAndShowInTheFavouritesScreens() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		Fragment detail = open(activity, "meglink://BOOTH/b-2");
		// Selecting favourite starts a store. The wait ends once b-2 appears quoted in the BOOTH
		// favourites file.
		select(detail, R.id.detail_favorite);
		waitFor(() -> read("BOOTH_favorites.json").contains("\"b-2\""));
		assertTrue(read("BOOTH_favorites.json").contains("\"b-2\""));
		// Two exhibitors are favourites now: still one tab per entity.
		FavoritesListViewFragment favorites = (FavoritesListViewFragment) open(activity, "meglink://favoritesOnly");
		// The wait stops once at least five tabs show, and the exact assertion then catches a
		// sixth tab.
		waitFor(() -> tabs(favorites).size() >= 5);
		assertEquals(5, tabs(favorites).size());
		detail = open(activity, "meglink://BOOTH/b-2");
		select(detail, R.id.detail_note);
		// The note dialog's view is the EditText, and its positive button saves the text as the
		// booth's note.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Visit at 3");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> read("BOOTH_notes.json").contains("Visit at 3"));
		assertTrue(read("BOOTH_notes.json").contains("Visit at 3"));

		FavoritesListViewFragment notes = (FavoritesListViewFragment) open(activity, "meglink://notesOnly");
		waitFor(() -> showsText(notes.getView(), "Bluewave Energy"));
		// The notes screen has tabs only for entities with notes, here booths alone.
		assertEquals(Arrays.asList(s("menu_section_your_event_exhibitors")), tabs(notes));
		assertTrue(showsText(notes.getView(), "Bluewave Energy"));

		// Opening the event again reads them back from the files.
		forgetSingletonsQuietly();
		FragmentUtils.launchEvent(EventsManager.getInstance().getEventWithIdentifier("spring_fair"), activity, null);
		FavoritesAndNotesManager manager = FavoritesAndNotesManager.getInstance(activity);
		assertTrue(manager.itemIsInFavorites(DatabaseEntityAliases.BOOTH, "b-2"));
		assertEquals("Visit at 3", manager.getNoteForItem(DatabaseEntityAliases.BOOTH, "b-2"));

		detail = open(activity, "meglink://BOOTH/b-2");
		select(detail, R.id.detail_note);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText noteText = (EditText) shadowOf(dialog).getView();
		// The reopened note dialog is filled with the stored note.
		assertEquals("Visit at 3", noteText.getText().toString());
		noteText.setText("Visit at 4");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> read("BOOTH_notes.json").contains("Visit at 4"));
		assertTrue(read("BOOTH_notes.json").contains("Visit at 4"));
		select(detail, R.id.detail_remove_note);
		// Removing the note changes the manager at once, but the file changes only after the
		// asynchronous store, hence the wait.
		assertFalse(manager.objectHasNote(DatabaseEntityAliases.BOOTH, "b-2"));
		waitFor(() -> !read("BOOTH_notes.json").contains("b-2"));
		assertFalse(read("BOOTH_notes.json").contains("b-2"));
		// Selecting favourite on a favourite item toggles it off.
		select(detail, R.id.detail_favorite);
		waitFor(() -> !read("BOOTH_favorites.json").contains("b-2"));
		assertFalse(read("BOOTH_favorites.json").contains("b-2"));
	}

	/**
	 * Wraps the checked reflection exceptions of forgetSingletons so that test bodies can call it
	 * without declaring them.
	 */
	private void forgetSingletonsQuietly() {
		try {
			forgetSingletons();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void favouritesScreenShowsTabsFilterExportsAndDeletesWithReminders() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		FavoritesListViewFragment favorites = (FavoritesListViewFragment) open(activity, "meglink://favoritesOnly");
		// The five tabs come from the event's preselected favourites alone; nothing has been added
		// yet.
		waitFor(() -> tabs(favorites).size() == 5);
		// The event's preselected favourites, one tab per entity in the configured order.
		assertEquals(Arrays.asList(s("menu_section_your_event_exhibitors"), s("menu_section_your_event_sessions"), s("menu_section_your_event_products"),
				s("menu_section_meg_persons"), s("menu_section_your_event_documents")), tabs(favorites));
		// The favourites screen switches the action bar to list navigation, and its adapter offers
		// two filters.
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getSupportActionBar().getNavigationMode());
		assertEquals(2, favorites.getFavoritesFilterAdapter().getCount());
		// Choosing filter position 1 rebuilds the pages. The wait ends once a favourite booth's
		// title shows.
		favorites.onNavigationItemSelected(1, 1);
		waitFor(() -> showsText(favorites.getView(), "Acme Robotics"));
		assertTrue(showsText(favorites.getView(), "Acme Robotics"));
		// The rebuilt exhibitors page lists the favourites alone, not the recommended and all exhibitors as well.
		assertEquals(1, ((ListViewFragment) favorites.getViewPager().getAdapter().instantiateItem(favorites.getViewPager(), 0)).getQueryProviderVector().size());

		select(favorites, R.id.share);
		// The one-element array lets the lambda keep its result. Each round drains the started
		// activities and keeps the last ACTION_SEND intent.
		Intent[] export = new Intent[1];
		waitFor(() -> {
			for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
				export[0] = Intent.ACTION_SEND.equals(next.getAction()) ? next : export[0];
			}
			return export[0] != null;
		});
		String text = export[0].getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The shared text holds favourites of booths, sessions and persons.
		assertTrue(text, text.contains("Acme Robotics") && text.contains("Opening Keynote") && text.contains("Anna Berg"));

		// The session is moved to tomorrow so that its reminder lies ahead and exactly one alarm
		// gets scheduled.
		startTomorrow(activity, "s-3");
		SessionReminderManager.getInstance(activity).addSessionReminder("s-3");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		select(favorites, R.id.deleteMyPlan);
		// Delete My Plan asks for confirmation first. The positive button clears the plan, and the
		// checks below show the screen empty and the alarm gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> favorites.getView().findViewById(R.id.emptyScreenMessage).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, favorites.getView().findViewById(R.id.emptyScreenMessage).getVisibility());
		assertEquals(s("empty_myPlan_text"), ((TextView) favorites.getView().findViewById(R.id.txtVwFavoritesEmptyListMessage)).getText().toString());
		assertNull(alarms.getNextScheduledAlarm());
		// With no favourites and no notes, an export shares nothing (it ends before the store below starts).
		select(favorites, R.id.share);

		// Opening the next screen stores the deletion.
		FavoritesListViewFragment notes = (FavoritesListViewFragment) open(activity, "meglink://notesOnly");
		waitFor(() -> notes.getView().findViewById(R.id.emptyScreenMessage).getVisibility() == View.VISIBLE);
		assertEquals(s("empty_note_text"), ((TextView) notes.getView().findViewById(R.id.txtVwNotesEmptyListMessage)).getText().toString());
		// Once the store has run, the BOOTH favourites file holds an empty JSON object.
		waitFor(() -> read("BOOTH_favorites.json").equals("{}"));
		assertEquals("{}", read("BOOTH_favorites.json"));
		// None of the activities started since then is a send intent, so the share pressed after
		// the delete started nothing.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			assertFalse(Intent.ACTION_SEND.equals(next.getAction()));
		}
	}

	@Test
	public void aDeleteIsKeptAfterTheEventScreenIsLeft() {
		AppFixture.openEvent("spring_fair");
		// This second MainActivity is built with no intent and relies on the event that openEvent
		// made current.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = screen.get();
		FavoritesAndNotesManager manager = FavoritesAndNotesManager.getInstance(activity);
		manager.addItemToFavorites(DatabaseEntityAliases.SESSION, "s-3");
		manager.addNoteForItem(DatabaseEntityAliases.SESSION, "s-3", "Ask about wind");
		Fragment favorites = open(activity, "meglink://favoritesAndNotes");
		waitFor(() -> read("SESSION_favorites.json").contains("s-3") && read("SESSION_notes.json").contains("s-3"));
		select(favorites, R.id.deleteMyPlan);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen is destroyed right after the delete. The wait then shows that the deletion
		// still reaches both files.
		screen.pause().stop().destroy();
		waitFor(() -> !read("SESSION_favorites.json").contains("s-3") && !read("SESSION_notes.json").contains("s-3"));

		forgetSingletonsQuietly();
		FragmentUtils.launchEvent(EventsManager.getInstance().getEventWithIdentifier("spring_fair"), activity, null);
		manager = FavoritesAndNotesManager.getInstance(activity);
		assertFalse(manager.itemIsInFavorites(DatabaseEntityAliases.SESSION, "s-3"));
		assertFalse(manager.objectHasNote(DatabaseEntityAliases.SESSION, "s-3"));
	}

	@Test
	public void aChangeStoredWhileTheLastStoreRunsIsWrittenByTheNextStore() throws Exception {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		// A manager built through the constructor rather than getInstance, so the cleared
		// singleton plays no part.
		FavoritesAndNotesManager manager = new FavoritesAndNotesManager(activity);
		manager.addItemToFavorites(DatabaseEntityAliases.SESSION, "s-3");
		manager.addNoteForItem(DatabaseEntityAliases.SESSION, "s-3", "Ask about wind");
		manager.storeFavoritesAndNotesToDisk();
		// Both tasks are past SESSION, but end only when the main looper runs.
		for (int i = 0; i < 500 && !(read("SESSION_favorites.json").contains("s-3") && read("SESSION_notes.json").contains("s-3")); i++) {
			// Sleeping without idling lets the writes reach the files while the earlier store
			// stays unfinished, so the removal below is stored during it.
			Thread.sleep(10);
		}
		manager.removeItemFromFavorites(DatabaseEntityAliases.SESSION, "s-3");
		manager.removeNoteForItem(DatabaseEntityAliases.SESSION, "s-3");
		// Each round of the wait requests another store. The files must lose s-3, which shows that
		// a change made during the earlier store is written by a later one.
		manager.storeFavoritesAndNotesToDisk();
		waitFor(() -> {
			manager.storeFavoritesAndNotesToDisk();
			return !read("SESSION_favorites.json").contains("s-3") && !read("SESSION_notes.json").contains("s-3");
		});
		assertFalse(read("SESSION_favorites.json").contains("s-3") || read("SESSION_notes.json").contains("s-3"));
	}

	@Test
	public void launchingAnEventAddsPreselectedFavouritesAndMigratesOldNotes() {
		// Seeds the old notes preferences with a note for an existing session and one for a UUID
		// that no row has.
		RuntimeEnvironment.getApplication().getSharedPreferences("event_notes_spring_fair", Context.MODE_PRIVATE).edit()
				.putString("s-2", "Bring laptop").putString("no-such-row", "lost").commit();
		MainActivity activity = AppFixture.openEvent("spring_fair");
		waitFor(() -> read("SESSION_notes.json").contains("Bring laptop") && read("BOOTH_favorites.json").contains("b-1"));
		assertTrue(read("SESSION_notes.json").contains("Bring laptop"));
		// The note for the unknown UUID is dropped, not migrated.
		assertFalse(read("SESSION_notes.json").contains("lost"));
		assertTrue(read("BOOTH_favorites.json").contains("b-1") && read("SESSION_favorites.json").contains("s-1"));
		// After the migration the old notes preferences are empty.
		assertTrue(EventsManager.getEventNotesSharedPreferences(activity).getAll().isEmpty());
	}

	@Test
	public void favouritedSessionReminderComesDueAndItsDialogOpensTheSession() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		long start = startTomorrow(activity, "s-3");
		Fragment detail = open(activity, "meglink://SESSION/s-3");
		select(detail, R.id.detail_favorite);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm fires REMINDER_TIME_BEFORE_SESSION milliseconds before the session's new start
		// time.
		assertEquals(start - SessionReminderManager.REMINDER_TIME_BEFORE_SESSION, alarm.getTriggerAtMs());

		// The saved intent is what the alarm would deliver. Passing it straight to the receiver
		// stands in for the alarm firing.
		Intent due = shadowOf(alarm.operation).getSavedIntent();
		new SessionReminderManager.ReminderReceiver().onReceive(activity.getApplicationContext(), due);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Green Energy Panel"));
		// Drains earlier started activities so that the next read returns the one the dialog's
		// button starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Green Energy Panel", texts(opened.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).get(0));

		// Unfavouriting cancels the reminder.
		select(detail, R.id.detail_favorite);
		// Toggling the favourite off removes the reminder, and no alarm remains.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void reminderDueWhileTheListIsHiddenIsANotificationThatOpensTheSession() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		// With the events list marked hidden, the due reminder arrives as a notification rather
		// than a dialog.
		MultiEventsApplication.getInstance().setEventsListActivityVisible(false);
		startTomorrow(activity, "s-3");
		SessionReminderManager.getInstance(activity).addSessionReminder("s-3");
		Intent due = shadowOf(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
		new SessionReminderManager.ReminderReceiver().onReceive(activity.getApplicationContext(), due);

		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertTrue(shadowOf(notification).getContentText().toString().startsWith("Green Energy Panel"));
		// The notification's content intent starts EventsListActivity, which in turn starts
		// MainActivity on the session.
		EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Green Energy Panel", texts(opened.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).get(0));
	}
}
