/*
 * Serves the drawer menu's sections as groups and their items as children of an expandable list,
 * with titles looked up through LocalizationManager. The sections list is held as passed, so clear
 * and add change what the callbacks return, and the list must be notified before the change shows.
 * setSelected and setUnreadEventNewsItems only store state that is read when rows are next drawn.
 */
package com.meldavo.menu;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.configurations.MenuConfiguration.MenuItem;
import com.meldavo.eventsmanager.configurations.MenuConfiguration.MenuSection;

import java.util.List;

/**
 * Drawer menu: sections as groups, their items as children. The news item shows the unread count.
 */
public class MenuAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<MenuSection> sections;
	private int unreadEventNewsItems;
	/**
	 * Minus one for both means no row is highlighted, since positions start at 0.
	 */
	private int selectedGroup = -1;
	private int selectedChild = -1;

	public MenuAdapter(Context context, List<MenuSection> sections) {
		this.context = context;
		this.sections = sections;
	}

	public void clear() {
		sections.clear();
	}

	public void add(MenuSection section) {
		sections.add(section);
	}

	public void setSelected(int groupPosition, int childPosition) {
		selectedGroup = groupPosition;
		selectedChild = childPosition;
	}

	public void setUnreadEventNewsItems(int count) {
		unreadEventNewsItems = count;
	}

	@Override
	public int getGroupCount() {
		return sections.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return sections.get(groupPosition).getMenuItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return sections.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return sections.get(groupPosition).getMenuItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Ids are plain positions, which change when sections are added or cleared.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, so every field below is set again to keep the
		// previous row's state from showing.
		View view = convertView != null ? convertView : View.inflate(context, R.layout.menu_group_item, null);
		TextView title = (TextView) view.findViewById(R.id.menu_group_title);
		String sectionTitle = sections.get(groupPosition).getTitle();
		// A section without a title (e.g. the events-list item) shows no header.
		title.setVisibility(TextUtils.isEmpty(sectionTitle) ? View.GONE : View.VISIBLE);
		title.setText(LocalizationManager.getString(sectionTitle));
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : View.inflate(context, R.layout.menu_child_item, null);
		MenuItem item = (MenuItem) getChild(groupPosition, childPosition);

		ImageView icon = (ImageView) view.findViewById(R.id.menu_child_icon);
		// Any failure, a missing drawable field or a null file name, clears the icon so a recycled
		// row does not keep the last one.
		try {
			// The configured file name without ".png" is the drawable's name.
			icon.setImageResource(R.drawable.class.getField(item.getImageFilename().replace(".png", "")).getInt(null));
		} catch (Exception e) {
			icon.setImageDrawable(null);
		}
		TextView title = (TextView) view.findViewById(R.id.menu_child_title);
		title.setText(LocalizationManager.getString(item.getTitle()));

		TextView badge = (TextView) view.findViewById(R.id.menu_child_badge);
		// The count shows only on items whose location contains "news" and only when positive;
		// e.g. 3 unread gives the badge "3", 0 hides it.
		boolean showBadge = unreadEventNewsItems > 0 && item.getLocation().contains("news");
		badge.setVisibility(showBadge ? View.VISIBLE : View.GONE);
		badge.setText(String.valueOf(unreadEventNewsItems));

		// Group and child must both match, so a selection in another group never highlights this
		// row.
		boolean selected = groupPosition == selectedGroup && childPosition == selectedChild;
		view.setBackgroundColor(selected ? CurrentEventConfigurationProvider.getEventPrimaryColor() : Color.TRANSPARENT);
		// On the primary colour the title takes the event's font colour.
		title.setTextColor(selected ? CurrentEventConfigurationProvider.getEventFontColor() : 0xFF333333);
		return view;
	}
}
