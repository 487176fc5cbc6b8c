/*
 * Static helpers used across the app. meglinkSegments strips the scheme and any "events/<id>/"
 * prefix, so detail-link checks see just "<entity>/<uuid>". cursorLoaderForQuery builds a list
 * screen's selection by joining the provider's query, a search over its filter columns and an
 * extra filter through the private and helper, which wraps each non-empty part in parentheses. The
 * remaining helpers wrap platform calls for dates, bitmaps, files, connectivity and the keyboard;
 * several return an empty list, an empty vector or false where the platform yields null.
 */
package com.meldavo.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.listview.ListViewFragment.ListQueryProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Static helpers: meglink parsing, list loaders, dates, bitmaps, files and network state.
 */
public class Utils {

    /**
     * Path segments of a meglink after its scheme ("meglink://" or "meg-…://"), without a leading "events/<id>/".
     */
    private static String[] meglinkSegments(String meglink) {
        // Without a scheme separator there is nothing to split, so callers see zero segments.
        if (meglink == null || !meglink.contains("://")) {
            return new String[0];
        }
        String path = meglink.substring(meglink.indexOf("://") + 3);
        if (path.startsWith("events/")) {
            int end = path.indexOf('/', 7);
            path = end < 0 ? "" : path.substring(end + 1);
        }
        return path.split("/");
    }

    /** Entity of an "<entity>/<uuid>" link; null for collections and any other form. */
    public static DatabaseEntityAliases getDatabaseEntityAliasFromDetailViewMeglink(String meglink) {
        String[] segments = meglinkSegments(meglink);
        // Only exactly two segments with a non-empty second one qualify. "speaker/collection"
        // names a list, and "speaker/42/x" is another form. split drops trailing empty strings, so
        // "speaker/" yields one segment and is rejected.
        if (segments.length != 2 || segments[1].isEmpty() || segments[1].equals("collection")) {
            return null;
        }
        return DatabaseEntityHelper.resolveToDatabaseEntity(segments[0]);
    }

    public static String getUuidFromDetailViewMeglink(String meglink) {
        // Reuses the entity check, so a uuid is returned exactly when the link resolves to an
        // entity, and index 1 then exists.
        return getDatabaseEntityAliasFromDetailViewMeglink(meglink) == null ? null : meglinkSegments(meglink)[1];
    }

    public static String getEventIdentifierFromMeglink(String meglink) {
        if (meglink == null || !meglink.contains("events/")) {
            return null;
        }
        String rest = meglink.substring(meglink.indexOf("events/") + 7);
        return rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
    }

    /** "meglink://<id>/…" becomes "meglink://events/<id>/…"; links that name "events/" stay as they are. */
    public static String constructMeglinkWithEventIdentifier(String meglink) {
        return meglink.contains("://events/") ? meglink : meglink.replaceFirst("://", "://events/");
    }

    public static CursorLoader cursorLoaderForQuery(FragmentActivity activity, ListQueryProvider provider, String[] searchSuffixes) {
        return cursorLoaderForQuery(activity, provider, searchSuffixes, null);
    }

    /**
     * The provider's query, the search suffixes applied to its filter columns (any match) and the filter are
     * joined with "and". With the sort order "raw" the query is a whole statement and is passed unchanged.
     */
    public static CursorLoader cursorLoaderForQuery(FragmentActivity activity, ListQueryProvider provider, String[] searchSuffixes, String filter) {
        String selection = provider.query;
        // A raw selection is a complete statement, so no clauses can be appended to it.
        if (!"raw".equals(provider.sortOrder)) {
            StringBuilder search = new StringBuilder();
            if (searchSuffixes != null) {
                // LinkedHashSet keeps first-seen order and drops a column listed both as
                // filterColumn and in filterColumns, so no search clause repeats.
                Set<String> columns = new LinkedHashSet<>();
                columns.add(provider.filterColumn);
                if (provider.filterColumns != null) {
                    java.util.Collections.addAll(columns, provider.filterColumns);
                }
                for (String column : columns) {
                    for (String suffix : searchSuffixes) {
                        // Each suffix is appended verbatim and must carry its own operator and
                        // value. For example, columns name and city with the suffix " like '%ab%'"
                        // give "name like '%ab%' or city like '%ab%'".
                        search.append(search.length() > 0 ? " or " : "").append(column).append(suffix);
                    }
                }
            }
            // Parenthesising keeps the or-chain from binding with the query's own clauses. For
            // example, query "a=1", search "x or y" and a null filter give "((a=1) and (x or y))",
            // because the outer call wraps the joined part once more.
            selection = and(and(provider.query, search.toString()), filter);
        }
        // Selection args are null, so all values must already be inlined in the selection text.
        return new CursorLoader(activity, DatabaseUtils.getContentUri(provider.entity), provider.projection, selection,
                null, provider.sortOrder);
    }

