/*
 * Holds the string keys shared by the beacon code. These are preference keys read and written by
 * BeaconsManager and the two screens, intent extra names the bootstrapper puts on its broadcast,
 * and notification action names.
 */
package com.meldavo.sensorberg;

public class BeaconsConstants {
	
	public static final String BEACONS_START_SCREEN_DISPLAYED = "BEACONS_START_SCREEN_DISPLAYED";
	
	//true = enabled, false = disabled
	public static final String BEACONS_ENABLED_BY_USER = "BEACONS_ENABLED_BY_USER";
	
	public static final String BROADCAST_BEACON_EVENT = "BROADCAST_BEACON_EVENT";
	public static final String BROADCAST_PARAM_BEACON_ID = "BROADCAST_PARAM_BEACON_ID";
	public static final String BROADCAST_PARAM_BEACON_INFO = "BROADCAST_PARAM_BEACON_INFO";
	public static final String BROADCAST_PARAM_MESSAGE_URL = "BROADCAST_PARAM_MESSAGE_URL";
	public static final String BROADCAST_PARAM_MESSAGE_TITLE = "BROADCAST_PARAM_MESSAGE_TITLE";
	public static final String BROADCAST_PARAM_MESSAGE_CONTENT = "BROADCAST_PARAM_MESSAGE_CONTENT";
	
	/**
	 * SHOW is the action the bootstrapper sets on the intent it sends to the notification
	 * receiver.
	 */
	public static final String BEACONS_NOTIFICATION_ACTION_SHOW = "BEACONS_NOTIFICATION_ACTION_SHOW";
	public static final String BEACONS_NOTIFICATION_ACTION_OPEN = "BEACONS_NOTIFICATION_ACTION_OPEN";
	public static final String BEACONS_NOTIFICATION_ACTION_CLOSE = "BEACONS_NOTIFICATION_ACTION_CLOSE";
	
}
