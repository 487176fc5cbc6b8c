package com.meldavo.eventsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.eventsmanager.configurations.DetailScreensConfiguration;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.eventsmanager.configurations.MenuConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.provider.MultiEventContentProvider;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

	/**
	 * In the background downloads each package whose version on the update server
	 * (GET <base>events/<event>/<package>/version, a plain number) is newer than its config.json version:
	 * <base>events/<event>/<package>/<package>.tar, holding <package>/..., is extracted into the package's
	 * update directory. The downloaded packages are then installed on the main thread.
	 */
	public void checkForUpdates(Context context) {
		final Context app = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				final EventsManager manager = EventsManager.getInstance();
				String base = manager.getSetting("update_server_url") + "events/" + identifier + "/";
				final ArrayList<String> downloaded = new ArrayList<String>();
				for (File current : new File(manager.getEventsContentDirectory(), identifier).listFiles()) {
					String name = current.getName();
					try {
						File config = new File(current, "config.json");
						if (!config.exists() || EventsManager.downloadVersion(base + name + "/version")
								<= Utils.getJSONObjectFromJSONFile(config).optInt("version")) {
							continue;
						}
						File update = PackageManager.getInstance().getSubpackageUpdateDirectory(identifier, name);
						update.mkdirs();
						manager.updateEventsContentStatusFlag();
						File tar = new File(update.getParentFile(), name + ".tar");
						HttpsNetworkManager.copyUrlToFile(base + name + "/" + name + ".tar", tar);
						EventsManager.extractTar(new FileInputStream(tar), update);
						downloaded.add(name);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						for (String name : downloaded) {
							installPackage(app, name);
						}
						Utils.deleteRecursive(new File(manager.getEventsContentDirectory(), identifier + "/updates"));
						manager.updateEventsContentStatusFlag();
					}
				});
			}
		}.start();
	}

	/**
	 * Keeps the current package in <events>/<event>/tmp/ while the update moves into place; android_data takes
	 * the user's rows along and is restored when the new database cannot be read.
	 */
	private void installPackage(Context context, String name) {
		boolean data = name.equals("android_data");
		if (data) {
			// Copies the user's rows into the new database and closes the current one.
			DatabaseUtils.copyUserDataOnAllAvailableLanguageUpdateDatabases(context);
		}
		File current = PackageManager.getInstance().getSubpackageDirectory(identifier, name);
		File tmp = new File(current.getParentFile(), "tmp/" + name);
		Utils.deleteRecursive(tmp);
		tmp.getParentFile().mkdirs();
		current.renameTo(tmp);
		new File(PackageManager.getInstance().getSubpackageUpdateDirectory(identifier, name), name).renameTo(current);
		getConfiguration(name).update();
		if (data) {
			try {
				MultiEventContentProvider.openDatabase(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!DatabaseUtils.isDatabaseReadable(context)) {
				DatabaseUtils.restoreDataPackageAfterUnsuccessfulUpdate(context);
				return;
			}
		}
		Utils.deleteRecursive(tmp);
		context.sendBroadcast(new Intent("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED").putExtra("BROADCAST_PARAM_PACKAGE_NAME", name));
	}
}
