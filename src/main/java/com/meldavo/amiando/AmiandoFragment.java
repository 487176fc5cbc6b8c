/*
 * Reuses general_screen as a ticket form by making its input and button visible and taking their
 * texts from LocalizationManager. On save, the trimmed input is checked, stored under
 * AMIANDO_TICKET_IDENTIFIER in the event preferences, and then the detail fragment for that ticket
 * is added to the back stack under the amiando meglink.
 */
package com.meldavo.amiando;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

/**
 * Ticket entry: a non-empty ticket is stored in the event preferences and the ticket screen
 * replaces this one.
 */
public class AmiandoFragment extends BaseFragment implements View.OnClickListener {

	public static String AMIANDO_TICKET_IDENTIFIER = "AMIANDO_TICKET_IDENTIFIER";

	private EditText ticketInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.general_screen, container, false);
		((TextView) rootView.findViewById(R.id.general_text)).setText(LocalizationManager.getString("amiando_ticket_text"));
		ticketInput = (EditText) rootView.findViewById(R.id.general_input);
		ticketInput.setVisibility(View.VISIBLE);
		Button saveButton = (Button) rootView.findViewById(R.id.general_button);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText(LocalizationManager.getString("amiando_ticket_save"));
		saveButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Trimming makes whitespace-only input count as empty, so it shows the toast and nothing
		// is stored.
		String ticket = ticketInput.getText().toString().trim();
		if (TextUtils.isEmpty(ticket)) {
			Toast.makeText(getActivity(), LocalizationManager.getString("amiando_ticket_empty"), Toast.LENGTH_SHORT).show();
			return;
		}
		FragmentActivity activity = getActivity();
		// commit writes synchronously, so the ticket is on disk before the detail screen is
		// created.
		EventsManager.getEventSharedPreferences(activity).edit().putString(AMIANDO_TICKET_IDENTIFIER, ticket).commit();
		// The detail screen receives the saved string directly rather than reading it back from
		// preferences.
		FragmentLauncher.addFragmentToBackStack(activity, FragmentLauncher.getAmiandoDetailViewFragment(activity, ticket, true), "meglink://general/amiando");
	}

	@Override
	public void onResume() {
		// The title is set before super.onResume runs.
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(LocalizationManager.getString("menu_section_general_amiando"));
		}
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}
}
