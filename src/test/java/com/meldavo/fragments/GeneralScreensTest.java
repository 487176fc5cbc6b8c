/*
 * Opens the spring_fair event and drives its general screens through meglinks, checking which
 * fragment ends up in the fragment container and what it shows. open passes a link to
 * FragmentLauncher with the title "Title". shown then idles the main looper so the transaction is
 * committed before the container is read. The tests cover web screens loading a URL or HTML,
 * licence and contact screens reached from links and from the menu footer, and settings deleting
 * favourites and notes after confirmation. They also cover more-tab rows opening by type, and a
 * ticket screen that rejects an empty code, trims and stores a code, and later opens straight to
 * the stored ticket.
 */
package com.meldavo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.R;
import com.meldavo.amiando.AmiandoDetailViewFragment;
import com.meldavo.amiando.AmiandoFragment;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.detailview.DetailImageViewFragment;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.menu.MenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GeneralScreensTest {

	private MainActivity main;

	@Before
	public void setUp() {
		main = AppFixture.openEvent("spring_fair");
	}

	private Fragment shown() {
		// Without idling, the transaction started by handleMeglink could still be pending, and the
		// container would still hold the previous fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private Fragment open(String meglink) {
		FragmentLauncher.handleMeglink(main, "Title", meglink, 0, null);
		return shown();
	}

	private static String text(Fragment fragment) {
		// Expects a general_text TextView in the fragment's layout; any other layout fails here.
		return ((TextView) fragment.getView().findViewById(R.id.general_text)).getText().toString();
	}

	private static String loadedUrl(Fragment fragment) {
		// Expects the fragment's root view to be the WebView itself; the cast fails for any other
		// layout.
		return shadowOf((WebView) fragment.getView()).getLastLoadedUrl();
	}

	@Test
	public void webScreensShowTheirUrlOrHtml() {
		assertEquals("https://example.org/page", loadedUrl(open("https://example.org/page")));
		assertEquals("https://media.meldavo.example/spring_fair/welcome.mp4", loadedUrl(open("meglink://general/welcome_video")));
		Fragment seroki = open("meglink://general/seroki");
		assertTrue(seroki instanceof SerokiFragment);
		assertEquals("https://seroki.meldavo.example/spring_fair", loadedUrl(seroki));

		// HTML content goes through loadDataWithBaseURL, not loadUrl, so the test reads the last
		// loaded data instead of the URL.
		FragmentLauncher.addFragmentToBackStack(main, WebviewFragment.newInstance("News", null, "<p>Doors open</p>"), "meglink://news");
		assertEquals("<p>Doors open</p>", shadowOf((WebView) shown().getView()).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void licencesAndContactOpenFromLinksAndMenuFooter() {
		assertTrue(text(open("meglink://general/licenses")).contains("Apache License, Version 2.0"));
		Fragment contact = open("meglink://general/meg");
		assertTrue(text(contact).contains("info@meldavo.example"));
		// A non-empty getUrls shows that the contact text carries link spans and is not only plain
		// text.
		assertTrue(((TextView) contact.getView().findViewById(R.id.general_text)).getUrls().length > 0);

		MenuFragment menu = null;
		// Searches every attached fragment for the menu and keeps the last match. If no menu is
		// found, the click below fails on null.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MenuFragment) {
				menu = (MenuFragment) fragment;
			}
		}
		menu.getView().findViewById(R.id.licenses).performClick();
		assertTrue(shown() instanceof LicenseFragment);
		menu.getView().findViewById(R.id.meg_text).performClick();
		assertTrue(shown() instanceof ContactMEGFragment);
	}

	@Test
	public void settingsAsksThenDeletesThePlan() {
		FavoritesAndNotesManager manager = FavoritesAndNotesManager.getInstance(main);
		manager.addItemToFavorites(DatabaseEntityAliases.SESSION, "s-1");
		manager.addNoteForItem(DatabaseEntityAliases.BOOTH, "b-1", "Visit");

		open("meglink://general/settings").getView().findViewById(R.id.general_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checked after the dialog is shown but before it is confirmed, which proves that showing
		// the dialog alone deleted nothing.
		assertTrue(manager.getFavoritesCount() > 0 && manager.getNotesCount() > 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles after confirming so that any work the button posts has finished before the counts
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, manager.getFavoritesCount());
		assertEquals(0, manager.getNotesCount());
	}

	@Test
	public void moreTabRowsOpenByType() {
		assertTrue(open("meglink://more_tab_items/m-1") instanceof DetailViewWithSectionsFragment);
		assertEquals("http://127.0.0.1:8089/programme.html", loadedUrl(open("meglink://more_tab_items/m-2")));
		assertTrue(open("meglink://more_tab_items/m-4") instanceof DetailImageViewFragment);
		// A PDF with a description opens as a detail screen.
		assertTrue(open("meglink://more_tab_items/m-8") instanceof DetailViewWithSectionsFragment);

		// This row both shows a more-tab screen with its title and starts an outside activity,
		// which is read from the started-activity queue.
		Fragment market = open("meglink://more_tab_items/m-5");
		assertTrue(market instanceof MoreTabFragment);
		assertEquals("Rate this App", ((TextView) market.getView().findViewById(R.id.general_title)).getText().toString());
		assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("market://details?id="));

		assertTrue(open("meglink://more_tab_items/m-6") instanceof MoreTabFragment);
		// Row m-6 starts a dial intent.
		assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void amiandoRefusesEmptyTicketStoresAndShowsIt() {
		Fragment entry = open("meglink://general/amiando");
		assertTrue(entry instanceof AmiandoFragment);
		// Submitting the empty field shows a toast and stores no ticket.
		entry.getView().findViewById(R.id.general_button).performClick();
		assertEquals("Please enter a ticket code.", ShadowToast.getTextOfLatestToast());
		assertNull(EventsManager.getEventSharedPreferences(main).getString(AmiandoFragment.AMIANDO_TICKET_IDENTIFIER, null));

		((TextView) entry.getView().findViewById(R.id.general_input)).setText(" T-4711 ");
		// Spaces around the code are trimmed before it is stored, and submitting replaces the
		// entry screen with the ticket screen.
		entry.getView().findViewById(R.id.general_button).performClick();
		assertEquals("T-4711", EventsManager.getEventSharedPreferences(main).getString(AmiandoFragment.AMIANDO_TICKET_IDENTIFIER, null));
		Fragment ticket = shown();
		assertTrue(ticket instanceof AmiandoDetailViewFragment);
		assertEquals("T-4711", text(ticket));

		// Pops the ticket screen; opening the same link again then goes straight to the ticket
		// view, because a code is now stored.
		main.getSupportFragmentManager().popBackStackImmediate();
		Fragment again = open("meglink://general/amiando");
		assertTrue(again instanceof AmiandoDetailViewFragment);
		assertEquals("T-4711", text(again));
	}
}
