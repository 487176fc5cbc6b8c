/*
 * Static helpers that switch the UI between events, open the events list and start document
 * downloads. launchEvent makes an event current, then reopens the content provider database and
 * reloads favorites and notes before starting MainActivity. Document downloads look up a title and
 * URL by UUID and derive a local path by stripping characters and appending the extension. They
 * then hand off to DocumentDownloadProgressFragment.
 */
package com.meldavo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.fragments.DocumentDownloadProgressFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.provider.MultiEventContentProvider;

/**
 * Utility class which cover many common usages.
 */
public class FragmentUtils {

	/**
	 * Does nothing for a null event. A non-empty meglink makes MainActivity open another event
	 * through the action and extra. Otherwise, when the events list is disabled, CLEAR_TOP removes
	 * the activities above an existing MainActivity.
	 */
	public static void launchEvent(Event event, Context context, String meglink) {
		if (event != null) {
			EventsManager.getInstance().setCurrentEvent(event);
			String id = event.getIdentifier();
			System.out.println("id: " + id);

			// The reopen comes after setCurrentEvent. Moving it earlier would reopen the database
			// while the previous event is still current.
			MultiEventContentProvider.closeDatabase(context);
			MultiEventContentProvider.openDatabase(context);

			// Favorites and notes are loaded for the now-current event before
			// copyFavoritesAndNotes runs on them.
			FavoritesAndNotesManager.getInstance(context)
				.loadAllFavoritesAndNotesOfCurrentEvent();
			FavoritesAndNotesManager.getInstance(context).copyFavoritesAndNotes();

			Intent intent = new Intent(context, MainActivity.class);

			if (!TextUtils.isEmpty(meglink)) {
				intent.setAction("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT");
				intent.putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", meglink);
			} else if (!EventsManager.getInstance().isEventsListEnabled()) {
				// Clear the activities above MainActivity when the events list is disabled
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * Sends a broadcast asking to launch the events list with the given meglink.
	 */
	public static void sendBroadcastToLaunchEventsList(Context context, String meglink) {
		Intent broadcastIntent = new Intent("MULTI_EVENT_LAUNCH_EVENTS_LIST");
		broadcastIntent.putExtra("MULTI_EVENT_LAUNCH_EVENTS_LIST_MEGLINK", meglink);
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * Finishes MainActivity and launches EventsListActivity.
	 */
	public static void launchEventsList(Context context, String meglink) {
		((MainActivity) context).finish();
		// The caller's context must be a MainActivity, because it is cast and finished just
		// before. The action and extra names match launchEvent's but are sent here to
		// EventsListActivity.
		Intent intent = new Intent(context, EventsListActivity.class);
		intent.setAction("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT");
		intent.putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", meglink);
		context.startActivity(intent);

	}

	/**
	 * Performs action of the clicking "Home" button.
	 */
	public static void homeButtonAction(FragmentActivity activity) {
		// Delegates to the meglink handler with the home screen collection link and the current
		// event's display name.
		FragmentLauncher.handleMeglink(activity,
				CurrentEventConfigurationProvider.getEventDisplayName(),
				"meglink://home_screen/collection",
				0, null
		);
	}

	/**
	 * Performs action of the clicking "Download" button.
	 */
	public static void downloadDocument(FragmentActivity activity, String documentUuid) {
		// Looks the document up by UUID without attaching it to an email.
		downloadDocumentAndAttachToEmail(activity, documentUuid, false);
	}


	/**
	 * Performs action of the clicking "Download" button.
	 */
	public static void downloadDocument(FragmentActivity activity,
			String documentTitle,
			String documentUrl,
			String documentPath,
			boolean attachToEmail) {

		// The MIME type is always the one for "pdf", whatever documentUrl or documentPath end in.
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		DocumentDownloadProgressFragment.openDocument(activity, documentTitle, documentUrl,
				documentPath,
				mime.getMimeTypeFromExtension("pdf"), attachToEmail);
	}

	/**
	 * Performs action of the clicking "Download" button.
	 */

	public static void downloadDocumentAndAttachToEmail(FragmentActivity activity, String documentUuid, boolean attachToEmail) {
		// Single quotes in the UUID are doubled so the value stays one SQL string literal. A null
		// UUID becomes the text "null" through String.valueOf.
		String whereClause = EntityColumns.UUID + " = '" + String.valueOf(documentUuid).replace("'", "''") + "'";
		String[] projection = new String[] {
				EntityColumns._ID,
				EntityColumns.TITLE,
				EntityColumns.FILE_FULL_URL};

		ContentValues values = DatabaseUtils.getFirstRowValues(activity,
				DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT,
				projection, whereClause, null);

		// With no matching row nothing is opened, and the caller gets no signal.
		if (values != null) {
			String documentTitle = values.getAsString(EntityColumns.TITLE);
			String documentUrl = values.getAsString(EntityColumns.DOCUMENT.FILE_FULL_URL);

			String documentPath = values.getAsString(EntityColumns.DOCUMENT.FILE_FULL_URL);
			String extension = MimeTypeMap.getFileExtensionFromUrl(documentPath);
			extension = extension.toLowerCase();
			documentPath = documentPath.replace("?", "");
			documentPath = documentPath.replace("%", "");
			documentPath = documentPath.replace(":", "");
			documentPath += "." + extension.toLowerCase();

			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// Here the MIME type follows the URL's extension, unlike the overload that always uses
			// pdf.
			DocumentDownloadProgressFragment.openDocument(activity, documentTitle,
				documentUrl, documentPath, mime.getMimeTypeFromExtension(extension), attachToEmail);
		}
	}


	/**
	 * Check if URL is from event that is currently opened.
	 */
	public static boolean isMeglinkFromCurrentEvent(String url) {
		// Defaults to true, so a null URL or one without "events" counts as belonging to the
		// current event.
		boolean result = true;
		Event currentEvent = null;
		// all urls check in equals(), contains() have lowercase, so the passed url should be lowercased
		if (url != null && url.contains("events")) {
			currentEvent = EventsManager.getInstance().getCurrentEvent();

			String id = currentEvent.getIdentifier();

			if (id == null || !url.contains(id)) {
				if (id == null ||
						!(url.equals("meglink://events") || url.equals("meglink://events/"))) {
					result = false;
				}
			}
		}
		return result;
	}
}
