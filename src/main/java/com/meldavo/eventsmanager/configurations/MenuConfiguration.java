/*
 * Builds an event's navigation menu from the "menu" array in the "config" JSON object into a Menu
 * of MenuSection objects, each holding MenuItem entries, all kept in JSON order.
 * populateConfigurationValues creates a fresh Menu on each run. Every section needs a title, while
 * expandable and expanded default to true and items may be left out. For an item whose location
 * yields a UUID, a LISTS or MORE_TAB alias swaps in the title stored in the database, and the
 * result is then translated through LocalizationManager.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuConfiguration extends EventConfiguration {

	// variables
	private Menu menu;

	// constructor
	public MenuConfiguration(String eventIdentifier) {
		super(eventIdentifier);

		// set package name
		packageName = "android_menu";
	}

	// method to populate all variables associated with the configuration
	@Override
	protected void populateConfigurationValues() throws JSONException {
		if (configuration != null) {
			JSONObject config = configuration.getJSONObject("config");
			// Replaced, not cleared, on each run; getMenu returns null until a non-null
			// configuration has been populated.
			menu = new Menu();

			JSONArray sections = config.getJSONArray("menu");
			for (int i = 0; i < sections.length(); i++) {
				JSONObject nextMenuSectionInfo = sections.getJSONObject(i);

				String menuSectionTitle = nextMenuSectionInfo.getString("title");
				// An absent flag defaults to true, so a section with neither key is both
				// expandable and expanded; a value that getBoolean cannot read as a boolean throws
				// JSONException.
				boolean menuSectionExpandable = true;
				if (nextMenuSectionInfo.has("expandable")) {
					menuSectionExpandable = nextMenuSectionInfo.getBoolean("expandable");
				}
				boolean menuSectionExpanded = true;
				if (nextMenuSectionInfo.has("expanded")) {
					menuSectionExpanded = nextMenuSectionInfo.getBoolean("expanded");
				}
				MenuSection menuSection = new MenuSection(menuSectionTitle, menuSectionExpandable, menuSectionExpanded);

				// Without items the section is still added, with an empty item list.
				if (nextMenuSectionInfo.has("items")) {
					JSONArray menuItems = nextMenuSectionInfo.getJSONArray("items");
					for (int j = 0; j < menuItems.length(); j++) {
						JSONObject nextMenuItemInfo = menuItems.getJSONObject(j);
						String menuItemTitle = nextMenuItemInfo.getString("title");
						// The keys title, location, style and image_normal are required per item;
						// a missing key throws JSONException, which stops population and leaves
						// menu with only the sections already added.
						String menuItemLocation = nextMenuItemInfo.getString("location");
						String menuItemStyle = nextMenuItemInfo.getString("style");
						// With no UUID, or with an alias other than LISTS or MORE_TAB, the JSON
						// title is kept; either way the title then goes through
						// LocalizationManager.getString.
						String menuItemUuid = Utils.getUuidFromDetailViewMeglink(menuItemLocation);
						String databaseMenuItemTitle = menuItemTitle;					
						if (menuItemUuid != null) {
	
							DatabaseEntityHelper.DatabaseEntityAliases alias = Utils.getDatabaseEntityAliasFromDetailViewMeglink(menuItemLocation);
							if (alias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.LISTS.name())) {
								// get the menu item title from the database (if available)
								databaseMenuItemTitle = DatabaseUtils.getMenuItemTitleFromDatabase(MultiEventsApplication.getAppContext(), menuItemUuid, DatabaseEntityHelper.DatabaseEntityAliases.LISTS);
	
							} else if (alias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB.name())) {
								// get the menu item title from the database (if available)
								databaseMenuItemTitle = DatabaseUtils.getMenuItemTitleFromDatabase(MultiEventsApplication.getAppContext(), menuItemUuid, DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB);
	
							}
						}
	
						// modify the title to use the translated title
						menuItemTitle = LocalizationManager.getString(databaseMenuItemTitle);
	
						String menuItemNormalImageFilename = nextMenuItemInfo.getString("image_normal");
						MenuItem menuItem = new MenuItem(menuItemTitle, menuItemLocation, menuItemStyle, menuItemNormalImageFilename);
						menuSection.addMenuItem(menuItem);
					}
				}

				menu.addMenuSection(menuSection);
			}
		}
	}

	// getter
	public Menu getMenu() {
		return menu;
	}

	// subclasses
	public class Menu {

		private ArrayList<MenuSection> menuSections;

		public Menu() {
			menuSections = new ArrayList<MenuSection>();
		}

		/**
		 * Private, yet callable from the enclosing class; getMenuSections hands out the live list,
		 * not a copy.
		 */
		private void addMenuSection(MenuSection menuSection) {
			menuSections.add(menuSection);
		}

		public ArrayList<MenuSection> getMenuSections() {
			return menuSections;
		}
	}

	public class MenuSection {

		private String title;
		private boolean expandable;
		private boolean expanded;
		private ArrayList<MenuItem> menuItems;

		public MenuSection(String title, boolean expandable, boolean expanded) {
			this.title = title;
			this.expandable = expandable;
			this.expanded = expanded;
			menuItems = new ArrayList<MenuItem>();
		}

		public String getTitle() {
			return title;
		}
		public boolean isExpandable() {
			return expandable;
		}
		public boolean isExpanded() {
			return expanded;
		}
		public ArrayList<MenuItem> getMenuItems() {
			return menuItems;
		}

		/**
		 * Public, unlike Menu.addMenuSection, so code holding a section can add items after
		 * population.
		 */
		public void addMenuItem(MenuItem menuItem) {
			menuItems.add(menuItem);
		}

	}

	/**
	 * Values are set only in the constructor; the title arrives already resolved and translated,
	 * and only the normal image filename is kept.
	 */
	public class MenuItem {
		
		private String title;
		private String location;
		private String style;
		private String imageFilename;

		public MenuItem(String title, String location, String style, String imageFilename) {
			this.title = title;
			this.location = location;
			this.style = style;
			this.imageFilename = imageFilename;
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
		public String getImageFilename() {
			return imageFilename;
		}	
	}
	
}
