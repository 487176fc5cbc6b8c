/*
 * Shows the localised "meg_contact_text" in the general screen layout with all linkable text made
 * tappable. The title is set on resume, and the options menu offers only the home item.
 */
package com.meldavo.fragments;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.main.BaseFragment;

/**
 * The maker's contact text, with its web, e-mail and phone links tappable.
 */
public class ContactMEGFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.general_screen, container, false);
		TextView text = (TextView) rootView.findViewById(R.id.general_text);
		// Linkify.ALL makes web addresses, e-mail addresses and phone numbers in the text
		// tappable. The mask is set before setText so that it applies to the text.
		text.setAutoLinkMask(Linkify.ALL);
		text.setText(LocalizationManager.getString("meg_contact_text"));
		return rootView;
	}

	@Override
	public void onResume() {
		// The title is changed only when BaseFragment allows it, before super.onResume runs.
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(LocalizationManager.getString("menu_section_meg"));
		}
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}
}
