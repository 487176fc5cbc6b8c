/*
 * Opens the spring_fair event from the launched app. It checks that the configuration provider
 * returns all three menu sections in order, starting with the first, and that the fourth item of
 * the first section is "Featured Exhibitors".
 */
package com.meldavo.eventsmanager.configurations;

import static org.junit.Assert.assertEquals;

import com.meldavo.AppFixture;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.utils.FragmentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuConfigurationTest {

	@Test
	public void everyConfiguredSectionIsReadFromTheFirstOn() {
		EventsListActivity activity = AppFixture.launchApp();
		FragmentUtils.launchEvent(EventsManager.getInstance().getEventWithIdentifier("spring_fair"), activity, null);

		List<MenuConfiguration.MenuSection> sections = CurrentEventConfigurationProvider.getMenuJson();
		// Exactly three sections are expected, so a dropped or duplicated first section fails
		// here.
		assertEquals(3, sections.size());
		assertEquals("menu_section_your_event", sections.get(0).getTitle());
		assertEquals("Featured Exhibitors", sections.get(0).getMenuItems().get(3).getTitle());
	}
}
