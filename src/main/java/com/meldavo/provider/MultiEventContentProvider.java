/*
 * Exposes the current event's SQLite database to content resolvers, using the URI's last path
 * segment as the table name. The database is held in one static field, which openDatabase
 * replaces, closeDatabase clears and getDatabase opens lazily on first use; all three are
 * synchronized on the class. Queries register the URI for change notification, and inserts and
 * updates notify it, so loaders watching that URI reload after writes.
 */
package com.meldavo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;

/**
 * Serves content://com.meldavo.provider/TABLE from the current event's database. The sort order
 * "raw" means the selection is a whole SQL statement.
 */
public class MultiEventContentProvider extends ContentProvider {

	private static SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Opens the database file of the current event, closing the one open before. */
	public static synchronized void openDatabase(Context context) {
		// Closing first means switching events does not leave the previous event's database open.
		closeDatabase(context);
		// The path comes from the current event's "android_data" configuration, so an event must
		// be current when this runs.
		String path = ((DataConfiguration) EventsManager.getInstance().getCurrentEvent()
				.getConfiguration("android_data")).getDatabasePath();
		database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public static synchronized void closeDatabase(Context context) {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	private static synchronized SQLiteDatabase getDatabase(Context context) {
		// The first access after a close reopens the database of whichever event is current then.
		if (database == null) {
			openDatabase(context);
		}
		return database;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		// In raw mode, projection and the URI's table are not used; the selection is the whole
		// statement and the args bind to it, as Utils.cursorLoaderForQuery passes it unchanged.
		if ("raw".equals(sortOrder)) {
			cursor = getDatabase(getContext()).rawQuery(selection, selectionArgs);
		} else {
			cursor = getDatabase(getContext()).query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = getDatabase(getContext()).insert(uri.getLastPathSegment(), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the returned URI
		// then ends in -1.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = getDatabase(getContext()).update(uri.getLastPathSegment(), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
