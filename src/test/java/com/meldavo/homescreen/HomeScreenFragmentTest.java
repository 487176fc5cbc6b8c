/*
 * Opens the spring_fair event through the shared fixture and checks its home screen. The home
 * fragment must fill the main container and give the activity the event title. It must paint its
 * background and shortcut grid in the configured colours, show a logo and list six shortcuts.
 * Tapping the Exhibitors shortcut must replace the screen with the exhibitors list, pushed under
 * its meglink name.
 */
package com.meldavo.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.R;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenFragmentTest {

	@Test
	public void showsShortcutsOnConfiguredColoursWithLogoAndTapOpensTheScreen() {
		MainActivity activity = AppFixture.openEvent("spring_fair");
		Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(home instanceof HomeScreenFragment);
		assertEquals("Spring Fair 2027", activity.getTitle().toString());

		View view = home.getView();
		assertEquals(Color.parseColor("#f2f2f2"), ((ColorDrawable) view.getBackground()).getColor());
		assertNotNull(((ImageView) view.findViewById(R.id.home_screen_logo)).getDrawable());
		GridView grid = (GridView) view.findViewById(R.id.home_screen_grid);
		assertEquals(Color.parseColor("#2e7d32"), ((ColorDrawable) grid.getBackground()).getColor());
		assertEquals(6, grid.getAdapter().getCount());

		// Position 1 is the Exhibitors shortcut in the configured order; a null convertView makes
		// the adapter inflate a fresh row, not reuse one.
		View exhibitors = grid.getAdapter().getView(1, null, grid);
		assertEquals("Exhibitors", ((TextView) exhibitors.findViewById(R.id.home_text)).getText().toString());
		BitmapDrawable icon = (BitmapDrawable) exhibitors.findViewById(R.id.home_image).getBackground();
		assertNotNull(icon.getBitmap());
		// The icon is expected tinted white through an SRC_IN filter, which keeps the bitmap's
		// alpha shape and replaces its colour.
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), icon.getColorFilter());

		exhibitors.performClick();
		// The tap's fragment transaction runs through the main looper, so the looper is advanced
		// by half a second before the container is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ListViewFragment);
		// The link must be back-stack entry 0, so the home screen itself is not an entry of the
		// back stack; the entry is named by the meglink the shortcut opened.
		assertEquals("meglink://companies/collection", activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());
	}
}
