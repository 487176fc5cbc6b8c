package com.meldavo.ngn.services;

import android.content.Context;

/**
 * Stand-in for the sign-in service of the plan synchronisation: nobody is ever signed in, so
 * nothing is posted.
 */
public class MyPlanSignIn {

	public static boolean isSignedIn(Context context) {
		return false;
	}

	public static void postMyPlan(Context context, String plan) {
	}
}
