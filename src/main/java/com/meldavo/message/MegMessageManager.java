/*
 * Stores each event's inbox messages as a JSON array in a per-event file under the user data path
 * and reads them back. addMessage reads the event's current list and writes the new message first,
 * followed by each stored message with a different id, so the file stays newest first and an id
 * appears once. getMessages() resolves the current event and delegates to the private reader. Both
 * public methods are synchronized on the one shared instance, so a read never interleaves with a
 * rewrite.
 */
package com.meldavo.message;

import android.content.Context;

import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the messages of each event in user data: <user data>/<event id>/messages.json, newest
 * first. A message replaces a stored one with the same id.
 */
public class MegMessageManager {

	private static MegMessageManager instance;

	public static MegMessageManager getInstance(Context context) {
		if (instance == null) {
			instance = new MegMessageManager();
		}
		return instance;
	}

	/**
	 * A message whose id is already stored moves to the front with its new content; for example,
	 * stored [B, A] plus a new A gives [A, B].
	 */
	public synchronized void addMessage(MegMessage message) {
		// Without an event there is no file to write, so the message is dropped.
		if (message.eventIdentifier == null) {
			return;
		}
		List<MegMessage> messages = getMessages(message.eventIdentifier);
		JSONArray array = new JSONArray();
		try {
			array.put(message.toJSON());
			for (MegMessage stored : messages) {
				if (!stored.id.equals(message.id)) {
					array.put(stored.toJSON());
				}
			}
			File file = getFile(message.eventIdentifier);
			// Creates the <event id> directory on the first save for that event.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(array.toString().getBytes("UTF-8"));
			out.close();
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
	}

	/** The current event's messages, newest first. */
	public synchronized List<MegMessage> getMessages() {
		Event event = EventsManager.getInstance().getCurrentEvent();
		return event != null ? getMessages(event.getIdentifier()) : new ArrayList<MegMessage>();
	}

	private List<MegMessage> getMessages(String eventIdentifier) {
		List<MegMessage> messages = new ArrayList<MegMessage>();
		File file = getFile(eventIdentifier);
		if (file.exists()) {
			try {
				// The whole file is read into one buffer sized from its length.
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				in.readFully(data);
				in.close();
				JSONArray array = new JSONArray(new String(data, "UTF-8"));
				for (int i = 0; i < array.length(); i++) {
					messages.add(new MegMessage(array.getJSONObject(i)));
				}
			} catch (JSONException | IOException e) {
				e.printStackTrace();
			}
		}
		return messages;
	}

	private File getFile(String eventIdentifier) {
		return new File(MultiEventsApplication.getInstance().getExternalUserDataStoragePath() + eventIdentifier + "/messages.json");
	}
}
