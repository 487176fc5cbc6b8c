package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry Analytics SDK, written from this app's callers: a plain analytics
 * service that writes its calls to the Android log and sends nothing.
 */
public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started: " + apiKey);
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event: " + eventId);
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "user: " + userId);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended");
	}
}
