/*
 * Shows a ticket string in the text view of the general_screen layout and, when allowed, titles
 * the activity with the localized Amiando section name. setTicketDetails has to be called before
 * the view is created, since onCreateView reads the field only once.
 */
package com.meldavo.amiando;

import android.os.Bundle;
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
 * Shows the stored ticket.
 */
public class AmiandoDetailViewFragment extends BaseFragment {

	private String ticketDetails;

	public void setTicketDetails(String ticketString) {
		ticketDetails = ticketString;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.general_screen, container, false);
		((TextView) rootView.findViewById(R.id.general_text)).setText(ticketDetails);
		return rootView;
	}

	@Override
	public void onResume() {
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(LocalizationManager.getString("menu_section_general_amiando"));
		}
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The home item comes after whatever items the base class adds.
		addHomeMenuItem(menu);
	}
}
