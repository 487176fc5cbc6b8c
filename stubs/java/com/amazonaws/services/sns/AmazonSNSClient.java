package com.amazonaws.services.sns;

import android.util.Log;

/**
 * Stand-in for the Amazon SNS client, written from this app's callers: registration answers with
 * a local endpoint ARN and nothing is sent.
 */
public class AmazonSNSClient {

	private static final String TAG = "AmazonSNS";

	/** Registers a device token with a platform application; returns the endpoint ARN. */
	public String createPlatformEndpoint(String platformApplicationArn, String token) {
		String endpointArn = platformApplicationArn + "/" + token;
		Log.i(TAG, "endpoint created: " + endpointArn);
		return endpointArn;
	}

	public void subscribe(String topicArn, String protocol, String endpoint) {
		Log.i(TAG, "subscribed " + endpoint + " to " + topicArn + " (" + protocol + ")");
	}
}
