package com.sensorberg.sdk.bootstrapper;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.sensorberg.sdk.resolver.BeaconEvent;

/**
 * Stand-in for the Sensorberg SDK's bootstrapper, written from this app's callers. It scans no
 * beacons and only logs the service calls; beacon events reach presentBeaconEvent from the caller.
 */
public class SensorbergApplicationBootstrapper {

	private static final String TAG = "SensorbergSDK";

	public SensorbergApplicationBootstrapper(Application application, boolean enablePresentationDelegation) {
	}

	/** Starts the beacon service for the given API key. */
	public void activateService(String apiKey) {
		Log.i(TAG, "service activated: " + apiKey);
	}

	public void disableServiceCompletely(Context context) {
		Log.i(TAG, "service disabled");
	}

	public void presentBeaconEvent(BeaconEvent beaconEvent) {
	}

	public void hostApplicationInBackground() {
		sendEmptyMessage(2);
	}

	public void hostApplicationInForeground() {
		sendEmptyMessage(1);
	}

	/** Posts a message to the beacon service (1 = foreground, 2 = background). */
	protected void sendEmptyMessage(int what) {
		Log.d(TAG, "message " + what);
	}
}
