/*
 * Renders one More-tab entry from BaseFragment's barTitle and values. The non-empty description,
 * phone, website and e-mail values are joined into one auto-linked text, and barTitle also becomes
 * the activity title on resume.
 */
package com.meldavo.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.main.BaseFragment;

/**
 * A More-tab row: its title, description, phone, web site and e-mail (the last three tappable).
 */
public class MoreTabFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.general_screen, container, false);
		TextView title = (TextView) rootView.findViewById(R.id.general_title);
		title.setVisibility(View.VISIBLE);
		// The title view is hidden in the shared layout by default and is made visible only here.
		title.setText(barTitle);
		StringBuilder text = new StringBuilder();
		// The array order fixes the display order: description, phone, website, e-mail.
		for (String column : new String[] { EntityColumns.MORE_TAB.DESCRIPTION, EntityColumns.MORE_TAB.PHONE,
				EntityColumns.MORE_TAB.WEBSITE, EntityColumns.MORE_TAB.EMAIL }) {
			// With no values at all, every column counts as empty and the text stays blank.
			String value = values != null ? values.getAsString(column) : null;
			if (!TextUtils.isEmpty(value)) {
				// A blank line goes only between present values, so description "A", an empty
				// phone and website "w" give "A\n\nw".
				text.append(text.length() > 0 ? "\n\n" : "").append(value);
			}
		}
		TextView textView = (TextView) rootView.findViewById(R.id.general_text);
		textView.setAutoLinkMask(Linkify.ALL);
		textView.setText(text);
		return rootView;
	}

	@Override
	public void onResume() {
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(barTitle);
		}
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}
}
