/*
 * Keeps the app-wide configuration, the events built from it and the event the user has open, as
 * one instance created on first use. At start it reads app_config.json from storage, if the file
 * is present, and builds the events. To apply a new package, extractAppConfigurationPackage,
 * loadDynamicAppConfiguration and prepareEvents must run in that order. A background check
 * compares the server's version number with the loaded one and downloads a newer package for the
 * next extraction. The static helpers for reading a version, extracting a tar and writing a file
 * are also used by Event and EventConfiguration.
 */
package com.meldavo.eventsmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.sensorberg.BeaconsManager;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.Utils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Holds the app configuration (app_config/app_config.json), the events it lists and the current event.
 */
public class EventsManager {

	/**
	 * Created on the first getInstance call.
	 */
	private static EventsManager instance;

	/**
	 * Application context by default; setContext replaces it. It is used for assets, broadcasts
	 * and beacons.
	 */
	private Context context;
	private File appConfigurationDirectory;
	private File eventsContentDirectory;
	private String eventsContentBundleFilePathInAssets;
	/**
	 * Serves as the asset path of the bundled package, as the file name of the downloaded package
	 * in the storage root and as the file name on the server.
	 */
	private String eventsConfigurationPackageFilePathInAssets;
	/**
	 * Empty until a configuration loads, so the getters that use opt methods return defaults
	 * instead of throwing.
	 */
	private JSONObject appConfiguration = new JSONObject();
	private ArrayList<Event> events = new ArrayList<Event>();
	private Event currentEvent;
	/**
	 * Set only by updateEventsContentStatusFlag.
	 */
	private boolean eventContentBeingDownloadedOrExtracted;

