/*
 * Checks LocalizationManager.getString under a German default locale, first after a launch with no
 * current event and then with spring_fair current. Keys without a translation come back unchanged.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;

import com.meldavo.eventsmanager.EventsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalizationManagerTest {

	@After
	public void resetLocale() {
		// Puts the default back to US so later tests in the same JVM do not inherit the German
		// locale.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void appStringsBeforeAnEventIsOpenThenTheEventStrings() {
		Locale.setDefault(Locale.GERMANY);
		AppFixture.launchApp();

		assertEquals("Aktualisieren", LocalizationManager.getString("refresh"));
		// With no event current this key is not translated, while the app string above already is.
		assertEquals("menu_section_your_event_sessions", LocalizationManager.getString("menu_section_your_event_sessions"));

		EventsManager.getInstance().setCurrentEvent(EventsManager.getInstance().getEventWithIdentifier("spring_fair"));
		assertEquals("Vorträge", LocalizationManager.getString("menu_section_your_event_sessions"));
		assertEquals("Nothing found.", LocalizationManager.getString("empty_search_text"));
		assertEquals("Featured Exhibitors", LocalizationManager.getString("Featured Exhibitors"));
	}
}
