/*
 * Shows the current event's stored messages in a two-line list and opens a message's link when its
 * row is tapped. onCreateView loads the messages once from MegMessageManager and keeps them in a
 * field. It then builds one title/content row per message in the same order, so onItemClick can
 * use a row position directly as an index into that field. When there are no messages, a localized
 * empty text takes the list's place. onResume sets the localized inbox title, and the options menu
 * adds the home item.
 */
package com.meldavo.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current event's stored messages, newest first. Tapping one opens its link.
 */
public class InboxFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Filled in onCreateView; its order matches the adapter's rows, which onItemClick relies on.
	 */
	private List<MegMessage> messages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.inbox_fragment, container, false);
		messages = MegMessageManager.getInstance(getActivity()).getMessages();
		// Each row's "title" and "content" keys feed text1 and text2 of the platform's two-line
		// layout through the from/to arrays below; a null value shows as an empty line.
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (MegMessage message : messages) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", message.getTitle());
			row.put("content", message.getContent());
			rows.add(row);
		}
		ListView list = (ListView) rootView.findViewById(R.id.inbox_list);
		list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "content" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		TextView empty = (TextView) rootView.findViewById(R.id.inbox_empty);
		empty.setText(LocalizationManager.getString("empty_table_view_text"));
		// With no rows, the ListView hides itself and shows this text view instead.
		list.setEmptyView(empty);
		list.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position comes from the adapter built from this same list, so it is in range while
		// the field keeps the list loaded in onCreateView.
		MegMessage message = messages.get(position);
		// "http://nolink" marks a message without a link.
		if (!TextUtils.isEmpty(message.getUri()) && !message.getUri().equals("http://nolink")) {
			FragmentLauncher.handleMeglink(getActivity(), message.getTitle(), message.getUri(), 0, null);
		}
	}

	@Override
	public void onResume() {
		// The title changes only when the base fragment's check allows it; super.onResume runs
		// afterwards either way.
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(LocalizationManager.getString("menu_section_general_inbox"));
		}
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}
}
