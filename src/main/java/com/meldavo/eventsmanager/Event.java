package com.meldavo.eventsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.eventsmanager.configurations.DetailScreensConfiguration;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.eventsmanager.configurations.MenuConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event of the app configuration: identifier, name, icon, start and end, time zone, its settings and
 * its sub-package configurations.
 */
public class Event {

	private String identifier;
	private String name;
	private String icon;
	private TimeZone timeZone;
	long startTime;
	long endTime;
	JSONObject settings;
	private long selectedDay;
	private HashMap<String, EventConfiguration> configurations = new HashMap<String, EventConfiguration>();

	Event(JSONObject json) throws Exception {
		identifier = json.getString("identifier");
		name = json.getString("name");
		icon = json.getString("icon");
		timeZone = TimeZone.getTimeZone(json.getString("time_zone"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		format.setTimeZone(timeZone);
		startTime = format.parse(json.getString("start")).getTime();
		endTime = format.parse(json.getString("end")).getTime();
		settings = json.getJSONObject("settings");
	}

	/** Version of the current event's data (table VERSION), or null when unreadable. */
	public static String getVersion(Context context) {
		try {
			Cursor c = context.getContentResolver().query(Uri.withAppendedPath(MultiEventsApplication.getInstance().getContentURI(), "VERSION"), new String[] { "version" }, null, null, null);
			String version = c != null && c.moveToFirst() ? c.getString(0) : null;
			if (c != null) {
				c.close();
			}
			return version;
		} catch (Exception e) {
			return null;
		}
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public Bitmap getIcon() {
		return BitmapFactory.decodeFile(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath() + icon);
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	/** The sub-package's configuration, loaded on first use. */
	public EventConfiguration getConfiguration(String packageName) {
		EventConfiguration configuration = configurations.get(packageName);
		if (configuration == null) {
			if (packageName.equals("android_menu")) {
				configuration = new MenuConfiguration(identifier);
			} else if (packageName.equals("android_home_screen")) {
				configuration = new HomeScreenConfiguration(identifier);
			} else if (packageName.equals("android_detail_screens")) {
				configuration = new DetailScreensConfiguration(identifier);
			} else if (packageName.equals("android_data")) {
				configuration = new DataConfiguration(identifier);
			} else {
				configuration = new EventConfiguration(identifier) {
					@Override
					protected void populateConfigurationValues() {
					}
				};
				configuration.packageName = packageName;
			}
			configuration.update();
			configurations.put(packageName, configuration);
		}
		return configuration;
	}

	public void deleteCurrentAndUpdatePackageFiles(String packageName) {
		Utils.deleteRecursive(PackageManager.getInstance().getSubpackageDirectory(identifier, packageName));
		Utils.deleteRecursive(PackageManager.getInstance().getSubpackageUpdateDirectory(identifier, packageName));
	}

	/** Moves the backup <events>/<event>/tmp/<package>/ back into place. */
	public void renameTmpToCurrentPackageFile(String packageName) {
		File current = PackageManager.getInstance().getSubpackageDirectory(identifier, packageName);
		new File(current.getParentFile(), "tmp/" + packageName).renameTo(current);
	}

	/** The day chosen in the sessions day selector; the event's first day until one is chosen. */
	public long getSelectedDay(Context context) {
		return selectedDay != 0 ? selectedDay : startTime;
	}

	public void setSelectedDay(long millis) {
		selectedDay = millis;
	}

	/** The EVENT row of the event's database, or null. */
	public ContentValues getSelectedEvent(Context context) {
		return DatabaseUtils.getFirstRowValues(context, DatabaseEntityAliases.EVENT, null, null, null);
	}

	/** Event package downloads come with the update server; until then no event package update is found. */
	public void checkForUpdates(Context context) {
	}
}
