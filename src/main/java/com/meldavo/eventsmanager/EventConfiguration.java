package com.meldavo.eventsmanager;

import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Configuration of one event sub-package, read from its config.json ({"version": n, "config": {...}}).
 */
public abstract class EventConfiguration {

	protected String packageName;
	protected JSONObject configuration;
	protected String eventIdentifier;

	protected EventConfiguration(String eventIdentifier) {
		this.eventIdentifier = eventIdentifier;
	}

	protected abstract void populateConfigurationValues() throws JSONException;

	/** Reloads config.json (null when the package is absent) and fills the values again. */
	public void update() {
		try {
			File file = PackageManager.getInstance().getFile(eventIdentifier, packageName, "config.json");
			configuration = file == null ? null : Utils.getJSONObjectFromJSONFile(file);
			populateConfigurationValues();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stores version 0, so the next update check downloads the package again. */
	public void resetVersion() {
		try {
			File file = PackageManager.getInstance().getFile(eventIdentifier, packageName, "config.json");
			if (file != null) {
				JSONObject json = Utils.getJSONObjectFromJSONFile(file);
				EventsManager.writeFile(file, json.put("version", 0).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The "config" object, or null when the package is absent. */
	public JSONObject getConfig() {
		return configuration == null ? null : configuration.optJSONObject("config");
	}
}
