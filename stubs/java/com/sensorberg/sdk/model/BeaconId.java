package com.sensorberg.sdk.model;

import java.util.UUID;

/**
 * Stand-in for the Sensorberg SDK's beacon id, written from this app's callers.
 */
public class BeaconId {

	private final UUID uuid;
	private final int majorId;
	private final int minorId;

	public BeaconId(UUID uuid, int majorId, int minorId) {
		this.uuid = uuid;
		this.majorId = majorId;
		this.minorId = minorId;
	}

	public UUID getUuid() {
		return uuid;
	}

	public int getMajorId() {
		return majorId;
	}

	public int getMinorId() {
		return minorId;
	}

	/** The usual "uuid/major/minor" notation. */
	public String toTraditionalString() {
		return uuid + "/" + majorId + "/" + minorId;
	}
}
