package com.meldavo.fragments;

import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * Plays the event's welcome video in a web view.
 */
public class WelcomeVideoFragment extends WebviewFragment {

	@Override
	protected String getTitle() {
		return LocalizationManager.getString("menu_section_general_welcome_video");
	}

	@Override
	protected String getUrl() {
		return CurrentEventConfigurationProvider.getWelcomeVideoUrl();
	}
}
