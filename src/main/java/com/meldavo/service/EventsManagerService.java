/*
 * Unpacks the events content bundled in the app's assets on a background thread for each start
 * command, then stops itself for that start id. The asset is first copied to a tar in the cache
 * directory and then extracted into the events content directory. Broadcasts report a failed copy,
 * the start of extraction, and its success or failure. The temporary tar is deleted after
 * extraction whether it succeeds or fails.
 */
package com.meldavo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meldavo.eventsmanager.EventsManager;

import org.apache.commons.compress.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled events content out of the assets and extracts it into the events content directory,
 * reporting each step by broadcast.
 */
public class EventsManagerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// onStartCommand runs on the main thread, so the copy and extraction run on their own
		// thread.
		new Thread() {
			@Override
			public void run() {
				extractBundledEvents();
				// stopSelf(startId) stops the service only if no newer start command has arrived
				// meanwhile.
				stopSelf(startId);
			}
		}.start();
		// The service is not restarted if the system kills it.
		return START_NOT_STICKY;
	}

	private void extractBundledEvents() {
		EventsManager eventsManager = EventsManager.getInstance();
		File bundle = new File(getCacheDir(), "android_events_content.tar");
		try {
			InputStream in = getAssets().open(eventsManager.getEventsContentBundleFilePathInAssets());
			OutputStream out = new FileOutputStream(bundle);
			IOUtils.copy(in, out);
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			sendBroadcast(new Intent("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED"));
			// After a failed copy, extraction is not attempted and neither the started nor the
			// finished broadcast is sent.
			return;
		}
		sendBroadcast(new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED"));
		try {
			EventsManager.extractTar(new FileInputStream(bundle), eventsManager.getEventsContentDirectory());
			sendBroadcast(new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED"));
		} catch (Exception e) {
			e.printStackTrace();
			sendBroadcast(new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED"));
		} finally {
			bundle.delete();
		}
	}
}
