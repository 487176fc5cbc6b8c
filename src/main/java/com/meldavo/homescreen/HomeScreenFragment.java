/*
 * Builds the event's home screen from the HomeScreenConfiguration of the current event, found
 * under "android_home_screen". That configuration supplies the background colour, an optional
 * logo, the shortcut grid's colour and the shortcut list, which HomeScreenAdapter turns into grid
 * cells. On resume, the event's display name becomes the title.
 */
package com.meldavo.homescreen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.main.BaseFragment;

/**
 * The event's home screen: its logo above the grid of shortcuts. A tap opens the shortcut's link.
 */
public class HomeScreenFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_screen_fragment, container, false);
		// The cast assumes the "android_home_screen" entry is a HomeScreenConfiguration; any other
		// type throws ClassCastException here.
		HomeScreenConfiguration configuration = (HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent()
				.getConfiguration("android_home_screen");
		view.setBackgroundColor(configuration.getBackgroundColor());

		ImageView logo = (ImageView) view.findViewById(R.id.home_screen_logo);
		Bitmap logoImage = configuration.getEventLogoImage();
		// Without a logo bitmap, the ImageView keeps whatever the layout gives it.
		if (logoImage != null) {
			logo.setImageBitmap(logoImage);
		}

		GridView grid = (GridView) view.findViewById(R.id.home_screen_grid);
		grid.setBackgroundColor(configuration.getShortcutsBackgroundColor());
		// The grid is rebuilt from the configuration each time the view is created, so a changed
		// configuration shows on the next creation.
		grid.setAdapter(new HomeScreenAdapter(getActivity(), configuration.getShortcutsList().getShortcuts(), true));
		return view;
	}

	@Override
	public void onResume() {
		// Unlike the other screens, super.onResume runs before the title is set.
		super.onResume();
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
		}
	}
}
