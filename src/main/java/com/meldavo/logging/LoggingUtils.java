/*
 * Routes analytics events, screen views and errors to the Android log under one tag, and can
 * install a process-wide crash logger. The GA and analytics methods only format their arguments
 * into an info entry and ignore the context.
 */
package com.meldavo.logging;

import android.content.Context;
import android.util.Log;

/**
 * Analytics and error logging. Every entry goes to the Android log.
 */
public class LoggingUtils {

	private static final String TAG = "Meldavo";

	/**
	 * Guards setupAirbrake, so a second call cannot wrap its own handler and log each crash twice.
	 */
	private static boolean airbrakeSetUp = false;

	public static void logEventInGA(Context context, String category, String action, String label) {
		Log.i(TAG, "GA event: " + category + "|" + action + "|" + label);
	}

	public static void logViewInGA(Context context, String screen) {
		Log.i(TAG, "GA view: " + screen);
	}

	public static void logInAnalytics(Context context, String key) {
		Log.i(TAG, "Analytics: " + key);
	}

	public static void logInAnalytics(Context context, String key, String eventIdentifier) {
		Log.i(TAG, "Analytics (" + eventIdentifier + "): " + key);
	}

	public static void logMessage(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}

	/**
	 * Logs uncaught crashes, then hands them to the handler that was installed before. Installed once.
	 */
	public static void setupAirbrake(Context context) {
		if (!airbrakeSetUp) {
			airbrakeSetUp = true;
			// Kept so that whatever handled crashes before still runs after the entry is logged.
			final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
				Log.e(TAG, "Uncaught exception in " + thread.getName(), e);
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			});
		}
	}
}
