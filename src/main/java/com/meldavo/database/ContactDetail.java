/*
 * Builds a contact record from the first database row whose UUID matches, trying the booth table
 * before the person table. Address, city, zip and country are copied as stored, while the phone,
 * email and website columns are split on commas, trimmed and cleared of blank entries. The object
 * is filled only by getContactDetails, and its getters return the lists themselves.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Address, phones, e-mails and web sites of a booth or person row. Phones, e-mails and web sites
 * are comma-separated in their columns.
 */
public class ContactDetail {

	private String address;
	private String city;
	private String zip;
	private String country;
	private List<Phone> phones = new ArrayList<Phone>();
	private List<Email> email = new ArrayList<Email>();
	private List<String> webSites = new ArrayList<String>();

	/** The contact details of the booth or person with this uuid, or null when there is none. */
	public static ContactDetail getContactDetails(Context context, String uuid) {
		// Booth wins when both tables hold the uuid; the person table is queried only if the booth
		// query returns no row.
		for (DatabaseEntityAliases alias : new DatabaseEntityAliases[] {DatabaseEntityAliases.BOOTH, DatabaseEntityAliases.PERSON}) {
			Cursor c = context.getContentResolver().query(DatabaseUtils.getContentUri(alias), null,
					EntityColumns.UUID + "=?", new String[] {String.valueOf(uuid)}, null);
			if (c != null) {
				ContentValues cv = new ContentValues();
				if (c.moveToFirst()) {
					DatabaseUtils.copyCursorToContentValues(c, cv);
				}
				c.close();
				// An empty ContentValues means the cursor had no row, so the loop moves on to the
				// next table.
				if (cv.size() > 0) {
					ContactDetail detail = new ContactDetail();
					detail.address = cv.getAsString(EntityColumns.ADDRESS);
					detail.city = cv.getAsString(EntityColumns.CITY);
					detail.zip = cv.getAsString(EntityColumns.ZIP);
					detail.country = cv.getAsString(EntityColumns.COUNTRY);
					for (String number : split(cv.getAsString(EntityColumns.PHONE))) {
						detail.phones.add(new Phone(number));
					}
					for (String address : split(cv.getAsString(EntityColumns.EMAIL))) {
						detail.email.add(new Email(address));
					}
					// The website list is the split list itself, while phones and emails wrap each
					// entry in its own object.
					detail.webSites = split(cv.getAsString(EntityColumns.WEBSITE));
					return detail;
				}
			}
		}
		return null;
	}

	private static List<String> split(String values) {
		List<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(values)) {
			for (String value : values.split(",")) {
				if (!TextUtils.isEmpty(value.trim())) {
					list.add(value.trim());
				}
			}
		}
		return list;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getZip() {
		return zip;
	}

	public String getCountry() {
		return country;
	}

	public List<Phone> getPhones() {
		return phones;
	}

	public List<Email> getEmail() {
		return email;
	}

	public List<String> getWebSites() {
		return webSites;
	}
}
