/*
 * Opens the spring_fair event and runs the queries that list fragments hand to the content
 * provider. It calls their CursorLoaders synchronously through loadInBackground. The tests cover
 * the favourites union, the track and location filter loaders of a list screen, and that the
 * provider reads from the database of whichever event was launched last.
 */
package com.meldavo.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.meldavo.AppFixture;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.listview.FavoritesListViewFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.FragmentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The provider runs the statements the lists build, from the current event's database. */
@RunWith(RobolectricTestRunner.class)
public class MultiEventContentProviderTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		activity = AppFixture.openEvent("spring_fair");
	}

	/**
	 * Joins the requested columns of each row with single spaces, one string per row, then closes
	 * the cursor.
	 */
	private static List<String> rows(Cursor c, String... columns) {
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (String column : columns) {
				row.append(row.length() > 0 ? " " : "").append(c.getString(c.getColumnIndex(column)));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	private static List<String> rows(Loader<Cursor> loader, String... columns) {
		// loadInBackground runs the loader's query on the calling thread, so no loader manager or
		// worker thread is needed.
		return rows(((CursorLoader) loader).loadInBackground(), columns);
	}

	private Fragment open(String meglink) {
		// The meglink replaces the fragment in fragment_container. Idling the looper commits that
		// transaction before the lookup.
		FragmentLauncher.handleMeglink(activity, "", meglink, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void favoritesUnionHasOneTabRowPerEntityWithPreselectedFavorites() {
		FavoritesListViewFragment favorites = (FavoritesListViewFragment) open("meglink://favoritesOnly");
		String[] tabs = FavoritesAndNotesManager.getInstance(activity).getFavoriteEntitiesArray();
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < tabs.length; i++) {
			// Each expected row pairs a favourite entity with its index in the configured array,
			// the value the union returns as entityOrder.
			expected.add(tabs[i] + " " + i);
		}
		assertEquals(expected, rows(favorites.onCreateLoader(0, null), "entity", "entityOrder"));
	}

	@Test
	public void trackAndLocationFilterStatements() {
		ListViewFragment list = (ListViewFragment) open("meglink://lists/li-1");
		// 999 and 1000 are ListViewFragment's track and location filter loader ids
		assertEquals(List.of("t-1 Innovation"), rows(list.onCreateLoader(999, null), "uuid", "title"));
		// Comparing TreeSets checks the location titles without depending on the order or number
		// of repeated rows.
		assertEquals(new TreeSet<String>(List.of("Hall 1", "Hall 2")), new TreeSet<String>(rows(list.onCreateLoader(1000, null), "location_title")));
	}

	private List<String> boothTitles() {
		return rows(activity.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.BOOTH),
				new String[] {"title"}, null, null, "title"), "title");
	}

	@Test
	public void switchingEventsSwitchesTheDatabase() {
		assertEquals(List.of("Acme Robotics", "Bluewave Energy", "Cedar Foods"), boothTitles());
		// Launching autumn_fair makes it the current event, and the same BOOTH URI then returns
		// that event's booths.
		FragmentUtils.launchEvent(EventsManager.getInstance().getEventWithIdentifier("autumn_fair"), activity, null);
		assertEquals(List.of("Autumn Crafts", "Pottery Works"), boothTitles());
	}
}
