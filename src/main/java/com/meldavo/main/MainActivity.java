package com.meldavo.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.homescreen.HomeScreenAdapter;
import com.meldavo.homescreen.HomeScreenHelpOverlayActivity;
import com.meldavo.menu.MenuFragment;
import com.meldavo.sensorberg.BeaconsConstants;
import com.meldavo.sensorberg.BeaconsManager;
import com.meldavo.sensorberg.BeaconsStartScreenActivity;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.SaveMapBinariesToInternalStorage;

/**
 * The event screen: the shown screen in R.id.fragment_container, the drawer menu and the shortcuts
 * bar. It opens on the home screen, with the link it was started with on top.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Links of another event go back through the events list.
	 */
	private BroadcastReceiver launchEventsListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FragmentUtils.launchEventsList(MainActivity.this, intent.getStringExtra("MULTI_EVENT_LAUNCH_EVENTS_LIST_MEGLINK"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(CurrentEventConfigurationProvider.getEventPrimaryColor()));
		// The options menu belongs to the shown screen, so it is rebuilt whenever the screen changes.
		getSupportFragmentManager().addOnBackStackChangedListener(this::supportInvalidateOptionsMenu);
		registerReceiver(launchEventsListReceiver, new IntentFilter("MULTI_EVENT_LAUNCH_EVENTS_LIST"));
		refreshShortcutsBar(this);

		if (savedInstanceState == null) {
			BaseFragment homeScreen = FragmentLauncher.getFragmentFromMeglink(this,
					CurrentEventConfigurationProvider.getEventDisplayName(), "meglink://home_screen/collection", 0, null);
			homeScreen.setTitleUpdateAllowed(true);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, homeScreen)
					.replace(R.id.menu_container, new MenuFragment()).commit();
			String meglink = getIntent().getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK");
			// A link that names only the event opens it on the home screen.
			if ("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT".equals(getIntent().getAction()) && !meglink.matches(".*://events/[^/]*/?")) {
				FragmentLauncher.handleMeglink(this, null, meglink, 0, null);
			}
			showStartScreens();
			new SaveMapBinariesToInternalStorage(getApplicationContext()).execute();
		}
	}

	/**
	 * Leaving the event screen stores the favourites and notes, so that every change is on disk.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		FavoritesAndNotesManager.getInstance(this).storeFavoritesAndNotesToDisk();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(launchEventsListReceiver);
		super.onDestroy();
	}

	/**
	 * The beacons intro comes first while beacons can run and it was not shown; otherwise the home
	 * screen help until it has been closed once.
	 */
	private void showStartScreens() {
		SharedPreferences preferences = EventsManager.getEventSharedPreferences(this);
		if (BeaconsManager.getInstance(getApplicationContext()).isSDKAvailable()
				&& !preferences.getBoolean(BeaconsConstants.BEACONS_START_SCREEN_DISPLAYED, false)) {
			startActivity(new Intent(this, BeaconsStartScreenActivity.class));
		} else if (!preferences.getBoolean("homeHelpDisplayed", false)) {
			startActivity(new Intent(this, HomeScreenHelpOverlayActivity.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment != null) {
			//Forward the call to the displayed fragment.
			ActionBarMenu actionbarMenu = new ActionBarMenu(menu, getResources(), this);
			fragment.onCreateOptionsMenu(actionbarMenu, getMenuInflater());
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens and closes the drawer.
		if (item.getItemId() == android.R.id.home) {
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawers();
			} else {
				drawerLayout.openDrawer(GravityCompat.START);
			}
			return true;
		}
		boolean handled = false;
		//Forward the call to the displayed fragment.
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment != null) {
			fragment.onOptionsItemSelected(item);
			handled = true;
		}
		return handled;
	}

	public static void refreshShortcutsBarFavoritesAndNotes(Context context) {
		refreshShortcutsBar(context);
	}

	public static void refreshShortcutsBarFavorites(Context context) {
		refreshShortcutsBar(context);
	}

	public static void refreshShortcutsBarNotesOnly(Context context) {
		refreshShortcutsBar(context);
	}

	public static void refreshShortcutsBarFavoritesOnly(Context context) {
		refreshShortcutsBar(context);
	}

	/**
	 * Redraws the bar of home screen shortcuts (no-op outside the event screen).
	 */
	private static void refreshShortcutsBar(Context context) {
		LinearLayout bar = context instanceof Activity ? (LinearLayout) ((Activity) context).findViewById(R.id.shortcuts_bar) : null;
		if (bar != null) {
			HomeScreenConfiguration configuration = (HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent()
					.getConfiguration("android_home_screen");
			bar.setBackgroundColor(configuration.getShortcutsBackgroundColor());
			HomeScreenAdapter adapter = new HomeScreenAdapter(context, configuration.getShortcutsList().getShortcuts(), true);
			bar.removeAllViews();
			for (int i = 0; i < adapter.getCount(); i++) {
				bar.addView(adapter.getView(i, null, bar));
			}
		}
	}

	/**
	 * Marks the shortcut whose link holds the uuid (a null uuid clears the mark).
	 */
	public static void setShortcutSelected(String uuid, FragmentActivity activity) {
		LinearLayout bar = (LinearLayout) activity.findViewById(R.id.shortcuts_bar);
		if (bar != null) {
			for (int i = 0; i < bar.getChildCount(); i++) {
				View shortcutView = bar.getChildAt(i);
				String location = ((HomeScreenConfiguration.Shortcut) shortcutView.getTag()).getLocation();
				boolean selected = uuid != null && location.contains(uuid);
				shortcutView.setSelected(selected);
				shortcutView.setBackgroundColor(selected
						? ColorUtils.setAlphaComponent(CurrentEventConfigurationProvider.getHomeScreenShortcutsForegroundColor(), 0x50) : Color.TRANSPARENT);
			}
		}
	}
}
