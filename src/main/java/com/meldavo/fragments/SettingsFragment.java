/*
 * Shows one button on the general screen. The button opens a confirmation dialog, and on "yes" the
 * dialog clears favourites, notes and session reminders. It then starts the plan sync and
 * refreshes each favourites and notes shortcut bar variant. The title and home menu item are
 * handled as in the other general screens.
 */
package com.meldavo.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.ngn.services.SyncMyplanService;

/**
 * Settings: a button that deletes the user's plan (favourites, notes and session reminders) after
 * asking.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.general_screen, container, false);
		Button deleteButton = (Button) rootView.findViewById(R.id.general_button);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setText(LocalizationManager.getString("settings_delete_button"));
		deleteButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// The theme wrapper gives the dialog the Holo dialog style without an action bar, whatever
		// the activity's theme is.
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar))
				.setTitle(LocalizationManager.getString("settings_delete_myplan_alert_title"))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(LocalizationManager.getString("settings_delete_myplan_alert_message"))
				.setPositiveButton(LocalizationManager.getString("yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each manager is fetched through getInstance with the activity, so these
						// calls need the fragment to still be attached when "yes" is tapped.
						FavoritesAndNotesManager.getInstance(getActivity()).deleteFavorites();
						FavoritesAndNotesManager.getInstance(getActivity()).deleteNotes();
						// Cancels the current event's reminder alarms and clears their stored
						// uuids, so no reminder fires for a deleted favourite.
						SessionReminderManager.getInstance(getActivity()).deleteSessionReminders();
						// Runs after the three deletions, so the sync service starts from the
						// already cleared plan.
						SyncMyplanService.executePostMyPlanIfLoggedIn(getActivity());
						// Four separate refreshes cover the combined, favourites, favourites-only
						// and notes-only shortcut bars, so every variant drops the deleted items.
						MainActivity.refreshShortcutsBarFavoritesAndNotes(getActivity());
						MainActivity.refreshShortcutsBarFavorites(getActivity());
						MainActivity.refreshShortcutsBarFavoritesOnly(getActivity());
						MainActivity.refreshShortcutsBarNotesOnly(getActivity());
					}
				})
				.setNegativeButton(LocalizationManager.getString("cancel"), null).create().show();
	}

	@Override
	public void onResume() {
		if (isTitleUpdateAllowed()) {
			// Set before super.onResume, and only when BaseFragment allows a title update.
			getActivity().setTitle(LocalizationManager.getString("menu_section_general_settings"));
		}
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}
}
