/*
 * Keeps the current event's favorites and notes in memory as two tables keyed by entity alias,
 * each mapping item uuids to a favorite timestamp or a note text, and saves each alias's table as
 * one JSON object file under the event's user-data directory.
 * loadAllFavoritesAndNotesOfCurrentEvent fills both tables from those files. copyFavoritesAndNotes
 * then merges in rows the database flags as preselected and notes kept in shared preferences. The
 * add, remove and delete methods change only memory and set a modified flag.
 * storeFavoritesAndNotesToDisk hands the writing to one background task per kind, which clears
 * that flag and rewrites the file of each alias in its list; queries, counts and lookups read only
 * the in-memory tables.
 */
package com.meldavo.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.ngn.services.ISO8601;
import com.meldavo.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static com.meldavo.database.DatabaseEntityHelper.resolveToDatabaseEntity;

/**
 * Reached mostly through getInstance, although the public constructor also allows separate
 * instances, each with its own tables and flags.
 */
public class FavoritesAndNotesManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FavoritesAndNotesManager instance;

    /**
     * Holds the last favorites write task. storeFavoritesToDisk replaces it only after it has
     * reached FINISHED, so at most one favorites write is started at a time.
     */
    private StoreFavoritesToDiskTask storeFavoritesToDiskTask;
    private StoreNotesToDiskTask storeNotesToDiskTask;

    private Context context;

    /**
     * Suffix added to the alias string to name each alias's file inside the event directory, for
     * example the SESSION alias gives SESSION_favorites.json.
     */
    private String FAVORITES_FILE_NAME = "_favorites.json";
    private String NOTES_FILE_NAME = "_notes.json";

    /**
     * Aliases accepted by entityCanBeAddedToFavorites and cleared by deleteFavorites. Only
     * favoriteEntities decides what is loaded, copied from the database and written to disk.
     */
    String[] canBeFavoritedEntities = {
            DatabaseEntityAliases.BOOTH.name(),
            DatabaseEntityAliases.SESSION.name(),
            DatabaseEntityAliases.DOCUMENT.name(),
            DatabaseEntityAliases.PRODUCT.name(),
            DatabaseEntityAliases.PERSON.name(),
            DatabaseEntityAliases.PEOPLE.name(),
            DatabaseEntityAliases.MODERATOR.name(),
            DatabaseEntityAliases.RELATED_MODERATORS.name(),
            DatabaseEntityAliases.TOP_SPONSOR.name()};

    /**
     * The five aliases that have their own favorites JSON file. Loading, storing and
     * copyCurrentEventPreselectedFavoritesFromDB iterate this list.
     */
    private String[] favoriteEntities = {
            DatabaseEntityAliases.BOOTH.name(),
            DatabaseEntityAliases.SESSION.name(),
            DatabaseEntityAliases.DOCUMENT.name(),
            DatabaseEntityAliases.PRODUCT.name(),
            DatabaseEntityAliases.PERSON.name()};

    /**
     * Alias to a table of uuid and timestamp, keyed by the alias that resolveToDatabaseEntity
     * returns. Hashtable rejects null keys and values, so putting a null uuid or timestamp throws
     * NullPointerException.
     */
    private Hashtable<DatabaseEntityAliases, Hashtable<String, String>> favorites = new Hashtable<>();
    /**
     * Set by each favorites change and cleared when the background write starts. While it is
     * false, storeFavoritesToDisk starts nothing.
     */
    private boolean favoritesModified = false;

    /**
     * Wider than noteEntities. entityCanHaveNotes uses this list, while loading, writing,
     * counting and deleteNotes use noteEntities.
     */
    String[] canHaveNotesEntities = {
            DatabaseEntityAliases.BOOTH.name(),
            DatabaseEntityAliases.SESSION.name(),
            DatabaseEntityAliases.DOCUMENT.name(),
            DatabaseEntityAliases.PRODUCT.name(),
            DatabaseEntityAliases.PERSON.name(),
            DatabaseEntityAliases.PEOPLE.name(),
            DatabaseEntityAliases.MODERATOR.name(),
            DatabaseEntityAliases.RELATED_MODERATORS.name(),
            DatabaseEntityAliases.TOP_SPONSOR.name()};

    /**
     * The five aliases that have their own notes JSON file. Loading, storing, counting, migration
     * and deleteNotes iterate this list.
     */
    private String[] noteEntities = {
            DatabaseEntityAliases.BOOTH.name(),
            DatabaseEntityAliases.SESSION.name(),
            DatabaseEntityAliases.DOCUMENT.name(),
            DatabaseEntityAliases.PRODUCT.name(),
            DatabaseEntityAliases.PERSON.name()};


    /**
     * Alias to a table of uuid and note text, keyed the same way as favorites.
     */
    private Hashtable<DatabaseEntityAliases, Hashtable<String, String>> notes = new Hashtable<>();
    /**
     * Set by note changes, by migration and by deleteNotes; cleared when the notes write task
     * starts.
     */
    private boolean notesModified = false;


    public FavoritesAndNotesManager(Context context){
        this.context = context;
    }

    /**
     * Creates the shared instance on first use. The context from the first call is kept and later
     * arguments are ignored.
     */
    public static FavoritesAndNotesManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesAndNotesManager(context);
        }
        return instance;
    }

    private boolean isFavoritesModified() {
        return favoritesModified;
    }

    private boolean isNotesModified() {
        return notesModified;
    }

    public boolean isDeleteFavoritesEnabled() {
        return CurrentEventConfigurationProvider.isDeleteFavoritesEnabled();
    }

    public boolean isFavoritesFilterEnabled() {
        return CurrentEventConfigurationProvider.isFavoritesFilterEnabled();
    }

    public boolean isMapFavoritesEnabled() {
        return CurrentEventConfigurationProvider.isMapFavoritesEnabled();
    }

    /**
     * Returns the configured tab order, not favoriteEntities; getFavoriteUuids and
     * getFavoritesCount walk the same array.
     */
    public String[] getFavoriteEntitiesArray() {
        return CurrentEventConfigurationProvider.getFavoritesListTabsOrderArray();
    }

    /**
     * Replaces each alias table in both maps with the content of its file, and a missing or
     * unreadable file gives an empty table. Call this before copyFavoritesAndNotes, because the
     * notes migration merges only into tables that already exist.
     */
    public void loadAllFavoritesAndNotesOfCurrentEvent() {
        loadCurrentEventFavoritesFromDisk();
        loadNotesForCurrentEvent();
    }

    /**
     * Both steps end with storeFavoritesAndNotesToDisk. If the favorites task from the first step
     * has not finished when the second step stores, the second call starts no new favorites task.
     */
    public void copyFavoritesAndNotes() {
        copyCurrentEventPreselectedFavoritesFromDB();
        migrateNotesFromSharedPreferences();
    }

    /**
     * Merges rows flagged MY_PLAN = 1 in each favoriteEntities table into memory. Each alias's new
     * table starts as a copy of the current one, so existing favorites keep their timestamps; rows
     * not yet favorited are added with their database timestamp. Example: memory {a: t1} and
     * database rows a (t9) and b (null) give {a: t1, b: ""}. The merged table replaces the old one
     * and the result is stored.
     */
    public void copyCurrentEventPreselectedFavoritesFromDB() {
        String query = EntityColumns.MY_PLAN + "= 1";

        List<String> entities = Arrays.asList(favoriteEntities);
        for (String aliasString : entities) {
            Hashtable<String, String> favoritesList = new Hashtable<String, String>();

            DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(aliasString);

            Hashtable<String, String> favoritedHash = favorites.get(alias);

            if (favoritedHash != null) {
                ArrayList<String> favoritedUuids = new ArrayList<String>(favoritedHash.keySet());
                for (String favoritedUuid : favoritedUuids) {
                    favoritesList.put(favoritedUuid, favoritedHash.get(favoritedUuid));
                }
            }

            // Columns are read by position: index 1 is the uuid and index 2 the timestamp.
            Cursor cursor = context.getContentResolver().query(DatabaseUtils.getContentUri(alias),
                    new String[]{EntityColumns._ID, EntityColumns.UUID, EntityColumns.TIMESTAMP},
                    query, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String uuid = cursor.getString(1);
                    String timestamp = cursor.getString(2);

                    // A null or empty timestamp becomes "", since a Hashtable cannot hold a null
                    // value.
                    if (TextUtils.isEmpty(timestamp))
                        timestamp = "";

                    if (!itemIsInFavorites(alias, uuid))
                        favoritesList.put(uuid, timestamp);
                }
                cursor.close();
            }

            // Stored even when empty, so after this call every favoriteEntities alias has a table.
            favorites.put(alias, favoritesList);
        }
        favoritesModified = true;
        storeFavoritesAndNotesToDisk();
    }

    public void storeFavoritesAndNotesToDisk() {
        storeFavoritesToDisk();
        storeNotesToDisk();
    }

    /**
     * The alias is passed through resolveToDatabaseEntity, and a null result leaves everything
     * unchanged. Adding a uuid that is already present refreshes its timestamp to now. Only memory
     * changes until storeFavoritesAndNotesToDisk runs.
     */
    public void addItemToFavorites(DatabaseEntityAliases alias, String uuid) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        if (aliases != null && favorites != null) {
            Hashtable<String, String> favoritedUuids = favorites.get(aliases);
            if (favoritedUuids == null) {
                favoritedUuids = new Hashtable<String, String>();
                favorites.put(aliases, favoritedUuids);
            }
            favoritedUuids.put(uuid, ISO8601.now()); //Adds or replaces value
            favoritesModified = true;
        }
    }

    /**
     * Keyed the same way as addItemToFavorites. The note replaces any earlier text for the uuid,
     * and a null note would make Hashtable.put throw.
     */
    public void addNoteForItem(DatabaseEntityAliases alias, String uuid, String note) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        if (aliases != null && notes != null) {
            Hashtable<String, String> uuidsWithNotes = notes.get(aliases);
            if (uuidsWithNotes == null) {
                uuidsWithNotes = new Hashtable<String, String>();
                notes.put(aliases, uuidsWithNotes);
            }
            uuidsWithNotes.put(uuid, note); //Adds or replaces value
            notesModified = true;
        }
    }

    /**
     * Drops the alias table once its last uuid is gone, so counts and lookups return their empty
     * results. The flag is set even when the uuid was absent, so the next store rewrites the
     * files. The writer substitutes an empty table for a removed one, so the file becomes {}.
     */
    public void removeItemFromFavorites(DatabaseEntityAliases alias, String uuid) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        if (aliases != null && favorites != null) {
            Hashtable<String, String> favoritedUuids = favorites.get(aliases);
            if (favoritedUuids != null) {
                favoritedUuids.remove(uuid);
                if (favoritedUuids.size() == 0) {
                    favorites.remove(aliases);
                }
            }
            favoritesModified = true;
        }
    }

    /**
     * Same behavior as removeItemFromFavorites, applied to notes, including dropping a table once
     * it is empty.
     */
    public void removeNoteForItem(DatabaseEntityAliases alias, String uuid) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        if (aliases != null && notes != null) {
            Hashtable<String, String> uuidsWithNotes = notes.get(aliases);
            if (uuidsWithNotes != null) {
                uuidsWithNotes.remove(uuid);
                if (uuidsWithNotes.size() == 0) {
                    notes.remove(aliases);
                }
            }
            notesModified = true;
        }
    }

    /**
     * Leaves an empty table for each alias instead of removing it. The next store then writes "{}"
     * to each favorites file. Nothing is written until storeFavoritesAndNotesToDisk is called.
     */
    public void deleteFavorites() {
        //delete favorites only for favoritable entities
        List<String> list = new ArrayList<String>(Arrays.asList(canBeFavoritedEntities));
        // Iterates canBeFavoritedEntities, which is wider than the list used for writing, so only
        // the tables of favoriteEntities aliases reach a file.
        for (String entity : list) {
            DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(entity);
            if (alias != null && favorites != null) {
                favorites.put(alias, new Hashtable<String, String>());
            }
        }
        favoritesModified = true;
    }

    /**
     * Removes the tables instead of emptying them. The writer substitutes an empty table, so each
     * noteEntities file becomes {} at the next store; until then only memory changes.
     */
    public void deleteNotes() {
        //delete notes only for note taking entities
        List<String> entities = Arrays.asList(noteEntities);
        for (String entity : entities) {
            DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(entity);
            if (alias != null && notes != null) {
                notes.remove(alias);
            }
        }
        notesModified = true;
    }

    /**
     * Counts only aliases listed in the configured tab order, so favorites under other aliases are
     * not included.
     */
    public int getFavoritesCount() {
        //return all stored favorites from all tabs
        return getFavoriteUuids().size();
    }

    /**
     * Counts uuids across noteEntities, so a uuid with notes under two aliases counts twice.
     */
    public int getNotesCount() {
        return getNotesUUIDs().size();
    }

    /**
     * Returns 0 when the alias does not resolve or has no table.
     */
    public int getFavoritesCountForEntity(DatabaseEntityAliases alias) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        if (aliases != null && favorites != null) {
            Hashtable<String, String> favoritedUuids = favorites.get(aliases);
            if (favoritedUuids != null) {
                return favoritedUuids.size();
            }
        }
        return 0;
    }

    /**
     * Joins the uuids of the SESSION favorites table with commas, whatever alias is passed; the
     * alias only has to resolve, otherwise the result is "". Example: keys a and b give "a,b" in
     * key-set order, and an empty or missing table gives "". The uuids are neither quoted nor
     * escaped.
     */
    public String getFavoriteUuidsStringForEntity(DatabaseEntityAliases alias) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        StringBuilder sb = new StringBuilder();

        if (aliases != null && favorites != null) {
            Hashtable<String, String> favoritesSessions = favorites.get(DatabaseEntityAliases.SESSION);

            if (favoritesSessions != null) {

                List<String> favoritesSessionUuids = new ArrayList<>(favoritesSessions.keySet());
                for (String sessionUuid : favoritesSessionUuids) {
                    sb.append(sessionUuid).append(",");
                }

                //remove the last comma
                if (sb.length() > 0)
                    sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    /**
     * Concatenates the uuids of each alias in the configured tab order. Within one alias the order
     * follows the Hashtable key set and is not sorted. An alias without a table adds nothing, and
     * an alias listed twice adds its uuids twice.
     */
    public ArrayList<String> getFavoriteUuids() {

        String[] aliases = CurrentEventConfigurationProvider.getFavoritesListTabsOrderArray();

        ArrayList<String> allLists = new ArrayList<String>();
        for(String entity : aliases){
            Hashtable<String, String> list = favorites.get(resolveToDatabaseEntity(entity));
            if (list != null) {
                List<String> entityUuids = new ArrayList<>(list.keySet());
                allLists.addAll(entityUuids);
            }
        }

        return allLists;
    }

    /**
     * Collects uuids one alias at a time through getUuidsWithNotesForEntity, which gives an empty
     * list for an alias without a table.
     */
    public ArrayList<String> getNotesUUIDs() {

        List<String> entities = Arrays.asList(noteEntities);
        ArrayList<String> allUuids = new ArrayList<String>();

        for (String entity : entities) {
            ArrayList<String> listOfUuids = getUuidsWithNotesForEntity(resolveToDatabaseEntity(entity));
            for(String uuid : listOfUuids) {
                allUuids.add(uuid);
            }
        }
        return allUuids;
    }

    /**
     * Builds an SQL fragment that selects the favorited rows of one alias. Each non-empty uuid is
     * quoted with sqlEscapeString, which wraps it in single quotes and doubles any quote inside
     * it. Example: SESSION with favorites a and b gives SESSION.uuid in ('a','b'), in key-set
     * order; with no favorites it gives SESSION.uuid in ().
     */
    public String getFavoriteUuidsQueryForEntity(DatabaseEntityAliases alias) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());

        StringBuilder queryBuilder = new StringBuilder();

        // When the alias does not resolve, the column name is left unqualified.
        if (aliases == null) {
            queryBuilder.append(" uuid in (");
        } else {
            queryBuilder.append(aliases + ".uuid in (");
        }

        if (favorites != null) {
            Hashtable<String, String> favoritesHash = favorites.get(aliases);
            if (favoritesHash != null) {
                List<String> list = new ArrayList<String>(favoritesHash.keySet());

                for (String uuid : list) {
                    if (!TextUtils.isEmpty(uuid)) {
                        queryBuilder.append(android.database.DatabaseUtils.sqlEscapeString(uuid)).append(",");
                    }
                }

                //Remove last comma from query if any and close parenthesis
                if (queryBuilder.toString().substring(queryBuilder.length() - 1, queryBuilder.length()).equals(",")) {
                    // Reading the last character is always possible because the builder already
                    // holds the opening text ending in "("; only a comma after the last uuid is
                    // removed.
                    queryBuilder.deleteCharAt(queryBuilder.length() - 1);
                }
            }

        }
        queryBuilder.append(")");

        return queryBuilder.toString();
    }

    /**
     * Builds the same kind of fragment as getFavoriteUuidsQueryForEntity, from the uuids that have
     * notes. Example: a single note on p1 under PERSON gives PERSON.uuid in ('p1').
     */
    public String getAllNoteUuidsQueryForEntity(DatabaseEntityAliases alias) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());

        ArrayList<String> uuidsWithNotes = getUuidsWithNotesForEntity(aliases);

        StringBuilder notes = new StringBuilder();

        if (aliases == null) {
            notes.append(" uuid in (");
        } else {
            notes.append(aliases + ".uuid in (");
        }

        for (String key : uuidsWithNotes) {
            if (!TextUtils.isEmpty(key)) {
                notes.append(android.database.DatabaseUtils.sqlEscapeString(key)).append(",");
            }
        }

        //Remove last comma from query if any and close parenthesis
        if (notes.toString().substring(notes.length() - 1, notes.length()).equals(",")) {
            notes.deleteCharAt(notes.length() - 1);
        }
        notes.append(")");

        return notes.toString();
    }

    /**
     * Returns false when the alias does not resolve or has no table.
     */
    public boolean itemIsInFavorites(DatabaseEntityAliases alias, String uuid) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        if (aliases != null && favorites != null) {
            Hashtable<String, String> favoritedUuids = favorites.get(aliases);
            if (favoritedUuids != null) {
                return favoritedUuids.containsKey(uuid);
            }
        }
        return false;
    }

    public boolean objectHasNote(DatabaseEntityAliases alias, String uuid) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        if (aliases != null && notes != null) {
            Hashtable<String, String> uuidsWithNotes = notes.get(aliases);
            if (uuidsWithNotes != null) {
                return uuidsWithNotes.containsKey(uuid);
            }
        }
        return false;
    }

    /**
     * Compares the alias name with the list as given, without resolving it first.
     */
    public boolean entityCanBeAddedToFavorites(DatabaseEntityAliases alias) {
        List<String> list = new ArrayList<String>(Arrays.asList(canBeFavoritedEntities));
        return list.contains(alias.name());
    }

    /**
     * Also compares the name as given, without calling resolveToDatabaseEntity.
     */
    public boolean entityCanHaveNotes(DatabaseEntityAliases alias) {
        List<String> list = new ArrayList<String>(Arrays.asList(canHaveNotesEntities));
        return list.contains(alias.name());
    }

    /**
     * Returns "" when the alias does not resolve or has no table, but null when the table exists
     * without this uuid, since Hashtable.get returns null for a missing key.
     */
    public String getNoteForItem(DatabaseEntityAliases alias, String uuid) {
        DatabaseEntityAliases aliases = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        if (aliases != null && notes != null) {
            Hashtable<String, String> uuidsWithNotes = notes.get(aliases);
            if (uuidsWithNotes != null) {
                return uuidsWithNotes.get(uuid);
            }
        }
        return "";
    }

    /**
     * Uses the alias as given, without resolving it, and changes only an existing table. It does
     * not set favoritesModified, so the new timestamp reaches disk only when another change
     * triggers a write.
     */
    public void updateFavoriteTimestampForEntity(DatabaseEntityAliases alias, String uuid, String timestamp) {
        Hashtable<String, String> favoritedHash = favorites.get(alias);
        if (favoritedHash != null) {
            favoritedHash.put(uuid, timestamp);
        }
    }

    /**
     * Returns null when the alias has no table or the uuid is not a favorite.
     */
    public String getFavoriteTimestampForEntity(DatabaseEntityAliases alias, String uuid) {
        String timestamp = null;
        Hashtable<String, String> favoritedHash = favorites.get(alias);
        if (favoritedHash != null) {
            timestamp = favoritedHash.get(uuid);
        }
        return timestamp;
    }

    /**
     * Each alias table is replaced as a whole, so in-memory favorites that are not in the file are
     * dropped.
     */
    private void loadCurrentEventFavoritesFromDisk() {
        List<String> entities = Arrays.asList(favoriteEntities);
        for (String aliasString : entities) {
            loadCurrentEventFavoritesFromDiskForEntity(resolveToDatabaseEntity(aliasString));
        }
    }

    /**
     * A missing file yields an empty JSONObject, so the alias gets an empty table. Each value is
     * cast to String; a key whose lookup throws JSONException is logged and skipped.
     */
    private void loadCurrentEventFavoritesFromDiskForEntity(DatabaseEntityAliases alias) {
        Hashtable<String, String> favoritesHash = new Hashtable<String, String>();
        JSONObject jsonObject = getFavoriteJsonObjectForEntity(alias);

        if (jsonObject != null) {
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                try {
                    String uuid = iter.next();
                    String timestamp = (String) jsonObject.get(uuid);
                    favoritesHash.put(uuid, timestamp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        favorites.put(alias, favoritesHash);
    }

    /**
     * Each preference key is treated as an item uuid and is given to every noteEntities alias
     * whose database table has a row with that uuid. A note already in memory wins over the
     * preference copy. Notes merge only into alias tables that already exist in notes, so loading
     * must come first; otherwise those notes are not carried over, yet all preferences are still
     * cleared.
     */
    private void migrateNotesFromSharedPreferences() {
        /**
         * Moves the notes kept in shared preferences into the per-entity notes JSON files
         * of the current event.
         */

        //Get all stored shared preferences
        SharedPreferences notesData = EventsManager.getEventNotesSharedPreferences(context);
        // Takes the keys once; getNotesForEntityFromSharedPreferences reads each value again.
        List<String> uuidsOfNotesInSharedPreferences = new ArrayList<String>(notesData.getAll().keySet());

        List<String> entities = Arrays.asList(noteEntities);
        for (String aliasString : entities) {
            DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(aliasString);

            //load notes that are saved inside shared preferences
            Hashtable<String, String> uuidAndNotesInPreferences = getNotesForEntityFromSharedPreferences(alias, uuidsOfNotesInSharedPreferences);

            //load notes that have been loaded from disk
            Hashtable<String, String> uuidAndNotesInDisk = notes.get(alias);

            if (uuidAndNotesInDisk != null) {
                for (Iterator<String> iterator = uuidAndNotesInPreferences.keySet().iterator(); iterator.hasNext(); ) {
                    String uuid = iterator.next();

                    if (!uuidAndNotesInDisk.containsKey(uuid)) {
                        String note = uuidAndNotesInPreferences.get(uuid);
                        uuidAndNotesInDisk.put(uuid, note);
                    }
                }
                // Puts back the same table object that was just changed.
                notes.put(alias, uuidAndNotesInDisk);
            }
        }

        //Clear shared preferences after migrating them
        EventsManager.getEventNotesSharedPreferences(context).edit().clear().commit();

        // The preferences were cleared with commit, which writes synchronously, so until the notes
        // task finishes the migrated notes exist only in memory.
        notesModified = true;
        storeFavoritesAndNotesToDisk();
    }

    /**
     * Keeps only uuids that match a row in this alias's table, counting a non-null first-row
     * result as a match, and pairs each with its note from preferences ("" when the key has no
     * string). Runs one database query per key for each alias, so 10 keys and 5 aliases make 50
     * queries.
     */
    private Hashtable<String, String> getNotesForEntityFromSharedPreferences(DatabaseEntityAliases alias, List<String> notesUuids) {
        Hashtable<String, String> uuidAndNotesInPreferences = new Hashtable<String, String>();
        for (String noteUuid : notesUuids) {
            String[] projection = new String[]{
                    EntityColumns._ID,
                    EntityColumns.UUID
            };
            ContentValues contentValues = DatabaseUtils.getFirstRowValues(context,
                    alias, projection,
                    EntityColumns.UUID + "=" + android.database.DatabaseUtils.sqlEscapeString(noteUuid), null);

            if (contentValues != null) {
                String note = EventsManager.getEventNotesSharedPreferences(context).getString(noteUuid, "");
                uuidAndNotesInPreferences.put(noteUuid, note);
            }
        }
        return uuidAndNotesInPreferences;
    }

    /**
     * Writes only when something changed. If the previous task has not reached FINISHED, this call
     * starts nothing. The running task reads each alias table as it is when it reaches that alias;
     * a change made after it started stays marked, so the next call writes it.
     */
    private void storeFavoritesToDisk() {

        if (isFavoritesModified()) {
            /**
             * If no current asyncTask has been set, create a new one and execute it
             */

            if (storeFavoritesToDiskTask != null) {

                /**
                 * If the current asyncTask has been FINISHED,
                 * create a new AsyncTask and execute it
                 */

                if (storeFavoritesToDiskTask.getStatus() == AsyncTask.Status.FINISHED) {
                    storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
                    storeFavoritesToDiskTask.execute();
                }

            } else {
                storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
                storeFavoritesToDiskTask.execute();
            }

        }
    }

    /**
     * Background half of storeFavoritesToDisk; onPostExecute adds nothing to the base AsyncTask
     * behavior.
     */
    public class StoreFavoritesToDiskTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared on the background thread before the first file is opened.
            favoritesModified = false;
            writeAllEntitiesFavoritesToFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * An alias whose directory or file cannot be created is skipped, and the loop goes on with
         * the rest.
         */
        private void writeAllEntitiesFavoritesToFile() {
            List<String> entities = Arrays.asList(favoriteEntities);
            for (String alias : entities) {
                boolean favoritesFileForEntityExists = createFavoritesOrNotesJsonFileForCurrentEventForEntity(alias, FAVORITES_FILE_NAME);
                //If the file exists or was created, then write the favorites JSON to it, else continue with the next alias
                if (favoritesFileForEntityExists) {
                    writeFavoritesToFile(resolveToDatabaseEntity(alias));
                }
            }
        }

        /**
         * Overwrites the whole file with the alias table as one JSON object, for example
         * {"a":"t1"}. A missing table is written as {} through getOrDefault. The file lookup
         * succeeds here because the caller has just made sure the file exists; an IOException is
         * logged.
         */
        private void writeFavoritesToFile(DatabaseEntityAliases alias) {
            String favoritesFilePath = getCurrentEventFavoritesFileForEntity(alias).getAbsolutePath();
            Hashtable<String, String> favoritedHash = favorites.getOrDefault(alias, new Hashtable<String, String>());
            if (favoritedHash != null) {
                JSONObject jsonObject = getJsonObjectFromHashTable(favoritedHash);
                try (FileWriter file = new FileWriter(favoritesFilePath)) {
                    file.write(jsonObject.toString());
                    System.out.println("Successfully Copied Favorite JSON Object to " + alias + " File...");
                    file.flush();
                    file.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Same start rule as storeFavoritesToDisk, applied to the notes task and notesModified.
     */
    private void storeNotesToDisk() {

        if (isNotesModified()) {
            /**
             * If no current asyncTask has been set, create a new one and execute it
             */

            if (storeNotesToDiskTask != null) {

                /**
                 * If the current asyncTask has been FINISHED,
                 * create a new AsyncTask and execute it
                 */

                if (storeNotesToDiskTask.getStatus() == AsyncTask.Status.FINISHED) {
                    storeNotesToDiskTask = new StoreNotesToDiskTask();
                    storeNotesToDiskTask.execute();
                }

            } else {
                storeNotesToDiskTask = new StoreNotesToDiskTask();
                storeNotesToDiskTask.execute();
            }

        }
    }

    /**
     * Background notes write. notesModified is cleared at the start, so note changes made during
     * the write mark it again.
     */
    public class StoreNotesToDiskTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            notesModified = false;
            writeAllEntitiesNotesToFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * Iterates noteEntities and skips any alias whose file cannot be created.
         */
        private void writeAllEntitiesNotesToFile() {
            List<String> entities = Arrays.asList(noteEntities);
            for (String alias : entities) {
                boolean notesFileForEntityExists = createFavoritesOrNotesJsonFileForCurrentEventForEntity(alias, NOTES_FILE_NAME);
                //If the file exists or was created, then write the notes JSON to it, else continue with the next alias
                if (notesFileForEntityExists) {
                    writeNotesToFile(resolveToDatabaseEntity(alias));
                }
            }
        }

        /**
         * Writes the alias's notes as one JSON object mapping uuid to note text, or {} when the
         * alias has no table.
         */
        private void writeNotesToFile(DatabaseEntityAliases alias) {
            String notesFilePath = getCurrentEventNotesFileForEntity(alias).getAbsolutePath();
            Hashtable<String, String> uuidsWithNotes = notes.getOrDefault(alias, new Hashtable<String, String>());

            if (uuidsWithNotes != null) {
                JSONObject jsonObject = getJsonObjectFromHashTable(uuidsWithNotes);
                try (FileWriter file = new FileWriter(notesFilePath)) {
                    file.write(jsonObject.toString());
                    System.out.println("Successfully Copied Note JSON Object to " + alias + " File...");
                    file.flush();
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns an empty JSONObject when the file does not exist or when reading throws any
     * exception. It is null only if Utils.getJSONObjectFromJSONFile itself returns null.
     */
    private JSONObject getFavoriteJsonObjectForEntity(DatabaseEntityAliases alias) {
        //The file to read favorites from
        JSONObject jsonObject = new JSONObject();
        try {
            File file = getCurrentEventFavoritesFileForEntity(alias);
            if (file != null) {
                jsonObject = Utils.getJSONObjectFromJSONFile(file);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Same fallback as getFavoriteJsonObjectForEntity, for the notes file.
     */
    private JSONObject getNoteJsonObjectForEntity(DatabaseEntityAliases alias) {
        //The file to read notes from
        JSONObject jsonObject = new JSONObject();
        try {
            File file = getCurrentEventNotesFileForEntity(alias);
            if (file != null) {
                jsonObject = Utils.getJSONObjectFromJSONFile(file);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Forms the directory by appending the event identifier directly to the storage path string,
     * and the file name from the alias plus the favorites suffix. Returns null when that file does
     * not exist, so callers treat a missing file as empty.
     */
    private File getCurrentEventFavoritesFileForEntity(DatabaseEntityAliases alias) {
        String userDataPath = (MultiEventsApplication.getInstance()).getExternalUserDataStoragePath();
        String eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
        File favoritesFile = new File(userDataPath + eventIdentifier, alias + FAVORITES_FILE_NAME);
        if (!favoritesFile.exists()) {
            favoritesFile = null;
        }
        return favoritesFile;
    }

    /**
     * Like getCurrentEventFavoritesFileForEntity, but it also returns null when there is no
     * current event.
     */
    private File getCurrentEventNotesFileForEntity(DatabaseEntityAliases alias) {
        String userDataPath = (MultiEventsApplication.getInstance()).getExternalUserDataStoragePath();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String eventIdentifier = currentEvent.getIdentifier();
            File file = new File(userDataPath + eventIdentifier, alias + NOTES_FILE_NAME);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Replaces the notes table of each noteEntities alias with the content of its file.
     */
    private void loadNotesForCurrentEvent() {
        List<String> entities = Arrays.asList(noteEntities);
        for (String aliasString : entities) {
            loadCurrentEventNotesFromDiskForEntity(resolveToDatabaseEntity(aliasString));
        }
    }

    /**
     * A missing file gives an empty table; a key whose value cannot be read is logged and skipped.
     */
    private void loadCurrentEventNotesFromDiskForEntity(DatabaseEntityAliases alias) {
        Hashtable<String, String> uuidsWithNotes = new Hashtable<String, String>();

        JSONObject jsonObject = getNoteJsonObjectForEntity(alias);

        if (jsonObject != null) {
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                try {
                    String uuid = iter.next();
                    String note = (String) jsonObject.get(uuid);
                    uuidsWithNotes.put(uuid, note);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        notes.put(alias, uuidsWithNotes);
    }

    /**
     * Returns a new list, empty when the alias has no table, so callers can iterate without null
     * checks.
     */
    private ArrayList<String> getUuidsWithNotesForEntity(DatabaseEntityAliases alias) {
        Hashtable<String, String> uuidsWithNotes = notes.get(alias);
        ArrayList<String> listOfUuids = new ArrayList<String>();
        if (uuidsWithNotes != null) {
            Set<String> uuids = uuidsWithNotes.keySet();
            listOfUuids = new ArrayList<String>(uuids);
        }
        return listOfUuids;
    }

    /**
     * Makes sure the directories storage path and event identifier exist, then the file named
     * alias plus fileName inside them; for example SESSION with _favorites.json gives
     * SESSION_favorites.json. Returns true when the file already existed or was created. Returns
     * false when a directory cannot be made, there is no current event, or file creation fails.
     */
    private boolean createFavoritesOrNotesJsonFileForCurrentEventForEntity(String alias, String fileName) {
        boolean createdFavoritesOrNotesFileSuccessfully = false;

        File rootPath = new File((MultiEventsApplication.getInstance()).getExternalUserDataStoragePath());

        boolean rootPathSuccess;
        if (!rootPath.exists()) {
            rootPathSuccess = rootPath.mkdirs();
        } else {
            rootPathSuccess = true;
        }

        if (rootPathSuccess) {
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();

            if (currentEvent != null) {
                String eventIdentifier = currentEvent.getIdentifier();
                File eventFile = new File(rootPath, eventIdentifier);

                boolean eventFileSuccess;
                if (!eventFile.exists()) {
                    eventFileSuccess = eventFile.mkdirs();
                } else {
                    eventFileSuccess = true;
                }
                if (eventFileSuccess) {
                    File favoritesOrNotesFile = new File(eventFile, alias + fileName);

                    if (!favoritesOrNotesFile.exists()) {
                        try {
                            createdFavoritesOrNotesFileSuccessfully = favoritesOrNotesFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        createdFavoritesOrNotesFileSuccessfully = true;
                    }
                }
            }
        }
        return createdFavoritesOrNotesFileSuccessfully;
    }

    /**
     * Copies each uuid and value pair into a new JSONObject. A put that throws JSONException is
     * logged and that pair is left out.
     */
    private JSONObject getJsonObjectFromHashTable(Hashtable<String, String> allUuids) {
        JSONObject jsonObject = new JSONObject();
        Enumeration<String> enumKey = allUuids.keys();
        while (enumKey.hasMoreElements()) {
            String uuids = enumKey.nextElement();
            String notesOrTimestamp = allUuids.get(uuids);
            try {
                jsonObject.put(uuids, notesOrTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
}//-- End FavoritesAndNotesManager class
