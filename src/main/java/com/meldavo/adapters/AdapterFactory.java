/*
 * Builds the default CustomSimpleCursorAdapter for an entity: each list_row binds TITLE to the
 * title view, plus a subtitle column chosen from the entity's table. The adapter starts with no
 * cursor, and its query provider is filled with the entity, its default sort order and the row
 * layout for the code that later supplies the cursor.
 */
package com.meldavo.adapters;

import android.content.Context;

import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.listview.ListViewFragment.ListQueryProvider;

/**
 * Standard list adapters: a list_row per row (title, and a subtitle where the entity has one) and a
 * query provider preset with the entity and its default sort order.
 */
public class AdapterFactory {

    public static CustomSimpleCursorAdapter adapterForId(Context context, DatabaseEntityAliases entity) {
        String subtitle = subtitleColumn(entity);
        // With a subtitle, the from and to arrays stay index-aligned: TITLE to title, the subtitle
        // column to subtitle.
        CustomSimpleCursorAdapter adapter = subtitle == null
                ? new CustomSimpleCursorAdapter(context, R.layout.list_row, null, new String[]{EntityColumns.TITLE}, new int[]{R.id.title})
                : new CustomSimpleCursorAdapter(context, R.layout.list_row, null, new String[]{EntityColumns.TITLE, subtitle},
                        new int[]{R.id.title, R.id.subtitle});
        ListQueryProvider provider = adapter.getQueryProvider();
        provider.entity = entity;
        provider.sortOrder = DatabaseEntityHelper.getSortOrder(entity);
        provider.listItemLayout = R.layout.list_row;
        return adapter;
    }

    private static String subtitleColumn(DatabaseEntityAliases entity) {
        // The table name must match an alias constant name exactly, or valueOf throws
        // IllegalArgumentException; aliases sharing a table therefore get the same subtitle, e.g.
        // any alias on the session table gets LOCATION_TITLE.
        switch (DatabaseEntityAliases.valueOf(DatabaseEntityHelper.getTableName(entity))) {
            case BOOTH:
            case SESSION:
                return EntityColumns.LOCATION_TITLE;
            case PERSON:
                return EntityColumns.POSITION;
            default:
                return null;
        }
    }
}
