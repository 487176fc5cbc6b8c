/*
 * Settings screen with a switch that turns beacon scanning on or off. The view is built from the
 * stored BEACONS_ENABLED_BY_USER value, defaulting to enabled, which sets both the switch state
 * and the on/off image. Only after that is the fragment registered as the switch's listener. Each
 * later toggle swaps the image and calls BeaconsManager to start or stop scanning, which writes
 * the preference back.
 */
package com.meldavo.sensorberg;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;

public class BeaconsSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

	public static BeaconsSettingsFragment newInstance() {
		BeaconsSettingsFragment fragment = new BeaconsSettingsFragment();
		return fragment;
	}
	
	ImageView beaconImage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.beacons_settings_fragment, container, false);
		
		TextView beaconTitle = (TextView)rootView.findViewById(R.id.beaconsTitle);
		beaconTitle.setTextColor(Color.parseColor("#248CFF"));
		beaconTitle.setText(LocalizationManager.getString("ibeacons_settings_screen_activate"));
		
		TextView beaconContent = (TextView)rootView.findViewById(R.id.beaconContent);
		beaconContent.setTextColor(Color.parseColor("#999999"));
		beaconContent.setText(LocalizationManager.getString("ibeacons_settings_screen_text"));
		
		beaconImage = (ImageView)rootView.findViewById(R.id.beaconImage);
		boolean isBeaconsEnabled = EventsManager.getEventSharedPreferences(getActivity().getApplicationContext()).getBoolean(BeaconsConstants.BEACONS_ENABLED_BY_USER, true);
		setBeaconImage(isBeaconsEnabled);
		
		CompoundButton activateBeaconsButton = (CompoundButton)rootView.findViewById(R.id.activateBeaconsButton);
		// setChecked runs before the listener is attached, so restoring the stored state doesn't
		// trigger a start or stop call.
		activateBeaconsButton.setChecked(isBeaconsEnabled);
		activateBeaconsButton.setOnCheckedChangeListener(this);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		// The action-bar title is set only when the base fragment allows it, and before the base
		// class's own onResume runs.
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(LocalizationManager.getString("menu_section_general_ibeacons_settings"));
		}
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}
	
	/**
	 * beaconImage must already have been found in onCreateView, since this writes into it.
	 */
	private void setBeaconImage(boolean checked) {
		if(checked == true) {
			beaconImage.setImageDrawable(getResources().getDrawable(R.drawable.beacon_on));
		}
		else {
			beaconImage.setImageDrawable(getResources().getDrawable(R.drawable.beacon_off));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The image follows the switch at once. Starting or stopping also turns Bluetooth on or
		// off and starts or disables the SDK.
		setBeaconImage(isChecked);
		if(isChecked == true) {
			BeaconsManager.getInstance(getActivity()).startBeaconsScanning();
		}
		else {
			BeaconsManager.getInstance(getActivity()).stopBeaconsScanning();
		}
	}
	
}
