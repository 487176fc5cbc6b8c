package com.meldavo.packagemanager;

import com.meldavo.MultiEventsApplication;

import java.io.File;

/**
 * Locates the sub-packages of an event: <events>/<event>/<package>/ and pending updates in <events>/<event>/updates/<package>/.
 */
public class PackageManager {

	private static PackageManager instance;

	public static PackageManager getInstance() {
		if (instance == null) {
			instance = new PackageManager();
		}
		return instance;
	}

	public File getSubpackageDirectory(String eventIdentifier, String packageName) {
		return new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath() + eventIdentifier + "/" + packageName + "/");
	}

	public File getSubpackageUpdateDirectory(String eventIdentifier, String packageName) {
		return new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath() + eventIdentifier + "/updates/" + packageName + "/");
	}

	/** A file of the package's current directory, or null when it is missing. */
	public File getFile(String eventIdentifier, String packageName, String fileName) {
		File file = new File(getSubpackageDirectory(eventIdentifier, packageName), fileName);
		return file.exists() ? file : null;
	}
}
