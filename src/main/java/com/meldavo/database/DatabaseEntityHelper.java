package com.meldavo.database;

import com.meldavo.R;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.listview.FavoritesFilterItem.FavoritesFilterType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Entity aliases, their table names, default sort orders and favourites filter columns.
 */
public class DatabaseEntityHelper {

	public enum DatabaseEntityAliases {
		ANNOTATION, BOOTH, BOOTH_LOCATION, DOCUMENT, EVENT, EVENT_NEWS, LISTS, LOCATION, MAP, MODERATOR, MORE_TAB,
		MY_FAVORITES, MY_FAVORITES_ONLY, MY_NOTES_FAVORITES, MY_NOTES_ONLY, PEOPLE, PERSON, PRODUCT, PRODUCT_CATEGORY,
		PRODUCT_SPECIAL, RELATED_MODERATORS, SESSION, SESSION_LOCATION, SOCIAL_MEDIA, TOP_SPONSOR, TRACK
	}

	/** Link words (e.g. the first segment of "sessions/collection") and the alias each names. */
	private static final Map<String, DatabaseEntityAliases> WORDS = new HashMap<String, DatabaseEntityAliases>();
	static {
		WORDS.put("sessions", DatabaseEntityAliases.SESSION);
		WORDS.put("companies", DatabaseEntityAliases.BOOTH);
		WORDS.put("top_sponsors", DatabaseEntityAliases.TOP_SPONSOR);
		WORDS.put("speakers", DatabaseEntityAliases.PERSON);
		WORDS.put("categories", DatabaseEntityAliases.PRODUCT_CATEGORY);
		WORDS.put("news", DatabaseEntityAliases.EVENT_NEWS);
		WORDS.put("documents", DatabaseEntityAliases.DOCUMENT);
		WORDS.put("products", DatabaseEntityAliases.PRODUCT);
		WORDS.put("more_tab_items", DatabaseEntityAliases.MORE_TAB);
		WORDS.put("tracks", DatabaseEntityAliases.TRACK);
		WORDS.put("locations", DatabaseEntityAliases.MAP);
	}

	/**
	 * Table of an alias: the person and booth variants share the PERSON and BOOTH tables, a map is a
	 * LOCATION row; every other alias is its own table.
	 */
	public static String getTableName(DatabaseEntityAliases alias) {
		switch (alias) {
		case PEOPLE:
		case MODERATOR:
		case RELATED_MODERATORS:
			return DatabaseEntityAliases.PERSON.name();
		case TOP_SPONSOR:
			return DatabaseEntityAliases.BOOTH.name();
		case PRODUCT_SPECIAL:
			return DatabaseEntityAliases.PRODUCT.name();
		case MAP:
			return DatabaseEntityAliases.LOCATION.name();
		default:
			return alias.name();
		}
	}

	public static String resolveEntity(DatabaseEntityAliases alias) {
		return getTableName(alias);
	}

	/**
	 * Alias for a link word, an alias name or a table name (any case). An alias name of a variant
	 * gives the alias of its table, so favourites of a moderator are kept as PERSON favourites.
	 * Returns null for unknown names.
	 */
	public static DatabaseEntityAliases resolveToDatabaseEntity(String name) {
		if (name == null) {
			return null;
		}
		if (WORDS.containsKey(name)) {
			return WORDS.get(name);
		}
		try {
			DatabaseEntityAliases alias = DatabaseEntityAliases.valueOf(name.toUpperCase(Locale.US));
			return alias == DatabaseEntityAliases.MAP ? alias : DatabaseEntityAliases.valueOf(getTableName(alias));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Alias for a menu section list id; null for other ids. */
	public static DatabaseEntityAliases resolveToDatabaseEntity(int listId) {
		if (listId == R.id.menu_section_your_event_sessions) {
			return DatabaseEntityAliases.SESSION;
		} else if (listId == R.id.menu_section_your_event_exhibitors) {
			return DatabaseEntityAliases.BOOTH;
		} else if (listId == R.id.menu_section_your_event_documents) {
			return DatabaseEntityAliases.DOCUMENT;
		} else if (listId == R.id.menu_section_meg_persons) {
			return DatabaseEntityAliases.PERSON;
		} else if (listId == R.id.menu_section_your_event_products) {
			return DatabaseEntityAliases.PRODUCT;
		} else if (listId == R.id.menu_section_your_event_categories) {
			return DatabaseEntityAliases.PRODUCT_CATEGORY;
		}
		return null;
	}

	/** Default order by of an entity's list. */
	public static String getSortOrder(DatabaseEntityAliases alias) {
		switch (DatabaseEntityAliases.valueOf(getTableName(alias))) {
		case SESSION:
			return EntityColumns.START_TIME_EPOCH + ", " + EntityColumns.TITLE;
		case TRACK:
			// qualified, because the track filter joins TRACK with a table that has a title too
			return getTableName(alias) + "." + EntityColumns.TITLE;
		case PERSON:
			return EntityColumns.FIRST_LETTER + ", " + EntityColumns.FULL_NAME;
		case BOOTH:
		case PRODUCT:
		case DOCUMENT:
		case PRODUCT_CATEGORY:
			return EntityColumns.FIRST_LETTER + ", " + EntityColumns.TITLE;
		case EVENT_NEWS:
			return EntityColumns._ID + " desc";
		case MORE_TAB:
			return EntityColumns.ITEM_ORDER;
		case BOOTH_LOCATION:
			return EntityColumns.BOOTH_NUMBER;
		default:
			return EntityColumns.TITLE;
		}
	}

	/**
	 * Section column of a favourites list: the first letter, or (sessions with no filter type or
	 * the date one) the start time.
	 */
	public static String getSectionColumnFromFilterType(DatabaseEntityAliases entity, FavoritesFilterType filterType) {
		if (filterType == FavoritesFilterType.TITLE || entity != DatabaseEntityAliases.SESSION) {
			return EntityColumns.FIRST_LETTER;
		}
		return EntityColumns.START_TIME_EPOCH;
	}

	public static String getFavoritesFilterSortOrder(DatabaseEntityAliases entity, FavoritesFilterType filterType) {
		return getSectionColumnFromFilterType(entity, filterType) + ", " + EntityColumns.TITLE;
	}
}
