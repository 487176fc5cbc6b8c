package com.meldavo.ngn.services;

import android.content.Context;

import com.meldavo.favorites.FavoritesAndNotesManager;

import org.json.JSONArray;

/**
 * Sends the user's plan (the favourite uuids of the current event) to the server.
 */
public class SyncMyplanService {

	/** Posts the plan only when the user is signed in. */
	public static void executePostMyPlanIfLoggedIn(Context context) {
		if (MyPlanSignIn.isSignedIn(context)) {
			MyPlanSignIn.postMyPlan(context, new JSONArray(FavoritesAndNotesManager.getInstance(context).getFavoriteUuids()).toString());
		}
	}
}
