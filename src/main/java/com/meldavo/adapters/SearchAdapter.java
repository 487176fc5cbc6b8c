/*
 * Shows a subset of the given cursor adapters as expandable groups, one per adapter passed to
 * addGroup. Groups stay sorted by each adapter's index in the constructor list, and a group's
 * children and child views come straight from that adapter's rows. Group titles are localized
 * through the resource entry name of the adapter's query provider listId.
 */
package com.meldavo.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.meldavo.LocalizationManager;

import java.util.ArrayList;

/**
 * Menu search results: one group per list adapter that has results, in the order given.
 */
public class SearchAdapter extends BaseExpandableListAdapter {

    private final ArrayList<CustomSimpleCursorAdapter> adapters;
    private final ArrayList<CustomSimpleCursorAdapter> groups = new ArrayList<>();

    public SearchAdapter(ArrayList<CustomSimpleCursorAdapter> adapters) {
        this.adapters = adapters;
    }

    public CustomSimpleCursorAdapter getGroupAdapter(int groupPosition) {
        return groups.get(groupPosition);
    }

    /** Shows the group of this adapter (the list learns of it at once) and returns its group index. */
    public int addGroup(CustomSimpleCursorAdapter adapter) {
        if (!groups.contains(adapter)) {
            int index = 0;
            // Keeps constructor-list order: with adapters [A, B, C] and groups [A, C], adding B
            // stops at index 1, giving [A, B, C]. An adapter missing from the list has index -1
            // and goes first.
            while (index < groups.size() && adapters.indexOf(groups.get(index)) < adapters.indexOf(adapter)) {
                index++;
            }
            groups.add(index, adapter);
            notifyDataSetChanged();
        }
        // For an adapter that is already a group, returns its existing index without notifying.
        return groups.indexOf(adapter);
    }

    public void removeGroup(CustomSimpleCursorAdapter adapter) {
        // Unlike addGroup this does not call notifyDataSetChanged, so the caller has to refresh
        // the list.
        groups.remove(adapter);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /** The group title is the text of the adapter's menu list id (e.g. menu_section_your_event_sessions). */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_expandable_list_item_1, null);
        int listId = groups.get(groupPosition).getQueryProvider().listId;
        // listId must be a resource id; getResourceEntryName throws Resources.NotFoundException
        // for any other value.
        view.setText(LocalizationManager.getString(parent.getResources().getResourceEntryName(listId)));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Reuses the group adapter's own row binding, section header included, without passing a
        // view to recycle.
        return groups.get(groupPosition).getView(childPosition, null, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
