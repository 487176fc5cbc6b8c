/*
 * Tests DatabaseUtils against the spring_fair sample database after AppFixture.openEvent has made
 * it the current event, reading rows back through the content resolver. The tests cover content
 * URIs and first-row reads, the selection strings built for documents, speakers and flexible
 * lists, and the favourites-filter check. They also cover copying user news rows between SQLite
 * files, and the readability check that depends on the VERSION table.
 */
package com.meldavo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.AppFixture;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.packagemanager.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** DatabaseUtils on the spring_fair sample database, served through the content provider. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {

	private Context context;

	@Before
	public void setUp() {
		// The returned MainActivity is used only as a Context, so every test starts from a newly
		// launched app with spring_fair current.
		context = AppFixture.openEvent("spring_fair");
	}

	private List<String> uuids(DatabaseEntityAliases alias, String selection) {
		List<String> uuids = new ArrayList<String>();
		// Ordering by UUID makes the list order stable, so it can be compared with List.of. The
		// cursor is closed before the list is returned.
		Cursor c = context.getContentResolver().query(DatabaseUtils.getContentUri(alias), null, selection, null, EntityColumns.UUID);
		while (c.moveToNext()) {
			uuids.add(c.getString(c.getColumnIndex(EntityColumns.UUID)));
		}
		c.close();
		return uuids;
	}

	@Test
	public void contentUriAndFirstRowValues() {
		// The TOP_SPONSOR alias resolves to the BOOTH table's URI, so several aliases can share
		// one table.
		assertEquals("content://com.meldavo.provider/BOOTH", DatabaseUtils.getContentUri(DatabaseEntityAliases.TOP_SPONSOR).toString());
		ContentValues event = DatabaseUtils.getFirstRowValues(context, DatabaseEntityAliases.EVENT, null, null, null);
		assertEquals("Spring Fair 2027", event.getAsString(EntityColumns.NAME));
		assertEquals("1807693200000", event.getAsString(EntityColumns.START_TIME_EPOCH));
		// When the selection matches no row, getFirstRowValues returns null rather than empty
		// values.
		assertNull(DatabaseUtils.getFirstRowValues(context, DatabaseEntityAliases.BOOTH, null, EntityColumns.UUID + "='none'", null));
	}

	@Test
	public void documentsQueryKeepsDocumentsNoEntityReferences() {
		// Each quoted UUID is followed by a comma, here the one document that booths refer to.
		assertEquals("'d-1',", DatabaseUtils.getDocumentsOfEntity(context, DatabaseEntityAliases.BOOTH));
		String query = DatabaseUtils.documentsQuery(context);
		// The not-in list may repeat a UUID without changing the result. Only the documents no
		// entity refers to, d-2 and d-3, pass.
		assertEquals("uuid not in ('d-1','d-1')", query);
		assertEquals(List.of("d-2", "d-3"), uuids(DatabaseEntityAliases.DOCUMENT, query));
	}

	@Test
	public void speakersQueryExcludesModerators() {
		String query = DatabaseUtils.getSpeakersQuery(context);
		// Persons who are moderators are excluded by UUID, which leaves p-1 and p-3.
		assertEquals("uuid not in ('p-2')", query);
		assertEquals(List.of("p-1", "p-3"), uuids(DatabaseEntityAliases.PERSON, query));
	}

	@Test
	public void menuItemTitleAndFlexibleListsQuery() {
		assertEquals("Featured Exhibitors", DatabaseUtils.getMenuItemTitleFromDatabase(context, "li-1", DatabaseEntityAliases.LISTS));
		// An unknown list UUID yields an empty title, not null.
		assertEquals("", DatabaseUtils.getMenuItemTitleFromDatabase(context, "none", DatabaseEntityAliases.LISTS));
		String query = DatabaseUtils.getFlexibleListsQuery("SESSION", "s-1 s-3 s-5");
		// The space-separated UUIDs become a quoted in-list, and the parent clause is added after
		// it. Only s-1 and s-3 of the three UUIDs pass both conditions.
		assertEquals("SESSION.uuid in ('s-1','s-3','s-5') and parent is null ", query);
		assertEquals(List.of("s-1", "s-3"), uuids(DatabaseEntityAliases.SESSION, query));
	}

	@Test
	public void favoritesFilterIsOffWhenEveryRowIsStarred() {
		// While some booth rows are unstarred in the brands column, the filter is reported as
		// enabled.
		assertTrue(DatabaseUtils.isFavoritesFilterForEntityEnabled(context, DatabaseEntityAliases.BOOTH, "brands"));
		ContentValues star = new ContentValues();
		star.put("brands", "*");
		// The update with no selection changes all three booth rows. With every row starred, the
		// filter is reported as off.
		assertEquals(3, context.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.BOOTH), star, null, null));
		assertFalse(DatabaseUtils.isFavoritesFilterForEntityEnabled(context, DatabaseEntityAliases.BOOTH, "brands"));
	}

	/**
	 * Builds a standalone SQLite file with one EVENT_NEWS row. The caller chooses its uuid and
	 * read flag, so the file can be the source or the target of a copy.
	 */
	private File newsDatabase(String name, String uuid, int read) {
		File file = new File(context.getFilesDir(), name);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE EVENT_NEWS (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, description TEXT, link TEXT, pub_date TEXT, read INTEGER DEFAULT 0)");
		db.execSQL("INSERT INTO EVENT_NEWS (uuid, title, read) VALUES (?, 'old', ?)", new Object[] {uuid, read});
		db.close();
		return file;
	}

	@Test
	public void copyUserValuesReplacesNewsRowsByUuid() {
		File to = newsDatabase("to.sqlite", "n-1", 0);
		String current = ((DataConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_data")).getDatabasePath();
		// The target row n-1 starts unread (read 0). After the copy the file holds three rows and
		// n-1 has read 1, so source rows replace target rows with the same uuid.
		DatabaseUtils.copyUserValues(new File(current), to);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(to.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select uuid, read from EVENT_NEWS order by uuid", null);
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("n-1", c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();
		db.close();
	}

	@Test
	public void userValuesAreCopiedOnceFromThePreviousDatabase() {
		// No previous path is stored yet, and the current database keeps its three news rows.
		DatabaseUtils.copyUserValuesFromPreviousToCurrentDatabase(context);
		assertEquals(3, uuids(DatabaseEntityAliases.EVENT_NEWS, null).size());
		File previous = newsDatabase("previous.sqlite", "n-9", 1);
		// commit writes the preference synchronously, so the next call sees the previous file's
		// path.
		EventsManager.getEventSharedPreferences(context).edit().putString(DatabaseUtils.DATABASE_NAME_PREVIOUS_FILE_PATH, previous.getPath()).commit();
		DatabaseUtils.copyUserValuesFromPreviousToCurrentDatabase(context);
		assertEquals(List.of("n-1", "n-2", "n-3", "n-9"), uuids(DatabaseEntityAliases.EVENT_NEWS, null));
		// A third call leaves the count at 4, so the row from the previous file is not added
		// again.
		DatabaseUtils.copyUserValuesFromPreviousToCurrentDatabase(context);
		assertEquals(4, uuids(DatabaseEntityAliases.EVENT_NEWS, null).size());
	}

	@Test
	public void copyingUserDataIntoAnUpdateWithoutTheNewsTableFails() {
		// Creates an English update database with no tables in the subpackage update directory.
		// Its missing EVENT_NEWS table makes the copy report false.
		File updates = new File(PackageManager.getInstance().getSubpackageUpdateDirectory("spring_fair", "android_data"), "android_data");
		updates.mkdirs();
		SQLiteDatabase.openOrCreateDatabase(new File(updates, "database_en.sqlite"), null).close();
		assertFalse(DatabaseUtils.copyUserDataOnAllAvailableLanguageUpdateDatabases(context));
	}

	@Test
	public void databaseIsReadableWhileItHasAVersion() {
		assertTrue(DatabaseUtils.isDatabaseReadable(context));
		String path = ((DataConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_data")).getDatabasePath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		// Deleting every VERSION row makes isDatabaseReadable return false, so readability depends
		// on that table holding a row.
		db.delete("VERSION", null, null);
		db.close();
		assertFalse(DatabaseUtils.isDatabaseReadable(context));
	}
}
