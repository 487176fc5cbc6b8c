/*
 * Static helpers for the current event's SQLite data, most of them reaching tables through the
 * content provider on URIs built by getContentUri. Several methods turn UUID lists into SQL
 * selection strings. Each UUID is quoted with sqlEscapeString and the list is joined by commas,
 * then wrapped as "in (...)" or "not in (...)". The update helpers copy EVENT_NEWS rows from the
 * user's database file into newly delivered database files. They close the provider's database
 * connection before the files are swapped or rewritten. Package state is read and changed through
 * the current event's "android_data" configuration and the package manager.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.provider.MultiEventContentProvider;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class DatabaseUtils {

	public static final int DATABASE_VERSION = 1;
	
	/**
	 * Key in the event's shared preferences under which
	 * copyUserValuesFromPreviousToCurrentDatabase records the last database path it saw, so a
	 * later change of path can be detected.
	 */
	public static final String DATABASE_NAME_PREVIOUS_FILE_PATH = "DATABASE_NAME_PREVIOUS_FILE_PATH";
	
	/**
	 * The entity's table name is added as one more path segment to the application's base content
	 * URI, so every resolver query here reaches the content provider by table.
	 */
	public static Uri getContentUri(DatabaseEntityAliases entity) {
    	String tableName = DatabaseEntityHelper.getTableName(entity);
    	return Uri.withAppendedPath(MultiEventsApplication.getInstance().getContentURI(), tableName);
    }
	
	/**
	 * Copies every EVENT_NEWS row from fromDb into toDb. Any failure is thrown on to the caller as
	 * a RuntimeException.
	 */
	public static void copyUserValues(File fromDb, File toDb) {
		System.out.println("fromDb.getPath():"+fromDb.getPath());
		System.out.println("toDb.getPath():"+toDb.getPath());
        try {
            // Both files are opened directly by path, bypassing the content provider: the source
            // read-only, the target writable.
            SQLiteDatabase fromDatabase = SQLiteDatabase.openDatabase(fromDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            SQLiteDatabase toDatabase = SQLiteDatabase.openDatabase(toDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

            // A null projection and null selection return every column of every EVENT_NEWS row.
            Cursor cursor = fromDatabase.query(DatabaseEntityHelper.getTableName(DatabaseEntityAliases.EVENT_NEWS), null, null, null, null, null, null);

            if (cursor != null) {
                String[] columns = cursor.getColumnNames();

                // One ContentValues is reused for all rows; each row sets the same column keys
                // again, so no value is carried over from the row before.
                ContentValues cv = new ContentValues();
                while (cursor.moveToNext()) {
                    for (String column : columns) {
                        // Every column is read with getString, so values pass as text; unlike
                        // copyCursorToContentValues, no column is read as a blob.
                        cv.put(column, cursor.getString(cursor.getColumnIndex(column)));
                    }
                    // Dropping _ID lets the target assign its own row id, and CONFLICT_REPLACE
                    // makes a row that clashes on another unique constraint replace the existing
                    // one instead of failing the insert.
                    cv.remove(EntityColumns.EVENT_NEWS._ID);
                    toDatabase.insertWithOnConflict(
                            DatabaseEntityHelper.getTableName(DatabaseEntityAliases.EVENT_NEWS),
                            null,
                            cv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                cursor.close();
            }
            fromDatabase.close();
            toDatabase.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * Returns the first row, in sortOrder, as ContentValues, or null when the cursor is null, has
	 * no rows or the query throws (the stack trace is printed). Selection args are null, so any
	 * values must be written into selection itself.
	 */
	public static ContentValues getFirstRowValues(Context mContext, DatabaseEntityAliases entity, String[] projection, String selection, String sortOrder) {
		ContentValues fetchedValues = null;
		try {
			Cursor c = mContext.getContentResolver().query(DatabaseUtils.getContentUri(entity), projection, selection, null, sortOrder);
			if(c != null && c.moveToFirst()) {
				fetchedValues = new ContentValues();
				copyCursorToContentValues(c, fetchedValues);
				c.close();
			} else if(c != null) {
				c.close();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	    return fetchedValues;
	}
	
	/**
	 * Copies only the row the cursor is on, so the caller must position it first. A column whose
	 * name contains "binary", such as "photo_binary", goes in as a byte array; every other column
	 * goes in as a string.
	 */
	public static void copyCursorToContentValues(Cursor cursor, ContentValues cv) {
		int count = cursor.getColumnCount();
		String columnName = "";
		for (int i = 0; i < count; i++) {
			columnName = cursor.getColumnName(i);
			if (columnName.contains("binary")) {
				cv.put(columnName, cursor.getBlob(i));
			} else {
				cv.put(columnName, cursor.getString(i));
			}
		}
	}
	
	/**
	 * Gathers the UUIDs stored space-separated in the DOCUMENTS column of every row as quoted,
	 * comma-terminated SQL literals; for example "a b" gives "'a','b',". The trailing comma is
	 * kept so that the output of several entities can be joined, and documentsQuery removes it.
	 * Returns an empty string when nothing is found or the cursor is null.
	 */
	public static String getDocumentsOfEntity(Context context, DatabaseEntityAliases alias) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("");
		
		// Rows with a null or empty DOCUMENTS value are skipped by the query itself.
		String selection = EntityColumns.DOCUMENTS + " is not null" 
				           +" and " + EntityColumns.DOCUMENTS + " not LIKE ''";
		
		String[] projection = {EntityColumns._ID, //0
							   EntityColumns.DOCUMENTS //1
							   };
	
		
		Cursor c = context.getContentResolver().query(DatabaseUtils.getContentUri(alias), 
				projection, selection, null, null);
		if(c != null) {
			
			while(c.moveToNext()) 
			{	
				String documents = c.getString(c.getColumnIndex(EntityColumns.DOCUMENTS));
				if(!TextUtils.isEmpty(documents)){
					
					// Splitting on a single space leaves empty tokens where spaces repeat; the
					// check below drops them.
					String[] documentUuids = documents.split(" ");
					
					for(String documentUuid : documentUuids) {
						
						if(!TextUtils.isEmpty(documentUuid)) {
							sb.append(android.database.DatabaseUtils.sqlEscapeString(documentUuid)).append(",");
						}
					}
				}
			}
			
			c.close();
		}	
		return sb.toString();	
	}
	
/**
 * Joins the document lists of four entities into one comma list, removes the last comma and wraps
 * it; for example "'a','b'," becomes UUID + " not in ('a','b')". Returns null when no entity has
 * any document, so the caller applies no filter.
 */
public static String documentsQuery(Context context) {
		
		String selection = null;
		StringBuilder sb = new StringBuilder();
		sb.append(DatabaseUtils.getDocumentsOfEntity(context, DatabaseEntityAliases.BOOTH));
		sb.append(DatabaseUtils.getDocumentsOfEntity(context, DatabaseEntityAliases.SESSION));
		sb.append(DatabaseUtils.getDocumentsOfEntity(context, DatabaseEntityAliases.PERSON));
		sb.append(DatabaseUtils.getDocumentsOfEntity(context, DatabaseEntityAliases.PRODUCT));
		if(sb.length() > 0) 
		{
			sb.deleteCharAt(sb.length()-1);
			sb.insert(0, EntityColumns.UUID + " not in (").append(")");
			selection = sb.toString();
		}
			
		return selection;
	}
	
	
	/**
	 * Builds a clause that excludes every moderator. Returns null when there is none.
	 */
	public static String getSpeakersQuery(Context context) {
		
        String selection = null;
		StringBuilder sb = new StringBuilder();
		sb.append("");
		
		String[] projection = {EntityColumns._ID, //0
							   EntityColumns.UUID //1
							   };
		

		// Only persons whose ISMODERATOR value is 1 are collected.
		String personSelection = EntityColumns.ISMODERATOR+"=1";
		
		
		Cursor c = context.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.PERSON), 
				projection, personSelection, null, null);
		if(c != null) {
			
			while(c.moveToNext()) 
			{	
				String personUuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
				// String.valueOf turns a null UUID into the text "null", which is then quoted like
				// any other value.
				sb.append(android.database.DatabaseUtils.sqlEscapeString(String.valueOf(personUuid))).append(",");
			}
			
			c.close();
		}	

		// As in documentsQuery: drop the final comma and wrap the list in "not in (...)"; with no
		// moderators the selection stays null.
		if(sb.length() > 0)
		{
			sb.deleteCharAt(sb.length()-1);
			sb.insert(0, EntityColumns.UUID + " not in (").append(")");		
			selection = sb.toString();
		}
		return selection;	
	}
	
	
	/**
	 * Counts all rows, then the rows whose column equals '*', and returns true only when some rows
	 * are not starred. For example, 10 rows with 3 starred gives true, 10 with 10 gives false, and
	 * 0 with 0 gives false. It also returns false when either count query yields no cursor or no
	 * row.
	 */
	public static boolean isFavoritesFilterForEntityEnabled(Context context, DatabaseEntityAliases alias, String entityColumn) {

		String[] onlyCount = new String[] {"count(*)"};
		Cursor c = context.getContentResolver().query(DatabaseUtils.getContentUri(alias), onlyCount, null, null, null);
		if(c != null && c.moveToFirst()) {
			int totalCount = c.getInt(0);
			
			// entityColumn is placed into the SQL text unescaped, so it must be a real column
			// name.
			String selection = entityColumn + "='*'";
			Cursor starCursor = context.getContentResolver().query(DatabaseUtils.getContentUri(alias), onlyCount, selection, null, null);
			if(starCursor != null && starCursor.moveToFirst()) {
				int starRatedCount = starCursor.getInt(0);
				starCursor.close();
				c.close();
				
				return starRatedCount < totalCount;
			}
			c.close();
		}
		
		return false;
	}
	
	/**
	 * Returns the TITLE of the row whose UUID matches dataId, bound as a query argument, or an
	 * empty string when no row matches or the cursor is null.
	 */
	public static String getMenuItemTitleFromDatabase (Context context, String dataId, DatabaseEntityAliases entity) {

		String titleText = "";
		
		String where = EntityColumns.UUID + " =?";
		String[] whereArgs = new String[] {String.valueOf(dataId)};
		Uri uri = DatabaseUtils.getContentUri(entity);
		String columns[] = new String[] {EntityColumns._ID, EntityColumns.TITLE};
		
		Cursor c = context.getContentResolver().query(uri, columns, where, whereArgs, null);
		
		if(c != null) {
			
			if(c.moveToFirst()) {
				titleText = c.getString(c.getColumnIndex(EntityColumns.TITLE));
			}
			c.close();
		}
		
		return titleText;	
	}
	
	
	/**
	 * Builds a selection on the list table's UUID column, qualified with the table resolved from
	 * the lower-cased entity type. For type "session" and items "a b" it gives "<table>.uuid in
	 * ('a','b') and parent is null ", which keeps only sessions without a parent.
	 */
	public static String getFlexibleListsQuery(String listItemEntityType, String listItemEntityItems) {
				
		StringBuilder sb = new StringBuilder();
		
		Vector<String> flexibleListItems = Utils.getVectorFromSpaceSeparatedString(listItemEntityItems);
		
		for(String item : flexibleListItems)
		{
			sb.append(android.database.DatabaseUtils.sqlEscapeString(item)).append(",");
		}
		
		if(sb.length() > 0) {
			sb.deleteCharAt(sb.length()-1);		
		}

		String uuid = DatabaseEntityHelper.resolveToDatabaseEntity(listItemEntityType.toLowerCase())+"."+EntityColumns.LISTS.UUID;
		sb.insert(0, uuid + " in (").append(")");
		
		// The type is compared case-insensitively with the enum constant's name.
		if(listItemEntityType.equalsIgnoreCase(DatabaseEntityAliases.SESSION.name())) {
			sb.append(" and " + EntityColumns.PARENT + " is null ");
		}

		String query = sb.toString();
		System.out.println("query....:"+query);
		return query;
	}

	/**
	 * Copies the user's EVENT_NEWS rows from the current database into every update database whose
	 * file name starts with "database". It closes the provider connection before the copies start.
	 * Any exception is logged and gives false; copies finished before the failure remain.
	 */
	public static boolean copyUserDataOnAllAvailableLanguageUpdateDatabases(Context context) {
		boolean isSuccess = false;
		try {
			
			String eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
			File currentDatabaseDirectory = PackageManager.getInstance().getSubpackageDirectory(eventIdentifier, "android_data");
			File updatePackageDirectory = PackageManager.getInstance().getSubpackageUpdateDirectory(eventIdentifier, "android_data");
			
			String databaseUpdatesDir = "android_data";
			String databaseName = ((DataConfiguration) EventsManager.getInstance().getCurrentEvent()
					.getConfiguration("android_data")).getDatabaseName();

            //get the users db file path
			File currentDatabase  =new File(currentDatabaseDirectory.getPath()+File.separator
				                    +databaseName);
			//close provider db connection
			MultiEventContentProvider.closeDatabase(context);
			
			// The update databases sit in an "android_data" folder inside the "android_data"
			// update subpackage directory.
			String updateDatabaseDir = updatePackageDirectory.getPath()+File.separator+databaseUpdatesDir;
			ArrayList<String> updateDatabaseFiles = Utils.getListOfFilesInDirectory(updateDatabaseDir);
			for(String updateDatabaseInstance : updateDatabaseFiles){
			
			  if(updateDatabaseInstance.startsWith("database")){	
			    //set the update db path
			    File updateDatabase = new File(updateDatabaseDir+File.separator+updateDatabaseInstance);
			    // The copy goes from the user's current database into the update file, so the
			    // user's rows are carried into the new data.
			    copyUserValues(currentDatabase, updateDatabase);
			  }	
			}
			
			isSuccess = true;
		} catch (Exception e) {
			String message = "Copy user data on new database failed. (The app did not crash.)";
			LoggingUtils.logMessage(message, e);
			isSuccess = false;
		}
		return isSuccess;
	}

    /**
     * Copies only when a previous path is stored and differs from the current one; on the first
     * run nothing is stored, so the path is only recorded.
     */
    public static void copyUserValuesFromPreviousToCurrentDatabase(Context context){
        String currentDatabasePath = ((DataConfiguration) EventsManager.getInstance().getCurrentEvent()
                .getConfiguration("android_data")).getDatabasePath();
        SharedPreferences preferences = EventsManager.getEventSharedPreferences(context);
        String previousDatabasePath = preferences.getString(DATABASE_NAME_PREVIOUS_FILE_PATH, null);
        if(!TextUtils.isEmpty(previousDatabasePath) && !currentDatabasePath.equals(previousDatabasePath)) {
            File currentDatabase = new File(currentDatabasePath);
            File previousDatabase = new File(previousDatabasePath);
            DatabaseUtils.copyUserValues(previousDatabase, currentDatabase);
        }
        // The current path is recorded unless the copy threw, so the copy runs only once per change
        // of database path.
        EventsManager.getEventSharedPreferences(context).edit().putString(DATABASE_NAME_PREVIOUS_FILE_PATH, currentDatabasePath).commit();
    }
    

    /**
     * The steps run in order: delete the current and update package files, close the provider's
     * database, rename the temporary package to current, and reopen it. The database is closed
     * while its file is replaced. The configuration is updated last, after the restored data is in
     * place.
     */
    public static void restoreDataPackageAfterUnsuccessfulUpdate(Context context) {
    	
    	EventsManager.getInstance().getCurrentEvent().deleteCurrentAndUpdatePackageFiles("android_data");

        MultiEventContentProvider.closeDatabase(context);
        EventsManager.getInstance().getCurrentEvent().renameTmpToCurrentPackageFile("android_data");
        MultiEventContentProvider.openDatabase(context);
        
        EventConfiguration configuration = EventsManager.
                getInstance().getCurrentEvent().getConfiguration("android_data");
        configuration.update();
    }
    
    
    /**
     * A downloaded package counts as waiting whenever the update subpackage directory exists as a
     * directory; its contents are not checked.
     */
    public static boolean downloadedDataPackageIsWaitingToBeInstalled() {
    	
    	File updateFile =  PackageManager.getInstance().getSubpackageUpdateDirectory(
                EventsManager.getInstance().getCurrentEvent().getIdentifier(),
                "android_data");
    	if(updateFile != null && updateFile.exists() && updateFile.isDirectory()) {
    		return true;
    	}
    	return false;
    }

    /**
     * Resets the data package version and saves it through update; it does nothing when the event
     * has no "android_data" configuration.
     */
    public static void resetDataPackageVersion() {
        EventConfiguration configuration =
                EventsManager.getInstance().getCurrentEvent().
                        getConfiguration("android_data");
        if(configuration != null) {
            configuration.resetVersion();
            configuration.update();
        }
    }
    
    //the database counts as readable when a version can be read from it
 public static boolean isDatabaseReadable(Context context){  
	 // A null and an empty version both count as unreadable.
	 String version = Event.getVersion(context);
	 if(TextUtils.isEmpty(version)){
	   return false;
	 }
	 return true;
 }
}
