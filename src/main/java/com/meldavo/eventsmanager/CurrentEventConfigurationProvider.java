/*
 * Static accessors for the current event's values. Each call fetches the current event from
 * EventsManager anew, so results follow whichever event is current at the time of the call. Plain
 * settings come from the event's settings JSON, where a missing string gives null and a missing
 * flag gives false. Banner values come from the event's sub-package configurations through
 * getConfiguration, and the banner image comes from a file in that package.
 */
package com.meldavo.eventsmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.eventsmanager.configurations.MenuConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The current event's settings (from the app configuration) and sub-package values.
 */
public class CurrentEventConfigurationProvider {

	/**
	 * Null while no event is current; only getEventIcon and getEventDisplayName check for that.
	 */
	private static Event event() {
		return EventsManager.getInstance().getCurrentEvent();
	}

	private static String setting(String key) {
		// Null rather than an empty string for a missing key, so an absent setting can be told
		// apart from a blank one.
		return event().settings.optString(key, null);
	}

	private static boolean isEnabled(String key) {
		// False when the key is missing.
		return event().settings.optBoolean(key);
	}

	public static int getEventPrimaryColor() {
		// Expects a colour string that Color.parseColor accepts, such as #RRGGBB.
		return Color.parseColor(setting("primary_color"));
	}

	public static int getEventFontColor() {
		return Color.parseColor(setting("font_color"));
	}

	/** The current event's icon; the app icon while no event is open. */
	public static Bitmap getEventIcon() {
		// The icon file is decoded again on every call.
		return event() != null ? event().getIcon() : Utils.getDecodedBitmapFromResources(MultiEventsApplication.getAppContext(), R.drawable.icon);
	}

	/** The current event's display name; the app's name while no event is open. */
	public static String getEventDisplayName() {
		return event() != null ? setting("display_name") : ApplicationManager.getApplicationName(MultiEventsApplication.getAppContext());
	}

	public static int getHomeScreenShortcutsForegroundColor() {
		return ((HomeScreenConfiguration) event().getConfiguration("android_home_screen")).getShortcutsForegroundColor();
	}

	public static List<MenuConfiguration.MenuSection> getMenuJson() {
		MenuConfiguration.Menu menu = ((MenuConfiguration) event().getConfiguration("android_menu")).getMenu();
		// An empty list, not null, when the menu package holds no menu.
		return menu != null ? menu.getMenuSections() : new ArrayList<MenuConfiguration.MenuSection>();
	}

	/** Favourites tab order as DatabaseEntityAliases names. */
	public static String[] getFavoritesListTabsOrderArray() {
		JSONArray order = event().settings.optJSONArray("favorites_tabs_order");
		// One string per array entry, kept in configuration order.
		String[] result = new String[order.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = order.optString(i);
		}
		return result;
	}

	private static JSONObject bottomBanner() {
		// The package's config object, or null when the package is absent.
		return event().getConfiguration("android_bottom_banner_ads").getConfig();
	}

	public static boolean isBottomBannerAdsEnabled() {
		// Enabled simply means the banner package is present for this event.
		return bottomBanner() != null;
	}

	public static Bitmap getBottomBannerAdsImage() {
		// Loads the file named by the config's image value from the banner package; a missing file
		// gives null without any decoding.
		File file = PackageManager.getInstance().getFile(event().getIdentifier(), "android_bottom_banner_ads", bottomBanner().optString("image"));
		return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public static String getBottomBannerAdsLink() {
		// Call only while the banner package is present, since bottomBanner() is null otherwise.
		return bottomBanner().optString("link");
	}

	public static boolean isTableBannerAdsEnabled() {
		// Same rule as the bottom banner: enabled when the table banner package has a config.
		return event().getConfiguration("android_table_banner_ads").getConfig() != null;
	}

	public static String getDocumentsPassword() {
		// DialogUtils compares the entered text with this value exactly.
		return setting("documents_password");
	}

	public static String getWelcomeVideoUrl() {
		return setting("welcome_video_url");
	}

	public static String getSerokiUrl() {
		return setting("seroki_url");
	}

	public static boolean isDocumentsPasswordEnabled() {
		return isEnabled("documents_password_enabled");
	}

	public static boolean isExhibitorLocationFilterEnabled() {
		return isEnabled("exhibitor_location_filter_enabled");
	}

	public static boolean isDeleteFavoritesEnabled() {
		return isEnabled("delete_favorites_enabled");
	}

	public static boolean isFavoritesFilterEnabled() {
		return isEnabled("favorites_filter_enabled");
	}

	public static boolean isMapFavoritesEnabled() {
		return isEnabled("map_favorites_enabled");
	}

	public static boolean isSearchInDescriptionsEnabled() {
		return isEnabled("search_in_descriptions_enabled");
	}

	public static boolean isShowDateSelectorEnabled() {
		return isEnabled("show_date_selector_enabled");
	}

	public static boolean isSessionsTimetableScreenEnabled() {
		return isEnabled("sessions_timetable_screen_enabled");
	}
}
