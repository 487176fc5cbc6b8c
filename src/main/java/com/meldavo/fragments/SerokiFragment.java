/*
 * A WebviewFragment whose title and URL come from localisation and the current event configuration
 * rather than from arguments, which is why newInstance sets none.
 */
package com.meldavo.fragments;

import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * The event's Seroki page in a web view.
 */
public class SerokiFragment extends WebviewFragment {

	public static SerokiFragment newInstance() {
		return new SerokiFragment();
	}

	@Override
	protected String getTitle() {
		return LocalizationManager.getString("menu_section_general_seroki");
	}

	@Override
	protected String getUrl() {
		// When the event defines no URL this returns null, and the parent then falls back to HTML
		// arguments, which this fragment never sets.
		return CurrentEventConfigurationProvider.getSerokiUrl();
	}
}
