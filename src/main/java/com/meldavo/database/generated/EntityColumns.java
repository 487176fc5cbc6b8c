/*
 * Holds the SQL column names, as string constants, that queries, selections and sort orders use.
 * Top-level constants name columns that several tables share. Each nested interface gathers the
 * columns of one table, reusing the top-level constant where a column is shared, so
 * EntityColumns.SESSION.START_TIME_EPOCH and EntityColumns.START_TIME_EPOCH are the same string
 * and either can be used.
 */
package com.meldavo.database.generated;

/**
 * Column names of the event database tables (see android_data/database.sqlite.sql). Nested
 * holders name the columns of one table; equal names are the same column.
 */
public interface EntityColumns {

	/**
	 * The news list sorts by this row id in descending order, so the highest id comes first.
	 */
	String _ID = "_id";
	String UUID = "uuid";
	String TITLE = "title";
	String NAME = "name";
	String DESCRIPTION = "description";
	String DOCUMENTS = "documents";
	String ISMODERATOR = "ismoderator";
	/**
	 * Holds the uuid of a parent row; the detail screen finds a session's parts by matching this
	 * column to that session's uuid.
	 */
	String PARENT = "parent";
	String PARENT_UUID = "parent_uuid";
	String MY_PLAN = "my_plan";
	String TIMESTAMP = "timestamp";
	String ROW_TOP = "row_top";
	String BOOTH_NUMBER = "booth_number";
	String FULL_NAME = "full_name";
	String POSITION = "position";
	/**
	 * The detail screen passes start and end to java.text.DateFormat.format, which reads a Long as
	 * milliseconds since the epoch.
	 */
	String START_TIME_EPOCH = "start_time_epoch";
	String END_TIME_EPOCH = "end_time_epoch";
	/**
	 * Lists sort on this column before the name or title, and favourites lists group by it unless
	 * sessions are grouped by start time.
	 */
	String FIRST_LETTER = "first_letter";
	String RECOMMENDED = "recommended";
	/**
	 * Holds the uuid of a TRACK row, which is matched against TRACK.UUID to show the track title.
	 */
	String TRACK_UUID = "track_uuid";
	String LOCATION_TITLE = "location_title";
	String TOP_SPONSOR = "top_sponsor";
	String ITEM_ORDER = "item_order";
	/**
	 * A MORE_TAB row's link target; the detail screen uses it as both the text and the target of
	 * its link section.
	 */
	String VALUE = "value";
	String FILE_FULL_URL = "file_full_url";
	String MEG_BB10_IMAGE_FULL_URL = "meg_bb10_image_full_url";
	String MEG_BB10_IMAGE_FULL_URL_BINARY = "meg_bb10_image_full_url_binary";
	String MAP_ORIGINAL_FULL_URL = "map_original_full_url";
	String MAP_ORIGINAL_FULL_URL_BINARY = "map_original_full_url_binary";
	String ADDRESS = "address";
	String CITY = "city";
	String ZIP = "zip";
	String COUNTRY = "country";
	String PHONE = "phone";
	String EMAIL = "email";
	String WEBSITE = "website";
	String IMAGE_FULL_URL = "image_full_url";
	/**
	 * DOCUMENTS, CATEGORIES, SESSIONS, PERSONS, PRODUCTS and BOOTHS hold whitespace-separated
	 * uuids of related rows, which the detail screen splits and matches against UUID.
	 */
	String CATEGORIES = "categories";
	String SESSIONS = "sessions";
	String PERSONS = "persons";
	String PRODUCTS = "products";
	String BOOTHS = "booths";
	String BRANDS = "brands";

	interface ANNOTATION {
		String MAP_LOCATION = "map_location";
		String X = "x";
		String Y = "y";
		String WIDTH = "width";
		String HEIGHT = "height";
	}

	interface BOOTH {
		String LOCATION_TITLE = EntityColumns.LOCATION_TITLE;
		String RECOMMENDED = EntityColumns.RECOMMENDED;
	}

	interface BOOTH_LOCATION {
		String BOOTH = "booth";
		String LOCATION = "location";
		String ANNOTATION = "annotation";
	}

	interface DOCUMENT {
		String FILE_FULL_URL = EntityColumns.FILE_FULL_URL;
	}

	interface EVENT_NEWS {
		String _ID = EntityColumns._ID;
		String UUID = EntityColumns.UUID;
		String TITLE = EntityColumns.TITLE;
		String DESCRIPTION = EntityColumns.DESCRIPTION;
		String LINK = "link";
		String READ = "read";
		String PUB_DATE = "pub_date";
	}

	interface LISTS {
		String UUID = EntityColumns.UUID;
		String ENTITY_TYPE = "entity_type";
		String ITEMS = "items";
	}

	/** Columns of SESSION_LOCATION rows. */
	interface LOCATION {
		/**
		 * An empty annotation makes the room open its own detail screen instead of the map.
		 */
		String ANNOTATION = "annotation";
		String SESSION = "session";
	}

	interface MORE_TAB {
		String UUID = EntityColumns.UUID;
		String VALUE = EntityColumns.VALUE;
		String TYPE = "type";
		String DESCRIPTION = EntityColumns.DESCRIPTION;
		String PHONE = EntityColumns.PHONE;
		String WEBSITE = EntityColumns.WEBSITE;
		String EMAIL = EntityColumns.EMAIL;
		String ICON = "icon";
	}

	interface PRODUCT {
		/**
		 * The detail screen reads this as one booth uuid for contact details and booth locations,
		 * and as a whitespace-separated uuid list for related companies.
		 */
		String BOOTH = "booth";
	}

	interface SESSION {
		String RECOMMENDED = EntityColumns.RECOMMENDED;
		String START_TIME_EPOCH = EntityColumns.START_TIME_EPOCH;
		String END_TIME_EPOCH = EntityColumns.END_TIME_EPOCH;
		String PARENT = EntityColumns.PARENT;
		String TRACK_UUID = EntityColumns.TRACK_UUID;
		/**
		 * Holds the uuid of a LOCATION row; it is shown as the room when a session has no
		 * SESSION_LOCATION rows, and it is matched to list a location's sessions.
		 */
		String LOCATION = "location";
	}

	interface TRACK {
		String UUID = EntityColumns.UUID;
		String TITLE = EntityColumns.TITLE;
		String COLOR = "color";
	}
}
