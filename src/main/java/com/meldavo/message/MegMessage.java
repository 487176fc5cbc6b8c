/*
 * Holds one inbox message and converts it to and from the JSON object that MegMessageManager
 * stores per event. The public constructor ties the message to the given event, or else to the
 * current event, and keeps only that event's identifier. The JSON constructor and toJSON use the
 * same keys, so a stored message reads back with the same fields.
 */
package com.meldavo.message;

import android.content.Context;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message kept in the inbox of an event. Without an event it belongs to the current event.
 */
public class MegMessage {

	public enum MessageType {
		SENSORBERG
	}

	/**
	 * Package-visible so MegMessageManager can compare ids and choose the file by event.
	 */
	String id;
	MessageType type;
	long timestamp;
	String title;
	String content;
	String uri;
	boolean read;
	/**
	 * Null when no event was passed and none is current; MegMessageManager then drops the message.
	 */
	String eventIdentifier;

	public MegMessage(String id, MessageType type, long timestamp, String title, String content, String uri,
			boolean read, Event event, Context context) {
		this.id = id;
		this.type = type;
		this.timestamp = timestamp;
		this.title = title;
		this.content = content;
		this.uri = uri;
		this.read = read;
		Event owner = event != null ? event : EventsManager.getInstance().getCurrentEvent();
		this.eventIdentifier = owner != null ? owner.getIdentifier() : null;
	}

	MegMessage(JSONObject json) throws JSONException {
		// id, type and timestamp are required and throw JSONException when absent; the other
		// fields fall back to null or false.
		id = json.getString("id");
		type = MessageType.valueOf(json.getString("type"));
		timestamp = json.getLong("timestamp");
		title = json.optString("title", null);
		content = json.optString("content", null);
		uri = json.optString("uri", null);
		read = json.optBoolean("read");
		eventIdentifier = json.optString("event", null);
	}

	JSONObject toJSON() throws JSONException {
		// JSONObject.put with a null value removes the key, so null fields are simply absent and
		// read back as null through optString.
		return new JSONObject().put("id", id).put("type", type.name()).put("timestamp", timestamp).put("title", title)
				.put("content", content).put("uri", uri).put("read", read).put("event", eventIdentifier);
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUri() {
		return uri;
	}
}
