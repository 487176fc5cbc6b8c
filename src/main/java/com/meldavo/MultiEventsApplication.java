/*
 * Holds the running Application in a static field set in onCreate, which getInstance and
 * getAppContext read. Storage paths all hang off the app's external files directory and end with a
 * slash, and the event assets path also needs a current event from EventsManager. The notification
 * fields hold push, BP and beacon notification data while the events list is hidden, and the
 * visibility flag records whether it is shown. The beacons bootstrapper is built lazily on the
 * first get, using the beacons API key from EventsManager.
 */
package com.meldavo;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.sensorberg.SensorbergBeaconsBootstrapper;

import java.io.File;

/**
 * The application: storage paths, notifications parked while the events list is hidden, and the beacons SDK
 * (resumed by EventsManager.setCurrentEvent).
 */
public class MultiEventsApplication extends Application {

	private static MultiEventsApplication instance;

	private boolean eventsListActivityVisible;
	private SensorbergBeaconsBootstrapper sensorbergBootstrapper;

	// Notifications received while EventsListActivity was not visible.
	public String pushNotificationMessage;
	public String pushNotificationMeglink;
	public String BPnotificationContent;
	public String BPnotificationForeignID;
	private String beaconNotificationContent;
	private String beaconNotificationTitle;
	private String beaconNotificationUri;
	private String beaconNotificationUUID;

	@Override
	public void onCreate() {
		super.onCreate();
		// Android runs Application.onCreate before any activity, service or receiver of the
		// process, so the static accessors have an instance by the time those components call
		// them.
		instance = this;
	}

	public static MultiEventsApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		// Requires onCreate to have run, since it dereferences the static instance.
		return instance.getApplicationContext();
	}

	public Uri getContentURI() {
		return Uri.parse("content://com.meldavo.provider");
	}

	public String getExternalStoragePath() {
		// The trailing slash lets the getters below append folder names directly, e.g. the files
		// directory plus "events/".
		return getExternalFilesDir(null).getAbsolutePath() + "/";
	}

	public String getExternalAppConfigStoragePath() {
		return getExternalStoragePath() + "app_config/";
	}

	public String getExternalEventContentStoragePath() {
		return getExternalStoragePath() + "events/";
	}

	public String getExternalUserDataStoragePath() {
		return getExternalStoragePath() + "user_data/";
	}

	public String getExternalEventAssetsStoragePath() {
		// Needs a current event; for an event with identifier abc this gives the files directory
		// plus events/abc/assets/.
		return getExternalEventContentStoragePath() + EventsManager.getInstance().getCurrentEvent().getIdentifier() + "/assets/";
	}

	public String getApplicationPackage() {
		return getPackageName();
	}

	public int currentVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// A package that cannot be found is reported as version code 0.
			return 0;
		}
	}

	/** Folders that older versions of the app kept in the public Documents folder. */
	public File applicationFileInDocumentsFolder() {
		// Documents/<package name> under the public external storage root; the user data folder
		// below adds the _user_data suffix.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), getPackageName());
	}

	public File applicationUserFileInDocumentsFolder() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), getPackageName() + "_user_data");
	}

	public boolean isApplicationFilesExistsInDocumentsFolder() {
		return applicationFileInDocumentsFolder().exists() || applicationUserFileInDocumentsFolder().exists();
	}

	public boolean isExternalStorageWritable() {
		// Only the MEDIA_MOUNTED state counts as writable; read-only, removed and other states
		// return false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean isEventsListActivityVisible() {
		return eventsListActivityVisible;
	}

	public void setEventsListActivityVisible(boolean visible) {
		eventsListActivityVisible = visible;
	}

	public String getBeaconNotificationContent() {
		return beaconNotificationContent;
	}

	public void setBeaconNotificationContent(String beaconNotificationContent) {
		this.beaconNotificationContent = beaconNotificationContent;
	}

	public String getBeaconNotificationTitle() {
		return beaconNotificationTitle;
	}

	public void setBeaconNotificationTitle(String beaconNotificationTitle) {
		this.beaconNotificationTitle = beaconNotificationTitle;
	}

	public String getBeaconNotificationUri() {
		return beaconNotificationUri;
	}

	public void setBeaconNotificationUri(String beaconNotificationUri) {
		this.beaconNotificationUri = beaconNotificationUri;
	}

	public String getBeaconNotificationUUID() {
		return beaconNotificationUUID;
	}

	public void setBeaconNotificationUUID(String beaconNotificationUUID) {
		this.beaconNotificationUUID = beaconNotificationUUID;
	}

	/** Starts the beacons SDK. */
	public void initializeBeacons() {
		// Builds a new bootstrapper on each call, replacing the one held, and activates it with
		// the beacons key from EventsManager.
		sensorbergBootstrapper = new SensorbergBeaconsBootstrapper(this);
		sensorbergBootstrapper.activateService(EventsManager.getInstance().getBeaconsApiKey());
	}

	public SensorbergBeaconsBootstrapper getSensorbergBootstrapper() {
		// The first access starts the beacons SDK, so any caller of this getter may activate the
		// service.
		if (sensorbergBootstrapper == null) {
			initializeBeacons();
		}
		return sensorbergBootstrapper;
	}
}
