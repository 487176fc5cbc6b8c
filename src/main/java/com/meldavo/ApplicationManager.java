/*
 * Gives app-wide access to a private preferences file, three service keys read by name from
 * EventsManager's settings, and the app's icon, name and loading background taken from resources.
 * The instance methods only delegate to EventsManager, so the single instance holds no state of
 * its own, while the static methods need only a Context.
 */
package com.meldavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.meldavo.eventsmanager.EventsManager;

/**
 * App-level preferences and settings, the app icon, name and loading background.
 */
public class ApplicationManager {

	private static ApplicationManager instance;

	/**
	 * Creates the instance on the first call and returns it afterwards; the context argument is
	 * not used.
	 */
	public static ApplicationManager getInstance(Context context) {
		if (instance == null) {
			instance = new ApplicationManager();
		}
		return instance;
	}

	public static SharedPreferences getAppSharedPreferences(Context context) {
		return context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
	}

	public String getAmazonSnsArn() {
		return EventsManager.getInstance().getSetting("amazon_sns_arn");
	}

	public String getAmazonSnsTopicArn() {
		return EventsManager.getInstance().getSetting("amazon_sns_topic_arn");
	}

	public String getFlurryKey() {
		return EventsManager.getInstance().getSetting("flurry_key");
	}

	public static Drawable getApplicationIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.icon);
	}

	public static int getApplicationIconInt() {
		return R.drawable.icon;
	}

	public static String getApplicationName(Context context) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Decodes the resource into a new Bitmap on every call; nothing is cached here.
	 */
	public static Bitmap getLoadingBackgroundImage(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_background);
	}
}