	/** A new process starts with the configuration stored by an earlier launch, if there is one. */
	private EventsManager() {
		context = MultiEventsApplication.getAppContext();
		appConfigurationDirectory = new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath());
		eventsContentDirectory = new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath());
		// prepareEvents runs only when the file parses; otherwise the events list stays empty.
		if (new File(appConfigurationDirectory, "app_config.json").exists() && loadDynamicAppConfiguration()) {
			prepareEvents();
		}
	}

	public static EventsManager getInstance() {
		if (instance == null) {
			instance = new EventsManager();
		}
		return instance;
	}

	/** Preferences of the current event. */
	public static SharedPreferences getEventSharedPreferences(Context context) {
		// One preferences file per event identifier, so values such as the documents login stay
		// with their event.
		return context.getSharedPreferences("event_" + currentEventIdentifier(), Context.MODE_PRIVATE);
	}

	public static SharedPreferences getEventNotesSharedPreferences(Context context) {
		return context.getSharedPreferences("event_notes_" + currentEventIdentifier(), Context.MODE_PRIVATE);
	}

	private static String currentEventIdentifier() {
		Event event = getInstance().getCurrentEvent();
		return event != null ? event.getIdentifier() : "";
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setAppConfigurationDirectory(File directory) {
		appConfigurationDirectory = directory;
	}

	public void setEventsContentDirectory(File directory) {
		eventsContentDirectory = directory;
	}

	public File getEventsContentDirectory() {
		return eventsContentDirectory;
	}

	public void setEventsContentBundleFilePathInAssets(String path) {
		eventsContentBundleFilePathInAssets = path;
	}

	public String getEventsContentBundleFilePathInAssets() {
		return eventsContentBundleFilePathInAssets;
	}

	public void setEventsConfigurationPackageFilePathInAssets(String path) {
		eventsConfigurationPackageFilePathInAssets = path;
	}

	/**
	 * Extracts the app configuration package into the app configuration directory: the bundled one from the
	 * assets, or a downloaded one saved under that name in the storage root.
	 */
	public boolean extractAppConfigurationPackage(boolean fromAssets) {
		try {
			// The downloaded package is looked up beside the configuration directory, under the
			// same name as the asset.
			InputStream in = fromAssets ? context.getAssets().open(eventsConfigurationPackageFilePathInAssets)
					: new FileInputStream(new File(appConfigurationDirectory.getParentFile(), eventsConfigurationPackageFilePathInAssets));
			// Existing files are overwritten by entries of the same name; files absent from the
			// package are kept.
			extractTar(in, appConfigurationDirectory);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean loadDynamicAppConfiguration() {
		try {
			// When parsing fails, the previously loaded configuration stays in place.
			appConfiguration = Utils.getJSONObjectFromJSONFile(new File(appConfigurationDirectory, "app_config.json"));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Builds the events of the configuration; the current event is kept by its identifier. */
	public boolean prepareEvents() {
		try {
			// Built in a separate list and swapped in only after every event parses, so one bad
			// entry leaves the old list untouched.
			ArrayList<Event> prepared = new ArrayList<Event>();
			JSONArray list = appConfiguration.getJSONArray("events");
			for (int i = 0; i < list.length(); i++) {
				prepared.add(new Event(list.getJSONObject(i)));
			}
			events = prepared;
			if (currentEvent != null) {
				// Looked up again by identifier so the current event points into the new list; it
				// becomes null when its identifier is gone.
				currentEvent = getEventWithIdentifier(currentEvent.getIdentifier());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public ArrayList<Event> getEvents() {
		return events;
	}

	public Event getCurrentEvent() {
		return currentEvent;
	}

	/** Beacons resume for the opened event when the app, the device and the user allow them. */
	public void setCurrentEvent(Event event) {
		currentEvent = event;
		if (event != null && BeaconsManager.getInstance(context).isSDKEnabled()) {
			MultiEventsApplication.getInstance().initializeBeacons();
		}
	}

	public Event getEventWithIdentifier(String identifier) {
		for (Event event : events) {
			// The first match wins when identifiers repeat; null when nothing matches, including
			// for a null identifier.
			if (event.getIdentifier().equals(identifier)) {
				return event;
			}
		}
		return null;
	}

	public Event getEventFromMeglink(String meglink) {
		return getEventWithIdentifier(Utils.getEventIdentifierFromMeglink(meglink));
	}

	/** A value of the app configuration, or null. */
	public String getSetting(String key) {
		return appConfiguration.optString(key, null);
	}

	public JSONObject getAppStrings() {
		return appConfiguration.optJSONObject("strings");
	}

	public boolean isEventsListEnabled() {
		return appConfiguration.optBoolean("events_list_enabled");
	}

	public int getPrimaryColor() {
		// Black when the key is missing.
		return Color.parseColor(appConfiguration.optString("primary_color", "#000000"));
	}

	public String getAppType() {
		return getSetting("app_type");
	}

	public boolean isAppRatingEnabled() {
		return appConfiguration.optBoolean("app_rating_enabled");
	}

	public int getAppRatingNoOfUses() {
		return appConfiguration.optInt("app_rating_no_of_uses");
	}

	public boolean isBeaconsEnabled() {
		return appConfiguration.optBoolean("beacons_enabled");
	}

	public String getBeaconsApiKey() {
		return getSetting("beacons_api_key");
	}

	public boolean isCurrentEventRunningNow() {
		long now = System.currentTimeMillis();
		// Both ends count as running.
		return currentEvent.startTime <= now && now <= currentEvent.endTime;
	}

	public float getTotalEventDays() {
		// Fractional days: a start at 10:00 and an end two days later at 16:00 is 54 hours, giving
		// 2.25.
		return (currentEvent.endTime - currentEvent.startTime) / (float) DateUtils.DAY_IN_MILLIS;
	}

	public long getEventStartTimeInMillis() {
		return currentEvent.startTime;
	}

	/** Event content counts as busy while a downloaded event package waits in an updates directory. */
	public void updateEventsContentStatusFlag() {
		// Worked out from disk on every call: true when any event has an updates directory.
		eventContentBeingDownloadedOrExtracted = false;
		for (Event event : events) {
			eventContentBeingDownloadedOrExtracted |= new File(eventsContentDirectory, event.getIdentifier() + "/updates").exists();
		}
	}

	public boolean eventContentIsBeingDownloadedOrExtracted() {
		return eventContentBeingDownloadedOrExtracted;
	}

	/**
	 * In the background asks the update server (setting update_server_url) for the newest app configuration
	 * version (GET <base>app_config/version, a plain number); when it is newer than the loaded one, downloads
	 * <base>app_config/android_app_config.tar to the storage root, where extractAppConfigurationPackage(false)
	 * reads it.
	 */
	public void checkAndDownloadAppConfigurationUpdates(final boolean requestedByUser) {
		// Sent on the calling thread, before the check starts.
		context.sendBroadcast(new Intent("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED"));
		new Thread() {
			@Override
			public void run() {
				try {
					String base = getSetting("update_server_url") + "app_config/";
					// A missing local version counts as 0; for example, a server answer of 5
					// against a loaded 4 triggers the download. A failed or unparsable request
					// throws and leads to the FAILED broadcast.
					boolean updateExists = downloadVersion(base + "version") > appConfiguration.optInt("version");
					if (updateExists) {
						// Downloads only; nothing is extracted or reloaded in this method.
						HttpsNetworkManager.copyUrlToFile(base + eventsConfigurationPackageFilePathInAssets,
								new File(appConfigurationDirectory.getParentFile(), eventsConfigurationPackageFilePathInAssets));
					}
					// Also sent when updateExists is false, so every successful check ends with
					// this broadcast.
					context.sendBroadcast(new Intent("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED").putExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", updateExists));
				} catch (Exception e) {
					e.printStackTrace();
					context.sendBroadcast(new Intent("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED").putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", requestedByUser));
				}
			}
		}.start();
	}

	/** The version number the update server answers at url. */
	static int downloadVersion(String url) throws IOException {
		File file = File.createTempFile("version", null);
		try {
			HttpsNetworkManager.copyUrlToFile(url, file);
			// The whole body is trimmed and parsed as a decimal int, so a body of 7 with a
			// trailing newline gives 7; any other text throws NumberFormatException.
			return Integer.parseInt(new String(Files.readAllBytes(file.toPath())).trim());
		} finally {
			// Deleted even when the download or the parse fails.
			file.delete();
		}
	}

	/** Extracts a tar stream into the directory. */
	public static void extractTar(InputStream in, File directory) throws IOException {
		TarArchiveInputStream tar = new TarArchiveInputStream(in);
		try {
			TarArchiveEntry entry;
			while ((entry = tar.getNextEntry()) != null) {
				// Entry names are taken as paths relative to directory.
				File file = new File(directory, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parents are created because a tar may list a file before its directory
					// entry, or leave that entry out.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					// Copies only the current entry's bytes, because the tar stream ends at the
					// entry's boundary.
					IOUtils.copy(tar, out);
					out.close();
				}
			}
		} finally {
			// Closing the tar stream also closes the stream that was passed in.
			tar.close();
		}
	}

	static void writeFile(File file, String text) throws IOException {
		OutputStream out = new FileOutputStream(file);
		// Always UTF-8, whatever the device default, and it replaces the file's previous contents.
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
