/*
 * Reads the event's SQLite database file name from the "config" object of the "android_data"
 * package. getDatabasePath joins that name to the package's directory, which PackageManager
 * resolves.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;

import org.json.JSONException;

import java.io.File;

/**
 * The "android_data" package: the name of the event's SQLite database file.
 */
public class DataConfiguration extends EventConfiguration {

	private String databaseName;

	public DataConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		packageName = "android_data";
	}

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// With no configuration loaded, databaseName stays null, so getDatabasePath is only
		// meaningful after a configuration has been read here.
		if (configuration != null) {
			databaseName = configuration.getJSONObject("config").getString("database_name");
		}
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getDatabasePath() {
		return new File(PackageManager.getInstance().getSubpackageDirectory(eventIdentifier, packageName), databaseName).getPath();
	}
}
