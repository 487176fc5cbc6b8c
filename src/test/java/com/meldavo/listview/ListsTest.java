/*
 * Drives the list screens of the spring_fair event through meglink navigation and checks titles,
 * empty texts, section headers, banner rows, day and track filters, search, password-protected
 * documents, category drill-down and the screens that row and banner taps open. Each test starts
 * from a freshly opened MainActivity held in main, and the helpers reach screens by handing a link
 * to FragmentLauncher. settle idles the main looper and polls until no added fragment reports
 * running loaders, because list cursors load away from the main looper; every helper that reads
 * the container calls it first. rows flattens the MultiAdapter into strings, so a whole list,
 * headers and banners included, can be compared in one assertion.
 */
package com.meldavo.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.adapters.SearchAdapter;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.menu.MenuFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lists of spring_fair: opening, sections, filters, search, banners and row taps. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Activity opened in setUp for each test; the helpers read its fragment manager, title and
     * action bar.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // the spinner tells its listener of changed selections only, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The property is set before the activity is opened, so it is already in place for any
        // spinner the opening creates.
        main = AppFixture.openEvent("spring_fair");
    }

    @After
    public void tearDown() {
        // Cleared after each test so the system property does not carry over to other test classes
        // in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Idles the main looper until no shown fragment's loader is still loading (at most ~10 s). */
    private void settle() {
        // At most 1000 rounds of a 10 ms sleep, about ten seconds plus idling time; if loaders are
        // still running then, the method returns silently and the next assertion sees whatever
        // state is reached.
        for (int i = 0; i < 1000; i++) {
            // Idling first runs posted work such as delivering finished loads, which can start
            // further loaders, so loading is checked again after each idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (!loading()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the waiting early instead of propagating; the caller goes on
                // with whatever has loaded.
                return;
            }
        }
    }

    private boolean loading() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The null check and isAdded skip entries of the fragment list that are empty or no
            // longer attached before their loader managers are asked.
            if (fragment != null && fragment.isAdded() && fragment.getLoaderManager().hasRunningLoaders()) {
                return true;
            }
        }
        return false;
    }

    private Fragment shown() {
        // Waits for loads first, so the result is the screen after any pending transaction and
        // query.
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ListViewFragment open(String link) {
        FragmentLauncher.handleMeglink(main, null, link, 0, null);
        // The cast throws ClassCastException when the link opens a screen that is not a
        // ListViewFragment.
        return (ListViewFragment) shown();
    }

    private static String s(String key) {
        // Expected titles and texts are looked up by key, so they follow the app's current
        // language instead of fixed English.
        return LocalizationManager.getString(key);
    }

    private String title() {
        return main.getTitle().toString();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static ListView list(ListViewFragment fragment) {
        // getView() is null until the fragment has a view, so callers settle before reaching the
        // list.
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** Each row's title, after "#header" when the row shows a section header; banner rows by name. */
    private static List<String> rows(ListViewFragment fragment) {
        ListView list = list(fragment);
        MultiAdapter adapter = (MultiAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for each position, so the
            // result does not depend on the ListView's recycling or on what is on screen.
            View row = adapter.getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.list_section_header);
            if (header != null && header.getVisibility() == View.VISIBLE) {
                // Header texts get a leading # so they cannot be mistaken for row titles in the
                // compared lists.
                rows.add("#" + header.getText());
            }
            TextView title = (TextView) row.findViewById(R.id.title);
            // Rows without a title are banners: one holding adViewBottom is the bottom banner and
            // any other titleless row counts as the table banner, so the exhibitors list reads
            // table banner, headers and titles, then bottom banner.
            rows.add(title != null ? title.getText().toString() : row.findViewById(R.id.adViewBottom) != null ? "bottom banner" : "table banner");
        }
        return rows;
    }

    private View row(ListViewFragment fragment, String title) {
        ListView list = list(fragment);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.title);
            if (text != null && text.getText().toString().equals(title)) {
                // The position goes into the tag so tap can pass it to performItemClick without
                // searching again.
                row.setTag(i);
                return row;
            }
        }
        // Naming the title makes a missing row readable in the failure report.
        throw new AssertionError("no row " + title);
    }

    private Fragment tap(ListViewFragment fragment, String title) {
        View row = row(fragment, title);
        // performItemClick calls the list's OnItemClickListener with this row and its position;
        // the id is passed as 0.
        list(fragment).performItemClick(row, (Integer) row.getTag(), 0);
        return shown();
    }

    private void enterPassword(String password) {
        // Takes the latest AlertDialog, the password prompt raised by the documents link; its
        // custom view must be an EditText for the cast below to hold.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        // The positive button submits the password, and settle lets the resulting navigation and
        // loads finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void sessionsOpenOnTheFirstDayWithRecommendedSectionDayArrowsAndTrackFilter() {
        // The sessions collection link is expected to give the sessions subclass, which carries
        // the day spinner and arrows.
        ListViewFragment sessions = open("meglink://sessions/collection");
        assertTrue(sessions instanceof SessionsListViewFragment);
        assertEquals(s("menu_section_your_event_sessions"), title());
        assertEquals(s("empty_table_view_text_sessions"), text(sessions, R.id.emptyText));
        List<String> rows = rows(sessions);
        // The list starts with the table banner, then the Recommended header above its first
        // session, Opening Keynote.
        assertEquals(Arrays.asList("table banner", "#" + s("recommended"), "Opening Keynote"), rows.subList(0, 3));
        assertTrue(rows.contains("Robotics Workshop"));
        // Workshop Part 2 has parent s-2 and shows up only with a parent query, as in a later
        // test; Green Energy Panel belongs to the second day.
        assertFalse(rows.contains("Workshop Part 2"));
        assertFalse(rows.contains("Green Energy Panel"));
        assertEquals("bottom banner", rows.get(rows.size() - 1));

        // Two spinner entries, one per day; the left arrow is invisible on the first day, which
        // has no earlier day.
        assertEquals(2, ((Spinner) sessions.getView().findViewById(R.id.selected_day)).getAdapter().getCount());
        View left = sessions.getView().findViewById(R.id.left_arrow);
        assertEquals(View.INVISIBLE, left.getVisibility());
        // The right arrow moves to the next day; after settle the list holds that day's sessions
        // and the left arrow is visible again.
        sessions.getView().findViewById(R.id.right_arrow).performClick();
        settle();
        rows = rows(sessions);
        assertTrue(rows.containsAll(Arrays.asList("Green Energy Panel", "Closing Talk")));
        assertFalse(rows.contains("Opening Keynote"));
        assertEquals(View.VISIBLE, left.getVisibility());

        // "all tracks", Innovation, Sustainability; no Innovation session on the second day
        ActionBar actionBar = main.getSupportActionBar();
        // List navigation mode is how the track filter is shown in the action bar.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertEquals(3, actionBar.getNavigationItemCount());
        // Calling the listener directly selects position 1 with id 1 without going through a
        // spinner; on the second day this leaves only the two banners.
        sessions.onNavigationItemSelected(1, 1);
        settle();
        assertEquals(Arrays.asList("table banner", "bottom banner"), rows(sessions));
    }

    @Test
    public void exhibitorsTopSponsorsAndAFlexibleListOpenWithTitlesAndSections() {
        ListViewFragment exhibitors = open("meglink://companies/collection");
        assertEquals(s("menu_section_your_event_exhibitors"), title());
        assertEquals(s("empty_table_view_text_companies"), text(exhibitors, R.id.emptyText));
        // Recommended companies come first, then every company again under its initial letter, so
        // Acme Robotics and Cedar Foods each appear twice.
        assertEquals(Arrays.asList("table banner", "#" + s("recommended"), "Acme Robotics", "Cedar Foods", "#A", "Acme Robotics",
                "#B", "Bluewave Energy", "#C", "Cedar Foods", "bottom banner"), rows(exhibitors));
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, main.getSupportActionBar().getNavigationMode());

        // Each open pushes a new list; the earlier fragments stay on the back stack and are not
        // used again.
        ListViewFragment sponsors = open("meglink://top_sponsors/collection");
        assertEquals(s("menu_section_your_event_top_sponsors"), title());
        assertTrue(rows(sponsors).containsAll(Arrays.asList("Acme Robotics", "Cedar Foods")));
        assertFalse(rows(sponsors).contains("Bluewave Energy"));

        ListViewFragment flexible = open("meglink://lists/li-1");
        // A flexible list takes its title from the list's own name, not from a localized key.
        assertEquals("Featured Exhibitors", title());
        assertTrue(rows(flexible).containsAll(Arrays.asList("Acme Robotics", "Cedar Foods")));
        assertFalse(rows(flexible).contains("Bluewave Energy"));
    }

    @Test
    public void documentsOpenOnlyWithTheRightPasswordWhichIsRemembered() {
        // Kept so it can be shown that a wrong password leaves the current screen in place.
        Fragment before = shown();
        // The first documents link raises the password dialog instead of a list, so handleMeglink
        // is called directly; open would cast the unchanged screen.
        FragmentLauncher.handleMeglink(main, null, "meglink://documents/collection", 0, null);
        settle();
        enterPassword("wrong");
        // A wrong password gives a toast and no navigation.
        assertEquals(s("documents_password_wrong"), ShadowToast.getTextOfLatestToast());
        assertSame(before, shown());

        FragmentLauncher.handleMeglink(main, null, "meglink://documents/collection", 0, null);
        settle();
        enterPassword("spring");
        ListViewFragment documents = (ListViewFragment) shown();
        assertEquals(s("menu_section_your_event_documents"), title());
        assertEquals(s("empty_table_view_text_documents"), text(documents, R.id.emptyText));
        assertTrue(rows(documents).containsAll(Arrays.asList("Fair Guide", "Exhibitor Manual")));

        // Kept to show that reopening documents raises no new dialog, so the right password was
        // remembered.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListViewFragment again = open("meglink://documents/collection");
        // The link builds a new list fragment each time instead of reusing the one on the back
        // stack.
        assertNotSame(documents, again);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        tap(again, "Fair Guide");
        // Tapping a document is expected to show a ProgressDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void productsSpeakersAndABoothsLocationsOpen() {
        ListViewFragment products = open("meglink://products/collection");
        assertEquals(s("menu_section_your_event_products"), title());
        assertEquals(s("empty_table_view_text_products"), text(products, R.id.emptyText));
        // Products follow the exhibitors layout: recommended products, then every product under
        // the letter headers O, R and S.
        assertEquals(Arrays.asList("table banner", "#" + s("recommended"), "Robot Arm X1", "Solar Tile S", "#O", "Oat Bar",
                "#R", "Robot Arm X1", "#S", "Solar Tile S", "bottom banner"), rows(products));

        ListViewFragment speakers = open("meglink://speakers/collection");
        assertEquals(s("menu_section_your_event_speakers"), title());
        assertEquals(s("empty_table_view_text_speakers"), text(speakers, R.id.emptyText));
        assertTrue(rows(speakers).containsAll(Arrays.asList("Anna Berg", "Eva Fischer")));
        assertFalse(rows(speakers).contains("Carl Dietz"));

        // The locations list for booth b-1 is built directly with the factory and pushed under the
        // locations link name.
        FragmentLauncher.addFragmentToBackStack(main, ListViewFragmentFactory.list(main, DatabaseEntityAliases.LOCATION, "b-1", true,
                "meglink://locations/collection"), "meglink://locations/collection");
        ListViewFragment locations = (ListViewFragment) shown();
        assertEquals(s("multiple_locations"), title());
        assertEquals(Arrays.asList("table banner", "Hall 1 / A10", "Hall 2 / B05", "bottom banner"), rows(locations));
        // Compared by simple name, so the map fragment class is not referenced directly here.
        assertEquals("MapParentViewFragment", tap(locations, "Hall 2 / B05").getClass().getSimpleName());
    }

    @Test
    public void aCategoryTapShowsItsSubCategoriesAndProducts() {
        ListViewFragment categories = open("meglink://categories/collection");
        assertEquals(s("menu_section_your_event_categories"), title());
        assertEquals(s("empty_table_view_text_categories"), text(categories, R.id.emptyText));
        // Only top-level categories, each under its letter; Robots is absent because it is a
        // sub-category of Machinery.
        assertEquals(Arrays.asList("table banner", "#E", "Energy", "#F", "Food", "#M", "Machinery", "bottom banner"), rows(categories));

        // A tap opens another CategoriesListViewFragment titled with the category, listing its
        // sub-categories under a Categories header.
        CategoriesListViewFragment machinery = (CategoriesListViewFragment) tap(categories, "Machinery");
        assertEquals("Machinery", title());
        assertEquals(Arrays.asList("#" + s("menu_section_your_event_categories"), "Robots"), rows(machinery));
        CategoriesListViewFragment robots = (CategoriesListViewFragment) tap(machinery, "Robots");
        assertEquals("Robots", title());
        // A category without sub-categories lists its products under a Products header instead.
        assertEquals(Arrays.asList("#" + s("menu_section_your_event_products"), "Robot Arm X1"), rows(robots));
    }

    @Test
    public void aNewsTapOpensItsPageMarkedReadAndATrackTapListsItsSessions() {
        ListViewFragment news = open("meglink://news/collection");
        assertEquals(s("menu_section_notifications_eventnews"), title());
        assertEquals(s("empty_table_view_text_news"), text(news, R.id.emptyText));
        // News rows have neither banners nor section headers.
        assertEquals(Arrays.asList("Free shuttle", "Hall plan online", "Doors open at 9"), rows(news));
        assertEquals("WebviewFragment", tap(news, "Free shuttle").getClass().getSimpleName());
        // Reads the stored read flag of news item n-3, Free shuttle, through the content resolver
        // to see that opening it marked it read.
        Cursor read = main.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS),
                new String[]{"read"}, "uuid=?", new String[]{"n-3"}, null);
        assertTrue(read.moveToFirst());
        assertEquals(1, read.getInt(0));
        // The cursor comes straight from the resolver, so it is closed here.
        read.close();

        // The tracks list is assembled by hand, with the same adapter serving as query provider
        // and as the displayed adapter.
        ListViewFragment tracks = ListViewFragment.newInstance("meglink://tracks/collection");
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(main, DatabaseEntityAliases.TRACK);
        tracks.addListQueryProvider(adapter);
        tracks.addAdapter(adapter);
        FragmentLauncher.addFragmentToBackStack(main, tracks, "meglink://tracks/collection");
        // Waits for the tracks to load before one is tapped.
        shown();
        List<String> sessions = rows((ListViewFragment) tap(tracks, "Innovation"));
        assertTrue(sessions.containsAll(Arrays.asList("Opening Keynote", "Robotics Workshop")));
    }

    @Test
    public void theLocationFilterNamesEachHallOnceAndAQueryListsChildSessionsOnItsDay() {
        // Acme Robotics and Bluewave Energy both stand in Hall 1.
        Cursor halls = ((CursorLoader) open("meglink://companies/collection").onCreateLoader(1000, null)).loadInBackground();
        // The loader for id 1000, run synchronously on the test thread, must give two rows, each
        // hall named once although two companies share Hall 1.
        assertEquals(2, halls.getCount());
        halls.close();
        // The third argument is a selection that keeps only sessions whose parent is s-2.
        SessionsListViewFragment children = SessionsListViewFragment.newInstance(false, "meglink://sessions/collection", "parent='s-2'");
        FragmentLauncher.addFragmentToBackStack(main, children, "meglink://sessions/collection");
        shown();
        assertTrue(rows(children).contains("Workshop Part 2"));
    }

    /** The session row whose section header is bold, the section the list scrolled to. */
    private String scrolledTo(ListViewFragment fragment) {
        ListView list = list(fragment);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.list_section_header);
            // getTypeface can return null, which is checked before its style is read.
            if (header != null && header.getVisibility() == View.VISIBLE && header.getTypeface() != null && header.getTypeface().getStyle() == Typeface.BOLD) {
                return ((TextView) row.findViewById(R.id.title)).getText().toString();
            }
        }
        // null when no header is bold, which assertEquals then reports as the found value.
        return null;
    }

    @Test
    public void whileTheEventRunsASearchScrollsToTheNextSessionItFinds() throws Exception {
        // The event runs now, and each session starts an hour after the one before.
        Object event = EventsManager.getInstance().getCurrentEvent();
        // Overwrites the current event's private start and end times by reflection; 0 to
        // Long.MAX_VALUE spans any current time, so the event counts as running.
        for (String field : new String[] { "startTime", "endTime" }) {
            Field time = event.getClass().getDeclaredField(field);
            time.setAccessible(true);
            time.setLong(event, field.equals("startTime") ? 0 : Long.MAX_VALUE);
        }
        for (int i = 1; i <= 4; i++) {
            ContentValues start = new ContentValues();
            // Sessions s-1 to s-4 start one to four hours from now, e.g. s-2 at now plus 7200000
            // ms, so all lie ahead and in that order.
            start.put("start_time_epoch", System.currentTimeMillis() + i * 3600000L);
            main.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.SESSION), start, "uuid=?", new String[]{"s-" + i});
        }
        ListViewFragment sessions = ListViewFragment.newInstance("meglink://sessions/collection");
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(main, DatabaseEntityAliases.SESSION);
        // Top-level sessions only, sectioned by start time, so each session has its own header
        // that can be shown in bold.
        adapter.getQueryProvider().query = "parent is null";
        adapter.setDisplaySection(true, "start_time_epoch");
        sessions.addListQueryProvider(adapter);
        sessions.addAdapter(adapter);
        sessions.setAdViewInListItemsEnabled(true);
        // With scroll-to-time on and no search, the bold header is expected on the first upcoming
        // session, Opening Keynote.
        sessions.setIsScrollToTimeEnabled(true);
        FragmentLauncher.addFragmentToBackStack(main, sessions, "meglink://sessions/collection");
        shown();
        assertEquals("Opening Keynote", scrolledTo(sessions));
        ((EditText) sessions.getView().findViewById(R.id.searchEditBox)).setText("workshop");
        settle();
        // After typing, the scroll target moves to the next session matching workshop.
        assertEquals("Robotics Workshop", scrolledTo(sessions));
    }

    @Test
    public void searchNarrowsTheListAndNoMatchShowsTheEmptySearchText() {
        ListViewFragment exhibitors = open("meglink://companies/collection");
        EditText search = (EditText) exhibitors.getView().findViewById(R.id.searchEditBox);
        search.setText("blue");
        settle();
        // Only Bluewave Energy matches blue, and the Recommended section disappears because none
        // of its companies match.
        assertEquals(Arrays.asList("table banner", "#B", "Bluewave Energy", "bottom banner"), rows(exhibitors));
        // The Recommended provider (0) has no match; its result arriving last leaves the match listed.
        for (int id : new int[] { 1, 0 }) {
            // Delivers loader 1's result and then loader 0's by hand, so the empty Recommended
            // result arrives last.
            Loader<Cursor> loader = exhibitors.getLoaderManager().getLoader(id);
            // loadInBackground runs the query synchronously on the test thread.
            exhibitors.onLoadFinished(loader, ((CursorLoader) loader).loadInBackground());
        }
        assertEquals(View.VISIBLE, list(exhibitors).getVisibility());
        assertEquals(View.GONE, exhibitors.getView().findViewById(R.id.emptyText).getVisibility());
        search.setText("zzz");
        settle();
        // With no match the list is hidden and the empty text changes from the screen's own text
        // to the search one.
        assertEquals(View.GONE, list(exhibitors).getVisibility());
        assertEquals(View.VISIBLE, exhibitors.getView().findViewById(R.id.emptyText).getVisibility());
        assertEquals(s("empty_search_text"), text(exhibitors, R.id.emptyText));
    }

    @Test
    public void bannersAndRowTapsOpenTheirDetailsAndTheMap() {
        ListViewFragment exhibitors = open("meglink://companies/collection");
        ListView list = list(exhibitors);
        // Row 0 is the table banner; clicking it must open the booth detail, recorded as the last
        // back-stack entry under its link.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("DetailViewWithSectionsFragment", shown().getClass().getSimpleName());
        assertEquals("meglink://BOOTH/b-1", main.getSupportFragmentManager().getBackStackEntryAt(
                main.getSupportFragmentManager().getBackStackEntryCount() - 1).getName());

        // Each case reopens the list because the previous tap replaced it.
        exhibitors = open("meglink://companies/collection");
        list = list(exhibitors);
        // The last row is the bottom banner, and the click goes to its adViewBottom view.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.adViewBottom).performClick();
        assertEquals("DetailViewWithSectionsFragment", shown().getClass().getSimpleName());

        exhibitors = open("meglink://companies/collection");
        assertEquals("DetailViewWithSectionsFragment", tap(exhibitors, "Bluewave Energy").getClass().getSimpleName());
        exhibitors = open("meglink://companies/collection");
        // row_bottom inside the Acme Robotics row opens the map instead of the detail screen.
        row(exhibitors, "Acme Robotics").findViewById(R.id.row_bottom).performClick();
        assertEquals("MapParentViewFragment", shown().getClass().getSimpleName());
    }

    @Test
    public void theBottomBannerOfAFavouritesTabOpensItsLink() {
        // favoritesOnly opens a screen that is not a ListViewFragment, so handleMeglink and shown
        // are used instead of open.
        FragmentLauncher.handleMeglink(main, null, "meglink://favoritesOnly", 0, null);
        Fragment favorites = shown();
        ListView list = null;
        // The list may not exist right after the screen appears, so the loop advances 100 ms and
        // settles up to 200 times, about 20 s of looper time.
        for (int i = 0; i < 200 && list == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
            list = (ListView) favorites.getView().findViewById(android.R.id.list);
        }
        // If the loop gave up, list is still null and this line throws NullPointerException.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.adViewBottom).performClick();
        assertEquals("DetailViewWithSectionsFragment", shown().getClass().getSimpleName());
    }

    @Test
    public void menuSearchFindsItemsInTheSixListsAndOpensThem() {
        // The menu sits in its own container, separate from the main fragment container.
        MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_container);
        ((EditText) menu.getView().findViewById(R.id.searchLeftBox)).setText("e");
        // Advances the looper 300 ms so delayed work posted by the typing runs before settle waits
        // for loaders; the single letter e is expected to match items in all six lists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle();
        ExpandableListView results = (ExpandableListView) menu.getView().findViewById(R.id.omniSearchList);
        SearchAdapter adapter = (SearchAdapter) results.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            groups.add(((TextView) adapter.getGroupView(g, false, null, results)).getText().toString());
        }
        assertEquals(Arrays.asList(s("menu_section_your_event_exhibitors"), s("menu_section_your_event_categories"),
                s("menu_section_your_event_products"), s("menu_section_your_event_sessions"),
                s("menu_section_your_event_documents"), s("menu_section_meg_persons")), groups);
        // The first group comes out expanded without a tap.
        assertTrue(results.isGroupExpanded(0));

        // Group 0, child 0 is the first exhibitor found; clicking it must open a booth detail
        // whose link is the first back-stack entry.
        menu.onChildClick(results, null, 0, 0, 0);
        assertEquals("DetailViewWithSectionsFragment", shown().getClass().getSimpleName());
        assertTrue(main.getSupportFragmentManager().getBackStackEntryAt(0).getName().startsWith("meglink://BOOTH/"));
        // Group 1 is categories, so its first child opens a category list.
        menu.onChildClick(results, null, 1, 0, 0);
        assertTrue(shown() instanceof CategoriesListViewFragment);
    }
}
