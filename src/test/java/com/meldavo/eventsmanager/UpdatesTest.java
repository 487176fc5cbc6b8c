/*
 * Exercises the app-configuration update and the event-package update against a local update
 * server that serves a folder tree. serve publishes a version file and a tar archive into that
 * tree. check starts a configuration check and waits for its finished or failed broadcast. update
 * opens the general update link and waits for downloading and extraction to begin and then end.
 * The tests check that a newer configuration is installed, a repeated version is ignored and an
 * automatic failure stays silent. They also check that newer packages keep a user's read flag and
 * that an unreadable database is not installed.
 */
package com.meldavo.eventsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.meldavo.AppFixture;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

	/**
	 * Holds both the served tree and the rebuilt data package; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File served;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		served = temp.newFolder("served");
		// Listens on the fixed port 8089 rather than a free one, because the tests never tell the
		// app a server address.
		server = UpdateServer.start(served, 8089);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Serves path/version and path/tarName: the files of dir under prefix, json as its config file. */
	private void serve(String path, String tarName, File dir, String prefix, JSONObject json, int version) throws Exception {
		// mkdirs also creates nested paths such as events/spring_fair/android_data. Calling serve
		// again for the same path overwrites both files, which is how a test publishes a newer
		// version.
		File folder = new File(served, path);
		folder.mkdirs();
		// The version file holds the number followed by a newline, and the tar sits beside it
		// under tarName.
		Files.write(new File(folder, "version").toPath(), (version + "\n").getBytes());
		TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(new File(folder, tarName)));
		for (File file : dir.listFiles()) {
			// Any file whose name ends in config.json is replaced by the given json, so the
			// archive carries the edited content and version; other files are copied byte for
			// byte. Only the folder's direct entries are listed.
			boolean config = file.getName().endsWith("config.json");
			byte[] bytes = config ? json.toString().getBytes("UTF-8") : Files.readAllBytes(file.toPath());
			// prefix puts entries under a folder inside the archive, for example "android_i18n/" +
			// "config.json". The app-config archive uses an empty prefix, which puts its files at
			// the archive root.
			TarArchiveEntry entry = new TarArchiveEntry(prefix + file.getName());
			// The entry size must be set before its bytes are written, because the tar header
			// records it.
			entry.setSize(bytes.length);
			tar.putArchiveEntry(entry);
			tar.write(bytes);
			tar.closeArchiveEntry();
		}
		tar.close();
	}

	private static JSONObject read(File file) throws Exception {
		return Utils.getJSONObjectFromJSONFile(file);
	}

	private static Intent check(EventsListActivity activity, boolean requestedByUser) throws Exception {
		// A one-element array lets the anonymous receiver store the intent from inside its
		// callback.
		final Intent[] received = new Intent[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received[0] = intent;
			}
		};
		IntentFilter filter = new IntentFilter("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED");
		filter.addAction("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED");
		activity.registerReceiver(receiver, filter);
		activity.performAppConfigurationUpdate(requestedByUser);
		// Waits up to 500 rounds of about 10 ms, idling the main looper so the broadcast can be
		// delivered. One more idle afterwards lets the list refresh before assertions. Returns
		// null on timeout, and the callers' getBooleanExtra then throws.
		for (int i = 0; i < 500 && received[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		activity.unregisterReceiver(receiver);
		return received[0];
	}

	private static String firstEventName(EventsListActivity activity) {
		// Reads the adapter's first item instead of a laid-out row, so the result reflects the
		// data even when nothing has been drawn.
		return ((Event) ((ListView) activity.findViewById(R.id.events_list)).getAdapter().getItem(0)).getName();
	}

	@Test
	public void newerAppConfigurationIsDownloadedAndInstalled() throws Exception {
		EventsListActivity activity = AppFixture.launchApp();
		File appConfig = new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath());
		// Bumps the configuration to version 2 and renames the first event, which makes a
		// successful install visible in the list.
		JSONObject json = read(new File(appConfig, "app_config.json")).put("version", 2);
		json.getJSONArray("events").getJSONObject(0).put("name", "Spring Fair 2028");
		serve("app_config", "android_app_config.tar", appConfig, "", json, 2);

		// The default is false, so a broadcast without the extra fails this assertion instead of
		// passing it.
		assertTrue(check(activity, false).getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", false));
		assertEquals("Spring Fair 2028", firstEventName(activity));

		// The same version again changes nothing, whatever the served package holds.
		json.getJSONArray("events").getJSONObject(0).put("name", "Other");
		serve("app_config", "android_app_config.tar", appConfig, "", json, 2);
		// The default is the opposite of the expected value, so only an explicit false in the
		// extra passes.
		assertFalse(check(activity, true).getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", true));
		assertEquals("Spring Fair 2028", firstEventName(activity));

		// A failed automatic check shows no error.
		server.stop(0);
		// Counts toasts before the failing automatic check, so the test can prove the failure
		// broadcast arrives without showing a message.
		int toasts = ShadowToast.shownToastCount();
		assertEquals("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED", check(activity, false).getAction());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	private static String newsRead(Context context, String uuid) {
		// Reads the read column as text, so an integer 1 comes back as "1". moveToFirst's result
		// is not checked, so an unknown uuid fails at getString.
		Cursor c = context.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), new String[] { "read" }, "uuid = ?", new String[] { uuid }, null);
		c.moveToFirst();
		String read = c.getString(0);
		c.close();
		return read;
	}

	/** Opens meglink://general/update; the event content counts as busy until the downloads are installed. */
	private static void update(MainActivity main) throws Exception {
		EventsManager manager = EventsManager.getInstance();
		FragmentLauncher.handleMeglink(main, "", "meglink://general/update", 0, null);
		// The first loop waits up to about 5 seconds for the busy flag to turn on and fails if it
		// never does. This keeps the second loop from passing just because the work had not begun
		// yet. The second loop then idles until the flag turns off.
		for (int i = 0; i < 500 && !manager.eventContentIsBeingDownloadedOrExtracted(); i++) {
			Thread.sleep(10);
		}
		assertTrue(manager.eventContentIsBeingDownloadedOrExtracted());
		for (int i = 0; i < 500 && manager.eventContentIsBeingDownloadedOrExtracted(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void generalUpdateLinkInstallsNewerPackagesKeepingUserRows() throws Exception {
		MainActivity main = AppFixture.openEvent("spring_fair");
		Context context = RuntimeEnvironment.getApplication();
		File event = new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath(), "spring_fair");
		File i18n = new File(event, "android_i18n");
		JSONObject strings = read(new File(i18n, "config.json")).put("version", 2);
		strings.getJSONObject("config").getJSONObject("en").put("ok", "Okay");
		// A version 2 i18n package in which the "en" string "ok" becomes "Okay", archived under
		// "android_i18n/".
		serve("events/spring_fair/android_i18n", "android_i18n.tar", i18n, "android_i18n/", strings, 2);
		// The new database: the bundled one with version 2.0 and all news unread.
		File data = temp.newFolder("android_data");
		// The data package is built from copies of the installed config and database. Its database
		// is set to version 2.0 with every news row unread, so a read flag seen after the update
		// can only come from the rows the install kept.
		Files.copy(new File(event, "android_data/config.json").toPath(), new File(data, "config.json").toPath());
		Files.copy(new File(event, "android_data/database.sqlite").toPath(), new File(data, "database.sqlite").toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(data, "database.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE VERSION SET version = '2.0'");
		db.execSQL("UPDATE EVENT_NEWS SET read = 0");
		db.close();
		JSONObject dataConfig = read(new File(data, "config.json")).put("version", 2);
		serve("events/spring_fair/android_data", "android_data.tar", data, "android_data/", dataConfig, 2);
		ContentValues read = new ContentValues();
		read.put("read", 1);
		// Marks news "n-2" as read in the installed database before updating. The new database has
		// it unread, yet it must still read "1" afterwards.
		context.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), read, "uuid = ?", new String[] { "n-2" });
		final ArrayList<String> installed = new ArrayList<String>();
		// Collects the package name from every install broadcast, so the test can count installs
		// and see which packages were installed.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				installed.add(intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME"));
			}
		}, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));

		update(main);
		assertEquals(2, installed.size());
		assertTrue(installed.contains("android_i18n") && installed.contains("android_data"));
		assertEquals("Okay", LocalizationManager.getString("ok"));
		assertEquals("2.0", Event.getVersion(context));
		assertEquals("1", newsRead(context, "n-2"));
		// No updates folder is left inside the event folder after installation.
		assertFalse(new File(event, "updates").exists());

		// A database that cannot be read is not installed: the previous package comes back.
		Files.write(new File(data, "database.sqlite").toPath(), "not a database".getBytes());
		// Version 3 ships an unreadable database file. Afterwards there is no new install
		// broadcast, the database still reports 2.0, the installed config still says version 2,
		// and the user's read flag is unchanged.
		serve("events/spring_fair/android_data", "android_data.tar", data, "android_data/", dataConfig.put("version", 3), 3);
		update(main);
		assertEquals(2, installed.size());
		assertEquals("2.0", Event.getVersion(context));
		assertEquals(2, read(new File(event, "android_data/config.json")).getInt("version"));
		assertEquals("1", newsRead(context, "n-2"));
	}
}