    /**
     * Null or empty parts are dropped; when both are empty the result is null, meaning no WHERE
     * clause.
     */
    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? null : "(" + b + ")";
        }
        return TextUtils.isEmpty(b) ? "(" + a + ")" : "(" + a + ") and (" + b + ")";
    }

    public static void hideKeyBoard(Context context, IBinder windowToken) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && windowToken != null) {
            manager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /** True if a row of the entity, within the query, has a track. */
    public static boolean isTracksForEntityEnabled(Context context, String query, DatabaseEntityAliases entity) {
        // The track condition is always present; a null or empty query leaves just that condition
        // in parentheses.
        String selection = and(EntityColumns.TRACK_UUID + " is not null and " + EntityColumns.TRACK_UUID + " != ''", query);
        Cursor c = context.getContentResolver().query(DatabaseUtils.getContentUri(entity),
                new String[]{EntityColumns._ID}, selection, null, null);
        // A null cursor counts as no track.
        boolean enabled = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        return enabled;
    }

    public static String getFormattedDate(Context context, long millis) {
        return DateFormat.getDateInstance(DateFormat.FULL).format(millis);
    }

    /** Whether the text is a day label as getFormattedDate writes it. */
    public static boolean isDateString(String text) {
        ParsePosition position = new ParsePosition(0);
        // The parse must succeed and also consume the whole text, so a day label followed by extra
        // characters is rejected. Parsing uses the same default-locale FULL style as
        // getFormattedDate.
        return text != null && DateFormat.getDateInstance(DateFormat.FULL).parse(text, position) != null
                && position.getIndex() == text.length();
    }

    /** Stored times are epoch milliseconds. */
    public static Calendar parseDatabaseTimeToCalendar(String dbTime) {
        Calendar calendar = Calendar.getInstance();
        // Surrounding spaces are trimmed first; non-numeric text throws NumberFormatException.
        calendar.setTimeInMillis(Long.parseLong(dbTime.trim()));
        return calendar;
    }

    public static boolean is12HoursFormat(Context context) {
        return !android.text.format.DateFormat.is24HourFormat(context);
    }

    /** The drawable tinted with the event's font colour, which stands on the event colour. */
    public static Drawable combinationColorImage(Context context, int drawableRes) {
        // mutate gives this drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        // SRC_IN keeps the drawable's alpha shape and replaces its colours with the font colour.
        drawable.setColorFilter(CurrentEventConfigurationProvider.getEventFontColor(), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Bitmap getDecodedBitmapFromResources(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static Bitmap getDecodedBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static String getRssNewsDescriptionInHtml(Context context, String description) {
        // The description is inserted as is, so its HTML markup is rendered, and the meta tag
        // declares UTF-8 for non-ASCII text.
        return "<html><head><meta charset=\"utf-8\"/></head><body>" + description + "</body></html>";
    }

    public static JSONObject getJSONObjectFromJSONFile(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public static Vector<String> getVectorFromSpaceSeparatedString(String text) {
        Vector<String> items = new Vector<>();
        if (text != null) {
            // Trimming before splitting prevents an empty first item; for example, " a  b " gives
            // [a, b], and blank text gives an empty vector.
            for (String item : text.trim().split("\\s+")) {
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public static ArrayList<String> getListOfFilesInDirectory(String dirPath) {
        ArrayList<String> names = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory, which yields an empty
        // list.
        File[] files = new File(dirPath).listFiles();
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
            }
        }
        return names;
    }

    public static void deleteRecursive(File file) {
        if (file == null) {
            return;
        }
        // Children are deleted first because File.delete fails on a non-empty directory; for a
        // plain file listFiles is null, so only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static void deleteFile(File file) {
        if (file != null) {
            file.delete();
        }
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean is3GConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo(type) reports only that transport, so Wi-Fi and mobile are checked
        // separately; a missing manager or missing info counts as not connected.
        NetworkInfo info = manager == null ? null : manager.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    /** Maps are written out and shown as images (not as PDFs). */
    public static boolean showMapsImages() {
        return true;
    }
}
