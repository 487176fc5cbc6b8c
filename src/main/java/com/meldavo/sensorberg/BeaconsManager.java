/*
 * Turns beacon scanning on and off at the user's request and reports whether the beacon SDK can or
 * should run. Starting and stopping switch the Bluetooth adapter, record the user's choice under
 * BEACONS_ENABLED_BY_USER in the event preferences, and start or stop the SDK through the
 * application object. Both checks need three conditions: beacons enabled for the events, a
 * Bluetooth LE feature and a non-empty API key. isSDKEnabled also needs the stored user choice.
 */
package com.meldavo.sensorberg;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.EventsManager;

public class BeaconsManager {
	
	static BeaconsManager instance = null;
	
	Context context;

	public BeaconsManager(Context context) {
		super();
		// The application context is kept, so the shared instance doesn't hold on to the activity
		// that first asked for it.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * The application context of the first Context passed is kept for the life of the instance;
	 * later arguments are ignored.
	 */
	public static BeaconsManager getInstance(Context context) {
		if(instance == null) {
			instance = new BeaconsManager(context);
		}
		
		return instance;
	}
	
	public void startBeaconsScanning() {
		try {
			if(!isBluetoothEnabled()) {
				enableBluetooth();
			}
			// Both flags are committed before initializeBeacons runs. Any Exception in these
			// steps, including one from enabling Bluetooth, is printed and swallowed, so the
			// caller gets no exception from them.
			EventsManager.getEventSharedPreferences(context.getApplicationContext()).edit().putBoolean(BeaconsConstants.BEACONS_START_SCREEN_DISPLAYED, true).commit();
			EventsManager.getEventSharedPreferences(context.getApplicationContext()).edit().putBoolean(BeaconsConstants.BEACONS_ENABLED_BY_USER, true).commit();
			MultiEventsApplication.getInstance().initializeBeacons();
		}
		catch(Exception e) {
			e.printStackTrace();
        }
	}
	
	/**
	 * Package-private, and called by the settings fragment. The preference is cleared first, then
	 * the SDK service is disabled and the Bluetooth adapter turned off.
	 */
	void stopBeaconsScanning() {
		EventsManager.getEventSharedPreferences(context.getApplicationContext()).edit().putBoolean(BeaconsConstants.BEACONS_ENABLED_BY_USER, false).commit();
		MultiEventsApplication.getInstance().getSensorbergBootstrapper().disableServiceCompletely(context);
		disableBluetooth();
	}
	
	public boolean isSDKEnabled() {
		boolean result = false;
		if(EventsManager.getInstance().isBeaconsEnabled() == true) {
			if(isLEBluetoothAvailable() == true) {
				if(!TextUtils.isEmpty(EventsManager.getInstance().getBeaconsApiKey())) {
					// This defaults to true when the user has never toggled the setting, so a
					// device that meets the other three conditions counts as enabled.
					result = EventsManager.getEventSharedPreferences(context.getApplicationContext()).getBoolean(BeaconsConstants.BEACONS_ENABLED_BY_USER, true);
				}
			}
		}
		return result;
	}
	
	public boolean isSDKAvailable() {
		boolean result = EventsManager.getInstance().isBeaconsEnabled();
		result = result && isLEBluetoothAvailable();
		result = result && !TextUtils.isEmpty(EventsManager.getInstance().getBeaconsApiKey());
		return result;
	}
	
	private boolean isBluetoothEnabled() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			return mBluetoothAdapter.isEnabled();
		}
		// A null default adapter means the device has no Bluetooth, which is reported as not
		// enabled.
		return false;
	}
	
	private boolean isLEBluetoothAvailable() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	private void enableBluetooth() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.enable();
		}
	}
	
	private void disableBluetooth() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.disable();
		}
	}

}
