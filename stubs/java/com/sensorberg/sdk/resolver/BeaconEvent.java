package com.sensorberg.sdk.resolver;

import com.sensorberg.sdk.action.Action;
import com.sensorberg.sdk.model.BeaconId;

/**
 * Stand-in for the Sensorberg SDK's beacon event, written from this app's callers.
 */
public class BeaconEvent {

	private final Action action;
	private final BeaconId beaconId;

	public BeaconEvent(Action action, BeaconId beaconId) {
		this.action = action;
		this.beaconId = beaconId;
	}

	public Action getAction() {
		return action;
	}

	public BeaconId getBeaconId() {
		return beaconId;
	}
}
