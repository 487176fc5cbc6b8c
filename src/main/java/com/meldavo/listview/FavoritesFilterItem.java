package com.meldavo.listview;

/**
 * One entry of the favourites filter spinner: its label and how the favourites are grouped.
 */
public class FavoritesFilterItem {

	/** Grouping and sort order of the favourites lists: by day or by title. */
	public enum FavoritesFilterType {
		DATE, TITLE
	}

	private final String title;
	private final FavoritesFilterType filterType;

	public FavoritesFilterItem(String title, FavoritesFilterType filterType) {
		this.title = title;
		this.filterType = filterType;
	}

	public FavoritesFilterType getFilterQuery() {
		return filterType;
	}

	@Override
	public String toString() {
		return title;
	}
}
