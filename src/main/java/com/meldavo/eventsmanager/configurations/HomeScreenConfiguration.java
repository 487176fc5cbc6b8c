/*
 * Reads an event's home screen settings from the "config" JSON object: a background colour, the
 * shortcut background and foreground colours, and an ordered list of shortcuts. It can also fetch
 * an optional logo image from the event's package. populateConfigurationValues parses colours with
 * Color.parseColor, keeping both the raw strings and the int values for the shortcut colours, and
 * builds a fresh ShortcutsList on each run. A shortcut whose location points at a list or more-tab
 * entry may take its title from the database. Every title is then passed through
 * LocalizationManager before the Shortcut is stored.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenConfiguration extends EventConfiguration {

	// variables
	private int backgroundColor;
	private int shortcutsBackgroundColor;
	private int shortcutsForegroundColor;
	private String shortcutsBackgroundColorString;
	private String shortcutsForegroundColorString;
	/**
	 * Null until populateConfigurationValues runs with a non-null configuration.
	 */
	private ShortcutsList shortcutsList;

	// constructor
	public HomeScreenConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		
		// set package name
		packageName = "android_home_screen";
	}

	// method to populate all variables associated with the configuration
	@Override
	protected void populateConfigurationValues() throws JSONException {
		if (configuration != null) {
			JSONObject config = configuration.getJSONObject("config");
			// The keys background_color, shortcuts_background_color and shortcuts are required:
			// getString and getJSONArray throw JSONException when one is absent, and
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
			backgroundColor = Color.parseColor(config.getString("background_color"));
			shortcutsBackgroundColorString = config.getString("shortcuts_background_color");
			shortcutsBackgroundColor = Color.parseColor(config.getString("shortcuts_background_color"));
			// The foreground colour defaults to white and changes only when
			// shortcuts_foreground_color is present, so the string form and the int form always
			// come from the same value.
			shortcutsForegroundColorString = "#ffffff";
			shortcutsForegroundColor = Color.parseColor("#ffffff");
			if (config.has("shortcuts_foreground_color")) {
				shortcutsForegroundColorString = config.getString("shortcuts_foreground_color");
				shortcutsForegroundColor = Color.parseColor(config.getString("shortcuts_foreground_color"));
			}

			JSONArray shortcuts = config.getJSONArray("shortcuts");
			// A new list is built on each run, so populating again does not append duplicates to
			// an earlier list.
			shortcutsList = new ShortcutsList();
			for (int i = 0; i < shortcuts.length(); i++) {
				JSONObject nextShortcutInfo = shortcuts.getJSONObject(i);
				String shortcutTitle = nextShortcutInfo.getString("title");
				String shortcutLocation = nextShortcutInfo.getString("location");
				String shortcutStyle = nextShortcutInfo.getString("style");
				String shortcutNormalImageFilename = nextShortcutInfo.getString("image_normal");
				String shortcutHighlightedImageFilename = nextShortcutInfo.getString("image_highlighted");
	
				// A non-null UUID means the location refers to a database entity; only the LISTS
				// and MORE_TAB aliases look up a stored title, and any other alias keeps the JSON
				// title.
				String shortcutUuid = Utils.getUuidFromDetailViewMeglink(shortcutLocation);
				String databaseShortcutTitle = shortcutTitle;
				if (shortcutUuid != null) {	
	
					DatabaseEntityHelper.DatabaseEntityAliases alias = Utils.getDatabaseEntityAliasFromDetailViewMeglink(shortcutLocation);
					if (alias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.LISTS.name())) {
	
						// get the menu item title from the database (if available)
						databaseShortcutTitle = DatabaseUtils.getMenuItemTitleFromDatabase(MultiEventsApplication.getAppContext(), shortcutUuid, DatabaseEntityHelper.DatabaseEntityAliases.LISTS);
	
					} else if (alias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB.name())) {
	
						// get the menu item title from the database (if available)
						databaseShortcutTitle = DatabaseUtils.getMenuItemTitleFromDatabase(MultiEventsApplication.getAppContext(), shortcutUuid, DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB);
	
					}
				}
	
				// modify the title to use the translated title
				shortcutTitle = LocalizationManager.getString(databaseShortcutTitle);

				// Shortcuts are added in JSON array order, and getShortcuts returns them in that
				// order.
				Shortcut shortcut = new Shortcut(shortcutTitle, shortcutLocation, shortcutStyle, shortcutNormalImageFilename, shortcutHighlightedImageFilename);
				shortcutsList.addShortcut(shortcut);
			}
		}
	}

	// getters
	public int getBackgroundColor() {
		return backgroundColor;
	}
	public int getShortcutsBackgroundColor() {
		return shortcutsBackgroundColor;
	}
	public int getShortcutsForegroundColor() {
		return shortcutsForegroundColor;
	}
	public String getShortcutsBackgroundColorString() {
		return shortcutsBackgroundColorString;
	}
	public String getShortcutsForegroundColorString() {
		return shortcutsForegroundColorString;
	}
	public ShortcutsList getShortcutsList() {
		return shortcutsList;
	}	


	// method to get the event logo image (optional)
	public Bitmap getEventLogoImage() {
		// Looks for home_screen.png in this configuration's package; returns null when
		// PackageManager gives no file, otherwise the bitmap decoded from its absolute path.
		File file = PackageManager.getInstance().getFile(eventIdentifier, packageName, "home_screen.png");
		if (file == null) {
			return null;
		} else {
			return Utils.getDecodedBitmapFromFile(file.getAbsolutePath());
		}
	}
	
	
	// subclasses
	public class ShortcutsList {
		
		/**
		 * Inner, non-static class, so each list belongs to a HomeScreenConfiguration instance;
		 * addShortcut is private yet callable from the enclosing class, while getShortcuts hands
		 * out the live list rather than a copy.
		 */
		private ArrayList<Shortcut> shortcuts;
		
		public ShortcutsList() {
			shortcuts = new ArrayList<Shortcut>();
		}
		
		private void addShortcut(Shortcut shortcut) {
			shortcuts.add(shortcut);
		}

		public ArrayList<Shortcut> getShortcuts() {
			return shortcuts;
		}		
	}
	
	/**
	 * Values are set only in the constructor and read through getters; the title arrives already
	 * resolved from the database where applicable and translated.
	 */
	public class Shortcut {
		
		private String title;
		private String location;
		private String style;
		private String normalImageFile;
		private String highlightedImageFile;
		
		public Shortcut(String title, String location, String style, String normalImageFile, String highlightedImageFile) {
			this.title = title;
			this.location = location;
			this.style = style;
			this.normalImageFile = normalImageFile;
			this.highlightedImageFile = highlightedImageFile;
		}
		
		public String getTitle() {
			return title;
		}
		public String getLocation() {
			return location;
		}
		public String getStyle() {
			return style;
		}
		public String getNormalImageFile() {
			return normalImageFile;
		}
		public String getHighlightedImageFile() {
			return highlightedImageFile;
		}
		
	}

}
