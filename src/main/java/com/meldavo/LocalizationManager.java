package com.meldavo;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Texts by key: the current event's android_i18n strings, else the app-level strings, else the key itself.
 */
public class LocalizationManager {

	public static String getString(String key) {
		Event event = EventsManager.getInstance().getCurrentEvent();
		String text = null;
		if (event != null) {
			text = find(event.getConfiguration("android_i18n").getConfig(), key);
		}
		if (text == null) {
			text = find(EventsManager.getInstance().getAppStrings(), key);
		}
		return text != null ? text : key;
	}

	// Strings of the device language, else English.
	private static String find(JSONObject strings, String key) {
		if (strings == null || key == null) {
			return null;
		}
		JSONObject language = strings.optJSONObject(Locale.getDefault().getLanguage());
		if (language != null && language.has(key)) {
			return language.optString(key);
		}
		language = strings.optJSONObject("en");
		return language != null && language.has(key) ? language.optString(key) : null;
	}
}
