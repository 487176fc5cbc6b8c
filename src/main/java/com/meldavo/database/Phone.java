package com.meldavo.database;

/**
 * A phone number of a contact.
 */
public class Phone {

	private String number;

	public Phone(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
