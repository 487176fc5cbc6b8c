package com.sensorberg.sdk.action;

/**
 * Stand-in for the Sensorberg SDK's URI message action, written from this app's callers.
 */
public class UriMessageAction extends Action {

	private final String title;
	private final String content;
	private final String uri;

	public UriMessageAction(String title, String content, String uri) {
		this.title = title;
		this.content = content;
		this.uri = uri;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUri() {
		return uri;
	}
}
