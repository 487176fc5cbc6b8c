/*
 * Shows the licence text from the app's string resources in the general screen, with only web
 * addresses made tappable. The title comes from LocalizationManager, and the menu holds just the
 * home item.
 */
package com.meldavo.licenses;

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
 * The licences of the bundled libraries.
 */
public class LicenseFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.general_screen, container, false);
		TextView text = (TextView) rootView.findViewById(R.id.general_text);
		// Only URLs are linked, so numbers or addresses in the licence text stay plain text.
		text.setAutoLinkMask(Linkify.WEB_URLS);
		// The body is a compiled string resource, not a LocalizationManager key, so it does not
		// follow the app's own localisation.
		text.setText(R.string.licenses_text);
		return rootView;
	}

	@Override
	public void onResume() {
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(LocalizationManager.getString("menu_section_general_licenses"));
		}
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}
}
