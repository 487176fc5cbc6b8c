/*
 * Robolectric tests for the navigation drawer menu: the order of its sections, the events-list
 * item, the More section built from MORE_TAB, icons and the unread-news badge, a non-expandable
 * section, removal of the beacons item and the footer with its links. The loaders fill the menu
 * asynchronously, so waitFor() alternates looper time with short real sleeps until a condition
 * holds, and menuAdapter() uses it to return only once the last group has children.
 * menuLocations() flattens every item's location group by group, and MainActivityTest uses it as
 * well. waitFor() never fails by itself, so every test asserts again after it waits.
 */
package com.meldavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.R;
import com.meldavo.eventsmanager.configurations.MenuConfiguration.MenuItem;
import com.meldavo.eventsmanager.configurations.MenuConfiguration.MenuSection;
import com.meldavo.fragments.ContactMEGFragment;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

	/** Idles the main looper until the loaders have delivered (at most ~20 s). */
	static void waitFor(BooleanSupplier condition) {
		// Each round gives the looper 300 ms of its clock and background threads 50 ms of real
		// time, for up to 400 rounds; an interrupt ends the wait early and does not fail it.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			try { Thread.sleep(50); } catch (InterruptedException e) { break; }
		}
	}

	static ExpandableListView menuList(FragmentActivity activity) {
		return (ExpandableListView) activity.findViewById(R.id.menuList);
	}

	static MenuAdapter menuAdapter(FragmentActivity activity) {
		MenuAdapter adapter = (MenuAdapter) menuList(activity).getExpandableListAdapter();
		// The menu counts as filled once at least one group exists and the last group has
		// children.
		waitFor(() -> adapter.getGroupCount() > 0 && adapter.getChildrenCount(adapter.getGroupCount() - 1) > 0);
		return adapter;
	}

	/** The locations of all drawer items, section by section. */
	public static List<String> menuLocations(FragmentActivity activity) {
		MenuAdapter adapter = menuAdapter(activity);
		List<String> locations = new ArrayList<String>();
		// Locations are appended group by group and then child by child, so a flat index still
		// maps to a single item.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				locations.add(((MenuItem) adapter.getChild(g, c)).getLocation());
			}
		}
		return locations;
	}

	private static Object shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void drawerShowsSectionsInOrderWithEventsListMoreItemsAndUnreadNews() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		MenuAdapter adapter = menuAdapter(activity);
		// The four groups are the events-list group, Your event, General and More, in that order.
		assertEquals(4, adapter.getGroupCount());
		// The events list is on, so the first section leads back to it.
		MenuItem allEvents = (MenuItem) adapter.getChild(0, 0);
		assertEquals("meglink://events", allEvents.getLocation());
		assertEquals("menu_section_your_event", ((MenuSection) adapter.getGroup(1)).getTitle());
		assertEquals("Home", ((MenuItem) adapter.getChild(1, 0)).getTitle());
		assertEquals("Sessions", ((MenuItem) adapter.getChild(1, 1)).getTitle());
		assertEquals("menu_section_general", ((MenuSection) adapter.getGroup(2)).getTitle());
		// The More section is filled from MORE_TAB, without its blacklisted rows.
		assertEquals("more", ((MenuSection) adapter.getGroup(3)).getTitle());
		// Seven children remain in More after the blacklisted MORE_TAB rows have been dropped.
		assertEquals(7, adapter.getChildrenCount(3));
		assertEquals("meglink://more_tab_items/m-1", ((MenuItem) adapter.getChild(3, 0)).getLocation());

		View allEventsRow = adapter.getChildView(0, 0, false, null, menuList(activity));
		assertEquals("All events", ((TextView) allEventsRow.findViewById(R.id.menu_child_title)).getText().toString());
		assertNotNull(((ImageView) adapter.getChildView(1, 1, false, null, menuList(activity)).findViewById(R.id.menu_child_icon)).getDrawable());
		// This takes the flat index and subtracts one, which assumes group 0 holds only the All
		// events item; for example, a flat index of 4 becomes child 3 of group 1.
		int news = menuLocations(activity).indexOf("meglink://news/collection") - 1;
		waitFor(() -> adapter.getChildView(1, news, false, null, menuList(activity)).findViewById(R.id.menu_child_badge)
				.getVisibility() == View.VISIBLE);
		View newsRow = adapter.getChildView(1, news, false, null, menuList(activity));
		assertEquals("News", ((TextView) newsRow.findViewById(R.id.menu_child_title)).getText().toString());
		// The badge shows the unread news count, two in the fixture, and it becomes visible only
		// after the count has loaded.
		assertEquals("2", ((TextView) newsRow.findViewById(R.id.menu_child_badge)).getText().toString());
	}

	@Test
	public void aSectionThatIsNotExpandableStaysOpenWhenItsHeaderIsTapped() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		menuAdapter(activity);
		ExpandableListView list = menuList(activity);
		// "Your event" (group 1) is configured "expandable": false.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
		assertTrue(list.isGroupExpanded(1));
	}

	@Test
	public void beaconsItemIsRemovedWhenBeaconsCannotRun() {
		// Robolectric's device has no Bluetooth LE, so beacons cannot run.
		MainActivity activity = AppFixture.openEvent("spring_fair");
		List<String> locations = menuLocations(activity);
		// Settings is checked as present to show that the General section did load, so the missing
		// beacons item is not simply an empty menu.
		assertTrue(locations.contains("meglink://general/settings"));
		assertFalse(locations.contains("meglink://general/ibeacons"));
	}

	@Test
	public void footerShowsVersionsAndOpensContactAndLicences() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		menuAdapter(activity);
		// The ExpandableListView's flat adapter also counts the footer, and the footer is its last
		// row.
		ListAdapter rows = menuList(activity).getAdapter();
		View footer = rows.getView(rows.getCount() - 1, null, menuList(activity));
		assertEquals("1.0", ((TextView) footer.findViewById(R.id.lastKnownVersion)).getText().toString());
		assertEquals("1.0", ((TextView) footer.findViewById(R.id.versionName)).getText().toString());
		TextView copyright = (TextView) footer.findViewById(R.id.meg_text);
		assertEquals("(C) " + Calendar.getInstance().get(Calendar.YEAR) + " Copyright by Meldavo Event Guides", copyright.getText().toString());

		copyright.performClick();
		// Both footer links navigate asynchronously, so each one is waited for before it is
		// asserted.
		waitFor(() -> shown(activity) instanceof ContactMEGFragment);
		assertTrue(shown(activity) instanceof ContactMEGFragment);
		footer.findViewById(R.id.licenses).performClick();
		waitFor(() -> shown(activity) instanceof LicenseFragment);
		assertTrue(shown(activity) instanceof LicenseFragment);
	}
}
