/*
 * Handles a tap on a row of a list that can be built from several adapters. It finds the adapter
 * that owns the tapped position, converts the position to that adapter's own index, reads the
 * row's UUID from the cursor and picks an action by the entity the adapter lists. Most branches
 * set a meglink string and a fragment, which the shared tail then pushes on the back stack. Other
 * branches act directly (download, map, meglink handler) and leave the fragment null, so nothing
 * is pushed. Any exception on the way is caught and only printed, so a failed tap leaves the
 * screen as it was.
 */
package com.meldavo.listview;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

/**
 * Holds no state, so one instance can serve every tap; SessionsListViewFragment installs a new one
 * in its onCreate.
 */
public class ListViewItemClickListenerImpl implements ListViewItemClickListener {

    /**
     * A null activity is taken from the adapter view's context, which must then be a
     * FragmentActivity or the cast fails before the try block. filterString is only read by the
     * PRODUCT_CATEGORY branch.
     */
    @Override
    public void onItemClick(FragmentActivity activity, AdapterView<?> adapterView, View listItemView, int position, String[] filterString) {
        if (activity == null) {
            activity = (FragmentActivity) adapterView.getContext();
        }

        // Both calls take the position as the whole list counts it. The decoded value is the index
        // inside the returned sub-adapter, and that is what getItem below expects.
        MEGAdapter adapter = (MEGAdapter) ((MEGAdapter) adapterView.getAdapter()).getAdapterWithItemIndex(position);
        // item index is updated after getting the adapter
        position = ((MEGAdapter) adapterView.getAdapter()).decodeAdapterIndex(position);

        // Only cursor-backed adapters are handled. A tap on any other section, such as a layout
        // added as a section, does nothing.
        if (adapter instanceof CustomSimpleCursorAdapter) {
            ListViewFragment.ListQueryProvider queryProvider = ((CustomSimpleCursorAdapter) adapter).getQueryProvider();

            try {
                // The item is cast to a Cursor and the UUID is read from its current row, so every
                // branch below works on the tapped row.
                Cursor c = (Cursor) adapter.getItem(position);

                DatabaseEntityHelper.DatabaseEntityAliases entity = queryProvider.entity;

                String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));

                String title = "";

                String meglink = null;
                BaseFragment detailFragment = null;

                // This runs before the switch, so the UUID is marked even for entities that do
                // nothing else, such as the default case and LOCATION.
                MainActivity.setShortcutSelected(uuid, activity);

                switch (entity) {
                    // Documents are logged and downloaded; no fragment is pushed.
                    case DOCUMENT:
                        LoggingUtils.logEventInGA(activity, "List view", "Show " + entity.name().toLowerCase(), "(" + entity + "):" + uuid);
                        LoggingUtils.logInAnalytics(activity.getApplicationContext(), "show_" + entity.name().toLowerCase() + "|meglink://" + entity + "/" + uuid);
                        FragmentUtils.downloadDocument(activity, uuid);
                        break;

                    case LOCATION:
                        // The catch at the end takes this exception, so a location row ends with a
                        // printed stack trace and no navigation.
                        throw new NullPointerException("No Detail View assinged to this view");

                    case BOOTH:
                    case SESSION:
                    case SOCIAL_MEDIA:
                    case MORE_TAB:
                    case PERSON:
                    case MAP:
                    case PRODUCT:
                    case MODERATOR:
                    case RELATED_MODERATORS:
                    case EVENT:
                    case PRODUCT_SPECIAL:
                        meglink = "meglink://" + entity.name() + "/" + uuid;
                        detailFragment = DetailViewWithSectionsFragment.getInstance(meglink);
                        break;

                    case SESSION_LOCATION:
                        // This branch makes two lookups: the row's annotation UUID from its own
                        // table, then that annotation's map location. If the annotation is found,
                        // the map is focused and no detail fragment is opened.
                        String sessionLocationQuery = EntityColumns.UUID + " = '" + uuid + "'";
                        ContentValues sessionLocationCV = DatabaseUtils.getFirstRowValues(activity, entity,
                                new String[]{EntityColumns._ID, EntityColumns.LOCATION.ANNOTATION}, sessionLocationQuery, null);
                        if (sessionLocationCV != null) {
                            String annotationUuid = sessionLocationCV.getAsString(EntityColumns.LOCATION.ANNOTATION);

                            if (!TextUtils.isEmpty(annotationUuid)) {
                                // session have annotation
                                String annotationQuery = EntityColumns.UUID + " = '" + annotationUuid + "'";
                                ContentValues sessionAnnotation = DatabaseUtils.getFirstRowValues(activity, DatabaseEntityAliases.ANNOTATION,
                                        new String[]{EntityColumns._ID, EntityColumns.ANNOTATION.MAP_LOCATION}, annotationQuery, null);
                                if (sessionAnnotation != null) {
                                    String locationUuid = sessionAnnotation.getAsString(EntityColumns.ANNOTATION.MAP_LOCATION);

                                    MapParentViewFragment.focusAnnotation(activity, annotationUuid, locationUuid);
                                }
                                // This break is reached whenever the annotation UUID is non-empty,
                                // even if no annotation row was found. The detail fallback below
                                // therefore runs only when the session location row is missing or
                                // has no annotation.
                                break;
                            }
                        }

                        // if there is no annotation connected open session details
                        meglink = "meglink://" + entity.name() + "/" + uuid;
                        detailFragment = DetailViewWithSectionsFragment.getInstance(meglink);
                        break;

                    case LISTS:
                        // Unlike the detail branch, the entity name is lower-cased here. The link
                        // goes to handleMeglink with an empty title instead of being pushed.
                        meglink = "meglink://" + entity.name().toLowerCase() + "/" + uuid;
                        FragmentLauncher.handleMeglink(activity, title, meglink, 0, null);
                        break;

                    case PRODUCT_CATEGORY:
                        // Opens a category list filtered by the current list's query, further
                        // narrowed by the search terms when there are any.
                        detailFragment = CategoriesListViewFragment.newInstance(null);

                        meglink = "meglink://categories/collection";

                        StringBuilder queryBuilder = new StringBuilder();
                        if (!TextUtils.isEmpty(queryProvider.query)) {
                            queryBuilder.append(queryProvider.query);
                        }
                        if (filterString != null && filterString.length > 0) {
                            if (queryBuilder.length() > 0) {
                                queryBuilder.append(" and ");
                            }
                            // Each filterString element is appended directly after the title
                            // column name, so elements must begin with an operator. For the
                            // elements a and b the clause is (TITLEa or TITLEb), where TITLE
                            // stands for the column name. It is joined to a non-empty list query
                            // with and.
                            queryBuilder.append("(").append(EntityColumns.TITLE).append(TextUtils.join(" or " + EntityColumns.TITLE, filterString)).append(")");
                        }

                        ((CategoriesListViewFragment) detailFragment).setCategoryUuid(position, queryBuilder.toString(), uuid);
                        break;

                    case BOOTH_LOCATION:
                        // The whole current row is copied, so showInMap gets every column the list
                        // query returned.
                        ContentValues boothLocation = new ContentValues();
                        DatabaseUtils.copyCursorToContentValues(c, boothLocation);
                        LoggingUtils.logInAnalytics(activity.getApplicationContext(), "tapped_detail_view_locate_in_map_button|");
                        LoggingUtils.logEventInGA(activity, "List view", "Show in map", "(" + entity + "):" + uuid);
                        MapUtils.showInMap(activity, boothLocation, null);
                        break;

                    case TRACK:
                        // This first checks whether any session has a track UUID at all. That
                        // decides between an exact track filter and the LIKE filter set through
                        // setTracksQuery.
                        String[] projection = {EntityColumns._ID};
                        String query = EntityColumns.SESSION.TRACK_UUID + " NOT NULL";

                        Cursor tracksCursor = activity.getContentResolver().query(
                                DatabaseUtils.getContentUri(DatabaseEntityAliases.SESSION),
                                projection, query, null, null);

                        // moveToFirst already fails on an empty cursor, so the count test adds
                        // nothing. Both branches close the cursor before building the fragment.
                        if (tracksCursor != null && tracksCursor.moveToFirst() && tracksCursor.getCount() > 0) {
                            tracksCursor.close();
                            // Sessions whose track UUID equals the tapped UUID are listed. An
                            // empty UUID gives a null selection, which lists all sessions.
                            String sessionsQuery = TextUtils.isEmpty(uuid) ? null : EntityColumns.SESSION.TRACK_UUID + "='" + uuid + "'";

                            detailFragment = ListViewFragmentFactory.list(activity, DatabaseEntityAliases.SESSION, sessionsQuery,
                                    true, "meglink://types/collection");
                            meglink = "meglink://" + DatabaseEntityAliases.SESSION.toString().toLowerCase() + "/" + uuid;
                        } else {
                            if (tracksCursor != null) {
                                tracksCursor.close();
                            }
                            SessionsListViewFragment sessionListViewFragment;
                            // The cast requires the factory to return a SessionsListViewFragment
                            // for SESSION. Any other type throws here and is caught below.
                            sessionListViewFragment = (SessionsListViewFragment) ListViewFragmentFactory.list(activity, DatabaseEntityAliases.SESSION,
                                    null, true, "meglink://session/collection");

                            // The UUID takes effect only when that fragment next rebuilds its
                            // queries in restartSessionLoaders, as a LIKE match on the track
                            // column.
                            sessionListViewFragment.setTracksQuery(uuid);

                            meglink = "meglink://session/collection";
                            detailFragment = sessionListViewFragment;
                        }
                        break;

                    case EVENT_NEWS:

                        // A news row with neither a link nor a description does nothing and is not
                        // marked as read.
                        meglink = "meglink://news/collection";
                        ContentValues contentValues = new ContentValues();
                        DatabaseUtils.copyCursorToContentValues(c, contentValues);
                        String link = contentValues.getAsString(EntityColumns.EVENT_NEWS.LINK);
                        String description = contentValues.getAsString(EntityColumns.EVENT_NEWS.DESCRIPTION);
                        String guid = contentValues.getAsString(EntityColumns.EVENT_NEWS.UUID);
                        if (TextUtils.isEmpty(link) && TextUtils.isEmpty(description)) {
                            break;
                        }

                        ContentValues cv = new ContentValues();
                        // The row is marked read through the content resolver, matched on its
                        // UUID, before any page opens.
                        cv.put(EntityColumns.EVENT_NEWS.READ, 1);
                        String readQuery = EntityColumns.UUID + "='" + guid + "'";
                        activity.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), cv, readQuery, null);
                        // The link wins, so a row with both a link and a description opens the
                        // link.
                        if (!TextUtils.isEmpty(link)) {
                            detailFragment = WebviewFragment.newInstance(null, link, null);
                            break;
                        }

                        if (!TextUtils.isEmpty(description)) {
                            String newsTitle = contentValues.getAsString(EntityColumns.EVENT_NEWS.TITLE);
                            // The description is turned into HTML and shown under the news title,
                            // with no URL.
                            String htmlString = Utils.getRssNewsDescriptionInHtml(activity, description);
                            detailFragment = WebviewFragment.newInstance(newsTitle, null, htmlString);
                        }
                        break;

                    default:
                        break;
                }

                // Branches that acted directly left the fragment null and skip this. The others
                // push their fragment along with the meglink they set.
                if (detailFragment != null) {
                    BaseFragment.pushFragmentToBackStack(activity.getSupportFragmentManager(), detailFragment, meglink, activity);
                }

            } catch (Exception e) {
                // Exceptions from the cursor, the database or the casts above all end here, so the
                // tap has no further effect.
                e.printStackTrace();
            }
        }

    }

}
