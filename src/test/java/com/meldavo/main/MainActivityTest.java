/*
 * Robolectric tests that drive MainActivity through an event opened by AppFixture and check the
 * first-run help overlay, the beacons start screen, the shortcuts bar, meglink navigation with its
 * back stack, switching to another event, search reset and the options menu with the drawer. Each
 * navigation is followed by idle(), so queued fragment transactions have run before shown() reads
 * the fragment container. openWithLink() builds the activity with the same action and extra that
 * EventsListActivity is checked to send, which makes it behave as if it came from the events list
 * with a link waiting. The @Before step clears BeaconsManager's static instance so that every test
 * starts without it.
 */
package com.meldavo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.R;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.homescreen.HomeScreenHelpOverlayActivity;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.menu.MenuFragmentTest;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.sensorberg.BeaconsManager;
import com.meldavo.sensorberg.BeaconsStartScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void forgetBeaconsManager() throws Exception {
		// BeaconsManager keeps the first context it got, which may be an earlier test's application.
		Field instance = BeaconsManager.class.getDeclaredField("instance");
		// getDeclaredField plus setAccessible lets the write reach the field even when it is not
		// public, and the null target in set() works only because the field is static.
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static void idle() {
		// This moves the paused main looper's clock forward by 500 ms and runs every task that
		// falls due in that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static MainActivity openWithLink(String meglink) {
		// The action and extra name match the ones asserted on EventsListActivity's intent further
		// down, so this reproduces a hand-over from the events list that carries a link.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.setAction("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT").putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", meglink);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static Object shown(MainActivity activity) {
		// Returns the fragment that currently fills the container, or null when nothing has been
		// added yet.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void firstOpenShowsHelpOverlayUntilItIsClosed() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		// getNextStartedActivity hands out recorded intents in order, so the overlay has to be the
		// first activity started.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeScreenHelpOverlayActivity.class.getName(), started.getComponent().getClassName());

		HomeScreenHelpOverlayActivity overlay = Robolectric.buildActivity(HomeScreenHelpOverlayActivity.class, started).setup().get();
		overlay.findViewById(R.id.help_overlay).performClick();
		assertTrue(overlay.isFinishing());
		// Closing the overlay is what stores the "homeHelpDisplayed" flag in the event's
		// preferences.
		assertTrue(EventsManager.getEventSharedPreferences(activity).getBoolean("homeHelpDisplayed", false));

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A second MainActivity, built with no intent, starts no activity at all once the flag is
		// set.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void beaconsStartScreenAndMenuItemWhenBeaconsCanRun() {
		// Bluetooth LE is switched on before the event opens, so the check for whether beacons can
		// run sees the feature.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		MainActivity activity = AppFixture.openEvent("spring_fair");
		assertEquals(BeaconsStartScreenActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// menuLocations waits for the drawer's loaders, so the beacons item is checked only after
		// the menu has been filled.
		assertTrue(MenuFragmentTest.menuLocations(activity).contains("meglink://general/ibeacons"));
	}

	@Test
	public void shortcutsBarShowsHomeShortcutsAndMarksSelected() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		LinearLayout bar = (LinearLayout) activity.findViewById(R.id.shortcuts_bar);
		// The bar holds one child view per home shortcut, six in the fixture event, and child 0 is
		// Sessions.
		assertEquals(6, bar.getChildCount());
		assertEquals("Sessions", ((TextView) bar.getChildAt(0).findViewById(R.id.home_text)).getText().toString());

		MainActivity.setShortcutSelected("sessions", activity);
		assertTrue(bar.getChildAt(0).isSelected());
		assertFalse(bar.getChildAt(1).isSelected());

		// A tap on a shortcut opens its list, which marks its own shortcut.
		bar.getChildAt(1).performClick();
		idle();
		assertTrue(shown(activity) instanceof ListViewFragment);
		assertFalse(bar.getChildAt(0).isSelected());
		assertTrue(bar.getChildAt(1).isSelected());
		// The selected shortcut gets a background colour that differs from the bar's own, which is
		// how the mark becomes visible.
		assertNotEquals(((ColorDrawable) bar.getBackground()).getColor(), ((ColorDrawable) bar.getChildAt(1).getBackground()).getColor());
		// Back on the home screen, which no shortcut stands for, the mark is gone.
		activity.onBackPressed();
		idle();
		assertFalse(bar.getChildAt(1).isSelected());

		MainActivity.refreshShortcutsBarFavorites(activity);
		// The count stays at six after a favourites refresh, so refreshing does not add the
		// shortcuts a second time.
		assertEquals(6, bar.getChildCount());
	}

	@Test
	public void linksReachTheirScreensAndBackWalksTheStack() {
		AppFixture.openEvent("spring_fair");
		String sessionLink = "meglink://events/spring_fair/SESSION/s-1";
		MainActivity activity = openWithLink(sessionLink);
		FragmentManager manager = activity.getSupportFragmentManager();
		assertTrue(shown(activity) instanceof DetailViewWithSectionsFragment);
		// The link that came in through the intent becomes the name of back-stack entry 0.
		assertEquals(sessionLink, manager.getBackStackEntryAt(0).getName());

		FragmentLauncher.handleMeglink(activity, null, "meglink://general/licenses", 0, null);
		idle();
		assertTrue(shown(activity) instanceof LicenseFragment);
		FragmentLauncher.handleMeglink(activity, null, "meglink://companies/collection", 0, null);
		idle();
		assertTrue(shown(activity) instanceof ListViewFragment);
		// Three entries here are session, licenses and companies, in that order.
		assertEquals(3, manager.getBackStackEntryCount());

		activity.onBackPressed();
		idle();
		assertTrue(shown(activity) instanceof LicenseFragment);
		activity.onBackPressed();
		// With three entries: the first back shows licenses, the second shows the session and the
		// third pops that entry, which leaves the home screen as the root, so the activity stays
		// open.
		activity.onBackPressed();
		idle();
		assertTrue(shown(activity) instanceof HomeScreenFragment);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void anotherEventsLinkGoesThroughTheListAndEventsLinkClosesTheEvent() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		String otherLink = "meglink://events/autumn_fair/sessions/collection";
		FragmentLauncher.handleMeglink(activity, null, otherLink, 0, null);
		idle();
		// A link into a different event finishes the current activity rather than opening a
		// fragment.
		assertTrue(activity.isFinishing());
		Intent list = shadowOf(activity).getNextStartedActivity();
		// Other activities may have been started as well, so intents are skipped until the events
		// list is reached.
		while (list != null && !EventsListActivity.class.getName().equals(list.getComponent().getClassName())) {
			list = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT", list.getAction());
		// The link travels on to the events list in the extra, which lets the chosen event open at
		// that screen.
		assertEquals(otherLink, list.getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK"));

		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The bare events link finishes the activity even when it was built with no intent.
		FragmentLauncher.handleMeglink(second, null, "meglink://events", 0, null);
		assertTrue(second.isFinishing());
	}

	@Test
	public void aLinkThatNamesOnlyAnEventOpensItsHomeScreen() {
		MainActivity spring = AppFixture.openEvent("spring_fair");
		// The trailing slash leaves nothing after the event id, so no target screen is named.
		FragmentLauncher.handleMeglink(spring, null, "meglink://events/autumn_fair/", 0, null);
		idle();
		Intent list = shadowOf(spring).getNextStartedActivity();
		while (!EventsListActivity.class.getName().equals(list.getComponent().getClassName())) {
			list = shadowOf(spring).getNextStartedActivity();
		}
		EventsListActivity events = Robolectric.buildActivity(EventsListActivity.class, list).setup().get();
		// The events list's first started intent is the MainActivity for autumn_fair, which is
		// built from it here.
		MainActivity autumn = Robolectric.buildActivity(MainActivity.class, shadowOf(events).getNextStartedActivity()).setup().get();
		idle();
		assertEquals("autumn_fair", EventsManager.getInstance().getCurrentEvent().getIdentifier());
		assertTrue(shown(autumn) instanceof HomeScreenFragment);
		// No back-stack entry means the home screen is the root fragment and was not pushed.
		assertEquals(0, autumn.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** Opens the list and types the text into its action-bar search. */
	private static void search(MainActivity activity, String meglink, String text) {
		FragmentLauncher.handleMeglink(activity, null, meglink, 0, null);
		idle();
		// BaseFragment is in this package, so the test can reach searchMenuItem and searchView
		// directly once the cast is done.
		BaseFragment list = (BaseFragment) shown(activity);
		list.searchMenuItem.expandActionView();
		list.searchView.setQuery(text, false);
		idle();
	}

	@Test
	public void leavingAListClosesItsSearch() {
		// the sessions list's spinner tells its listener of changed selections only, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The finally block clears the property again, so the real-spinner setting does not carry
		// over into later tests run in the same JVM.
		try {
			MainActivity activity = AppFixture.openEvent("spring_fair");
			search(activity, "meglink://companies/collection", "blue");
			search(activity, "meglink://speakers/collection", "anna");
			FragmentLauncher.handleMeglink(activity, null, "meglink://sessions/collection", 0, null);
			idle();
			BaseFragment sessions = (BaseFragment) shown(activity);
			// Searches were typed into two earlier lists, and the sessions list must still open
			// with search collapsed and an empty query.
			assertFalse(sessions.searchMenuItem.isActionViewExpanded());
			assertEquals("", sessions.searchView.getQuery().toString());
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	@Test
	public void optionsMenuIsForwardedToTheShownScreenAndHomeButtonTogglesDrawer() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		FragmentLauncher.handleMeglink(activity, null, "meglink://companies/collection", 0, null);
		idle();
		Menu menu = new RoboMenu(activity);
		// The menu is built on a RoboMenu, and it holds both the shown list's search item and the
		// activity's home item.
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_search));
		assertNotNull(menu.findItem(R.id.action_home));

		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_home)));
		idle();
		assertTrue(shown(activity) instanceof HomeScreenFragment);
		// Entry 0 is the companies list, so the home screen reached from the menu is pushed as
		// entry 1 and is not a pop back to the root.
		assertEquals("meglink://home_screen/collection", activity.getSupportFragmentManager().getBackStackEntryAt(1).getName());

		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// android.R.id.home is the action-bar home button, and it toggles the start drawer.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settleDrawer(activity);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settleDrawer(activity);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
	}

	/** The drawer slides on draw passes, so frames are drawn until it has settled. */
	private static void settleDrawer(MainActivity activity) {
		// A 10 by 10 bitmap is enough because only the draw passes matter here, not the pixels
		// they produce.
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// Sixty rounds of 20 ms give 1.2 s of looper time, with a full draw of the decor view
		// after each round.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}
}
