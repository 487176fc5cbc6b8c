package com.meldavo.database;

/**
 * An e-mail address of a contact.
 */
public class Email {

	private String address;

	public Email(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
