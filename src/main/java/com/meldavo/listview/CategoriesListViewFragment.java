/*
 * Lists one product category as two sections: its child categories first, then the products whose
 * space-separated category list contains it. Each section is a cursor adapter that gets an SQL
 * filter and a localised header, and is registered with ListViewFragment as both query provider
 * and adapter. The fragment title is the category's name read from the database.
 */
package com.meldavo.listview;

import android.os.Bundle;

import com.meldavo.LocalizationManager;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;

/**
 * One product category: its sub-categories, then the products in it, each under its own header.
 */
public class CategoriesListViewFragment extends ListViewFragment {

    /**
     * setCategoryUuid must be called before onCreate, because both filters and the title are built
     * from this field there.
     */
    private String categoryUuid;

    public static CategoriesListViewFragment newInstance(String meglink) {
        CategoriesListViewFragment fragment = new CategoriesListViewFragment();
        fragment.setIncludedInShortcuts(meglink);
        // setIncludedInShortcuts gets the meglink the fragment was opened with, and title updates
        // are allowed from the start.
        fragment.setTitleUpdateAllowed(true);
        return fragment;
    }

    /** position and query describe the list the category was picked from; the category alone decides the rows. */
    public void setCategoryUuid(int position, String query, String categoryUuid) {
        this.categoryUuid = categoryUuid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // sqlEscapeString quotes the value and doubles inner quotes. String.valueOf turns an unset
        // uuid into the text 'null' rather than a SQL NULL.
        String quotedUuid = android.database.DatabaseUtils.sqlEscapeString(String.valueOf(categoryUuid));
        // In the product filter below, both the column and the uuid are padded with spaces. For
        // categories "a1 b2", the uuid "b2" matches ' b2 ', but "b" does not.
        addSection(DatabaseEntityAliases.PRODUCT_CATEGORY, EntityColumns.PARENT_UUID + "=" + quotedUuid, "menu_section_your_event_categories");
        // products name their categories as space-separated uuids
        addSection(DatabaseEntityAliases.PRODUCT, "instr(' ' || " + EntityColumns.CATEGORIES + " || ' ', "
                + android.database.DatabaseUtils.sqlEscapeString(" " + categoryUuid + " ") + ") > 0", "menu_section_your_event_products");
        // The title lookup needs getActivity, which is available here because onCreate runs after
        // attach.
        setTitle(DatabaseUtils.getMenuItemTitleFromDatabase(getActivity(), categoryUuid, DatabaseEntityAliases.PRODUCT_CATEGORY));
        super.onCreate(savedInstanceState);
    }

    /**
     * The same adapter is registered both as query provider and as displayed adapter, so the query
     * and header set here apply to what is shown.
     */
    private void addSection(DatabaseEntityAliases entity, String query, String titleKey) {
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), entity);
        adapter.getQueryProvider().query = query;
        adapter.getQueryProvider().entityTitle = LocalizationManager.getString(titleKey);
        addListQueryProvider(adapter);
        addAdapter(adapter);
    }
}
