/*
 * Robolectric tests for the event map: map image binaries written when an event opens, the map
 * fragment's image, annotations and favourites, focus reached from a booth row, a session-location
 * row, a navigation link and a session's room on its detail, and switching maps through the action
 * bar. shownMap() idles the main looper before it reads the fragment container, so a navigation
 * that was just requested has taken effect. assertFocused() compares the map view's focused
 * rectangles with the expected ones in order, and passing none means nothing is focused. Several
 * tests rely on the fixture's annotation rectangles, such as booth A10 at (20, 20, 80, 60) in Hall
 * 1.
 */
package com.meldavo.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewItemClickListenerImpl;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.SaveMapBinariesToInternalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapParentViewFragmentTest {

	private static MapParentViewFragment shownMap(MainActivity main) {
		// The idle runs any pending fragment transaction first, otherwise the container could
		// still hold the previous screen.
		shadowOf(Looper.getMainLooper()).idle();
		return (MapParentViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static void assertFocused(MapParentViewFragment map, RectF... rects) {
		// The varargs are wrapped as a list, so order matters, and a call with no rectangles
		// expects an empty focused list.
		assertEquals(Arrays.asList(rects), map.mapView.focused);
	}

	@Test
	public void openingTheEventWritesMapBinariesAndTheMapShowsThemWithAnnotations() throws Exception {
		MainActivity main = AppFixture.openEvent("spring_fair");
		// This is where the map binary is expected to land in the event's external assets
		// directory.
		File hall1 = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(),
				"http//127.0.0.18089/maps/hall1.png.png");
		// The reference bytes come from the image binary column of the first LOCATION row.
		byte[] binary = DatabaseUtils.getFirstRowValues(main, DatabaseEntityAliases.LOCATION, null, null, EntityColumns._ID)
				.getAsByteArray(EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY);
		// The task writes in the background: wait until the whole file is there.
		for (int i = 0; i < 3000 && hall1.length() < binary.length; i++) {
			// The wait lasts up to 3000 rounds of 10 ms, about 30 s, and it stops as soon as the
			// file is at least as long as the binary.
			Thread.sleep(10);
		}
		assertArrayEquals(binary, Files.readAllBytes(hall1.toPath()));
		// A file left empty, as by an interrupted write, is written again.
		Files.write(hall1.toPath(), new byte[0]);
		// The file is compared right after this direct call, so the rewrite is expected to have
		// finished by the time the call returns.
		SaveMapBinariesToInternalStorage.downloadMapImageBinaries(main, null);
		assertArrayEquals(binary, Files.readAllBytes(hall1.toPath()));

		FragmentLauncher.handleMeglink(main, "", "meglink://map/collection", 0, null);
		MapParentViewFragment map = shownMap(main);
		assertNotNull(map.mapView.getDrawable());
		assertEquals("Hall 1", main.getTitle().toString());
		// Hall 1 carries three annotations, and no link asked for focus, so the focused list is
		// checked as empty below.
		assertEquals(3, map.mapView.annotations.size());
		assertFocused(map);
		// Acme (b-1, a favourite from the start) has booth A10 here; map favourites are on for the event.
		assertEquals(Arrays.asList(new RectF(20, 20, 80, 60)), map.mapView.favorites);
	}

	@Test
	public void boothRowSessionLocationAndNavigationFocusTheirAnnotations() {
		MainActivity main = AppFixture.openEvent("spring_fair");
		FragmentLauncher.handleMeglink(main, "", "meglink://companies/collection", 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Every row view is built from the adapter, and rows without a title view are skipped by
		// the null check; the first Acme Robotics row is clicked and the loop stops there.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.title);
			if (title != null && "Acme Robotics".contentEquals(title.getText())) {
				row.findViewById(R.id.row_bottom).performClick();
				break;
			}
		}
		// Acme's first booth location is A10 (annotation a-1) in Hall 1.
		assertFocused(shownMap(main), new RectF(20, 20, 80, 60));

		// A tapped SESSION_LOCATION row (sl-1: annotation a-4 in Hall 1).
		CustomSimpleCursorAdapter sessionLocations = new CustomSimpleCursorAdapter(main, R.layout.list_row,
				main.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.SESSION_LOCATION), null,
						EntityColumns.UUID + " = ?", new String[] { "sl-1" }, null), new String[0], new int[0]);
		// The query provider's entity tells the click listener that the row is a SESSION_LOCATION
		// and not a company or a session.
		sessionLocations.setQueryProvider(new ListViewFragment.ListQueryProvider());
		sessionLocations.getQueryProvider().entity = DatabaseEntityAliases.SESSION_LOCATION;
		ListView rows = new ListView(main);
		rows.setAdapter(sessionLocations);
		// Position 0 is the only row, sl-1, and no view or id is needed because the listener reads
		// from the adapter.
		new ListViewItemClickListenerImpl().onItemClick(main, rows, null, 0, null);
		assertFocused(shownMap(main), new RectF(200, 120, 280, 180));

		FragmentLauncher.handleMeglink(main, "", "meglink://navigation?origin=a-1&destination=a-2", 0, null);
		// The navigation link focuses the origin annotation first and then the destination, which
		// matches the order of the parameters.
		assertFocused(shownMap(main), new RectF(20, 20, 80, 60), new RectF(120, 20, 180, 60));
	}

	@Test
	public void theMapItemSwitchesBetweenTheEventsMapsInTheActionBar() {
		MainActivity main = AppFixture.openEvent("spring_fair");
		FragmentLauncher.handleMeglink(main, "", "meglink://locations/collection", 0, null);
		shownMap(main);
		ActionBar actionBar = main.getSupportActionBar();
		// The locations link shows the map with list navigation in the action bar, one item for
		// each map, two in this event.
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
		assertEquals(2, actionBar.getNavigationItemCount());
		actionBar.setSelectedNavigationItem(1);
		MapParentViewFragment map = shownMap(main);
		assertEquals("Hall 2", main.getTitle().toString());
		// Selecting item 1 swaps the shown map to Hall 2 with its two annotations in the order
		// given.
		assertEquals(Arrays.asList(new RectF(20, 120, 100, 170), new RectF(150, 20, 270, 80)), map.mapView.annotations);
	}

	@Test
	public void aSessionsRoomOnItsDetailOpensFocusedOnItsMap() {
		MainActivity main = AppFixture.openEvent("spring_fair");
		FragmentLauncher.handleMeglink(main, "", "meglink://SESSION/s-3", 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> rooms = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT collects views whose text contains "Stage" regardless of case, and
		// the first match is the room row that is tapped.
		main.findViewById(R.id.detailSections).findViewsWithText(rooms, "Stage", View.FIND_VIEWS_WITH_TEXT);
		rooms.get(0).performClick();
		// sl-2: annotation a-5 in Hall 2.
		assertFocused(shownMap(main), new RectF(150, 20, 270, 80));
		assertEquals("Hall 2", main.getTitle().toString());

		// A session without rooms (s-2) shows its hall, which opens the hall's detail.
		FragmentLauncher.handleMeglink(main, "", "meglink://SESSION/s-2", 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> halls = new ArrayList<View>();
		main.findViewById(R.id.detailSections).findViewsWithText(halls, "Hall 1", View.FIND_VIEWS_WITH_TEXT);
		halls.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DetailViewWithSectionsFragment hall = (DetailViewWithSectionsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Tapping the hall opens a detail fragment whose "meglink" argument names the LOCATION
		// l-1.
		assertEquals("meglink://LOCATION/l-1", hall.getArguments().getString("meglink"));
	}
}
