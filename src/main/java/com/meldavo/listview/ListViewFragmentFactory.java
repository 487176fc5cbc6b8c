/*
 * Builds the list screens for each kind of event data. Each screen is a ListViewFragment fed by
 * one or more cursor adapters, and each adapter's query provider holds the SQL selection, section
 * column, sort order and filter column. list() and favoritesList() are the public entry points:
 * they log the view, switch on the entity alias to a private builder, then stamp the alias onto
 * any ListViewFragment that comes back. Most builders follow one order: create from meglink, set
 * the title, copy the ad flags, add an optional recommended adapter, add the main adapter, add an
 * optional bottom banner section, then attach the click listener. Adapters are added in display
 * order.
 */
package com.meldavo.listview;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.BoothLocationAdapter;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.sections.ViewLayoutAsSection;
import com.meldavo.dialogs.DialogUtils;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListViewFragment.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.utils.Utils;

/**
 * Stateless holder of static builders; every call builds new fragments and adapters.
 */
public class ListViewFragmentFactory {

	/**
	 * Returns null for any alias not handled below. It also returns null for DOCUMENT when
	 * password protection is on and this event has no stored authentication, because the dialog is
	 * shown instead of a list. Callers must allow for a null result.
	 */
	public static BaseFragment list(FragmentActivity activity, DatabaseEntityHelper.DatabaseEntityAliases entity, String filterApplied,
			boolean showRecommendation, String meglink) {

		// Logging runs before the switch, so a view is logged even when no fragment is built.
		LoggingUtils.logViewInGA(activity, "List view (" + entity.toString() + ")");

		BaseFragment listFragment = null;

		switch (entity) {

		case SESSION:
			listFragment = newAllDaySessionsList(activity, meglink, filterApplied);
			break;
		case BOOTH:
			// BOOTH and TOP_SPONSOR share the exhibitors builder and differ only in the localized
			// title passed as the fallback.
			listFragment = newExhibitorsList(activity, filterApplied, showRecommendation, LocalizationManager.getString("menu_section_your_event_exhibitors"), meglink);
			break;
		case DOCUMENT:
			// The authentication flag is read from the event's own preferences under the alias's
			// string form followed by "_authenticated", defaulting to false when absent.
			if (CurrentEventConfigurationProvider.isDocumentsPasswordEnabled()){
				if (EventsManager.getEventSharedPreferences(activity).getBoolean(entity+"_authenticated",false))
					listFragment = newDocumentsList(activity, filterApplied, showRecommendation, meglink);
				else DialogUtils.showDocumentsAuthenticationDialog(activity, entity, filterApplied);
			}
			else listFragment = newDocumentsList(activity, filterApplied, showRecommendation, meglink);
			break;
		case PRODUCT:
			listFragment = newProductsList(activity, filterApplied, showRecommendation, meglink);
			break;
		case PERSON:
		// PERSON and PEOPLE fall through to the same speakers list.
		case PEOPLE:
			listFragment = newSpeakersList(activity, filterApplied, meglink);
			break;
		case LOCATION:
			// filterApplied is handed on as the booth uuid that selects locations, not as a
			// general SQL filter.
			listFragment = newLocationsList(activity, filterApplied, meglink);
			break;
		case MY_NOTES_FAVORITES:
		case MY_NOTES_ONLY:
		case MY_FAVORITES_ONLY:
		case MY_FAVORITES:
			// All four favorites and notes aliases go to FavoritesListViewFragment, which receives
			// the alias and the meglink only; filterApplied and showRecommendation are not used
			// here.
			listFragment = FavoritesListViewFragment.newInstance(entity, meglink);
			break;
		case MAP:
			// MAP yields a map fragment with no title, filter or meglink applied here.
			listFragment = new MapParentViewFragment();
			break;
		case TOP_SPONSOR:
			listFragment = newExhibitorsList(activity, filterApplied, showRecommendation, LocalizationManager.getString("menu_section_your_event_top_sponsors"), meglink);
			break;
		case EVENT_NEWS:
			listFragment = newEventNewsList(activity, meglink);
			break;
		case LISTS:
			listFragment = newFlexibleListsList(activity, filterApplied, meglink);
			break;
		case PRODUCT_CATEGORY:
			listFragment = newCategoriesList(activity, filterApplied, meglink);
			break;

		}

		// Only ListViewFragment instances (including any subclasses) receive the alias; null and
		// other fragment types are returned untouched.
		if (listFragment instanceof ListViewFragment) {
			((ListViewFragment) listFragment).setEntity(entity);
		}
		return listFragment;
	}


	/**
	 * Favorites variant of list() with a narrower switch. SESSION and BOOTH get their section
	 * column and sort order from filterType, DOCUMENT, PRODUCT and PERSON reuse the plain
	 * builders, and every other alias returns null.
	 */
	public static BaseFragment favoritesList(FragmentActivity activity, DatabaseEntityHelper.DatabaseEntityAliases entity, String filterApplied,
			boolean showRecommendation, String meglink,FavoritesFilterItem.FavoritesFilterType filterType) {

		LoggingUtils.logViewInGA(activity, "List view (" + entity.toString() + ")");

		BaseFragment listFragment = null;

		// PEOPLE is absent here, unlike in list(), so it reaches the null result.
		switch (entity) {

		case SESSION:
			listFragment = relatedSessionsListWithSortOrderAndSectionName(activity, filterApplied, meglink, filterType,entity);
			break;
		case BOOTH:
			listFragment = exhibitorsListWithSortOrderAndSectionName(activity, filterApplied, showRecommendation, LocalizationManager.getString("menu_section_your_event_exhibitors"), meglink, filterType, entity);
			break;
		case DOCUMENT:
			if (CurrentEventConfigurationProvider.isDocumentsPasswordEnabled()){
				if (EventsManager.getEventSharedPreferences(activity).getBoolean(entity+"_authenticated",false))
					listFragment = newDocumentsList(activity, filterApplied, showRecommendation, meglink);
				else DialogUtils.showDocumentsAuthenticationDialog(activity, entity, filterApplied);
			}
			else listFragment = newDocumentsList(activity, filterApplied, showRecommendation, meglink);
			break;
		case PRODUCT:
			listFragment = newProductsList(activity, filterApplied, showRecommendation, meglink);
			break;
		case PERSON:
			listFragment = newSpeakersList(activity, filterApplied, meglink);
			break;

		}


		// Besides the alias, the fragment is flagged as a favorites list; the flag is set after
		// the builder has finished configuring the adapters.
		if (listFragment instanceof ListViewFragment) {
			((ListViewFragment) listFragment).setEntity(entity);
			((ListViewFragment) listFragment).setIsFavoritesList(true);
		}

		return listFragment;
	}

	/**
	 * The news list takes the factory adapter's query provider unchanged, with no filter, no ad
	 * flags and no banner section.
	 */
	private static ListViewFragment newEventNewsList(FragmentActivity activity, String meglink) {

		ListViewFragment list = ListViewFragment.newInstance(meglink);

		list.setTitle(LocalizationManager.getString("menu_section_notifications_eventnews"));

		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);

		// The same adapter is registered twice, once as the source of its query and once for
		// display; every builder below repeats this pairing.
		list.addListQueryProvider(cursorAdapter);

		list.addAdapter(cursorAdapter);

		list.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

		return list;
	}

	/**
	 * Builds the exhibitor list. meglink must be non-null because contains is called on it.
	 */
	private static ListViewFragment newExhibitorsList(FragmentActivity activity, String filterApplied, boolean showRecommendations, String title, String meglink) {
		ListViewFragment list = ListViewFragment.newInstance(meglink);
		// A meglink containing "lists" means the screen was opened from a custom list, so the
		// title comes from that list's database row instead of the supplied title.
		if (meglink.contains("lists")){
			String listUuid = Utils.getUuidFromDetailViewMeglink(meglink);
			list.setTitle(DatabaseUtils.getMenuItemTitleFromDatabase(activity, listUuid, DatabaseEntityAliases.LISTS));
		}else{
			list.setTitle(title);
		}

		list.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		list.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());

		// With recommendations on, a first adapter holding only recommended booths is added, so
		// those rows appear above the full list.
		if (showRecommendations) {
			CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

			ListQueryProvider listQuery = cursorAdapter.getQueryProvider();

			// The selection is the recommended column name followed by "=1". For example,
			// filterApplied "x=2" gives that name + "=1 and  x=2", while null or empty gives just
			// the "=1" part.
			StringBuilder queryBuilder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED).append("=1");
			if (!TextUtils.isEmpty(filterApplied)) {
				queryBuilder.append(" and  ").append(filterApplied);
			}
			listQuery.query = queryBuilder.toString();
			listQuery.sectionColumnName = EntityColumns.BOOTH.RECOMMENDED;

			cursorAdapter.setCellSwipeEnabled(true);
			cursorAdapter.setDisplaySection(true, EntityColumns.BOOTH.RECOMMENDED);

			list.addListQueryProvider(cursorAdapter);
			list.addAdapter(cursorAdapter);
		}

		// The main adapter is a separate instance from the factory, so the recommended adapter's
		// query is not shared with it.
		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
		ListQueryProvider listQuery = cursorAdapter.getQueryProvider();
		// The raw filter becomes the selection, so a null or empty filter leaves the full booth
		// list unfiltered.
		listQuery.query=filterApplied;
		cursorAdapter.setCellSwipeEnabled(true);
		// Main rows are grouped into sections by the first letter of the name column.
		cursorAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);

		list.addListQueryProvider(cursorAdapter);
		list.addAdapter(cursorAdapter);
		// The banner section is added after all data adapters, so it sits below every row.
		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()){
			list.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		list.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return list;
	}

	/**
	 * Builds a custom list screen. The title is always read from the LISTS row whose uuid is taken
	 * from meglink, so meglink must carry one.
	 */
	private static ListViewFragment newFlexibleListsList(FragmentActivity activity, String filterApplied, String meglink) {
		ListViewFragment listViewFragment = ListViewFragment.newInstance(meglink);


		String listUuid = Utils.getUuidFromDetailViewMeglink(meglink);

		listViewFragment.setTitle(DatabaseUtils.getMenuItemTitleFromDatabase(activity, listUuid, DatabaseEntityAliases.LISTS));

		listViewFragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		listViewFragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());

		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.LISTS);

		ListQueryProvider listQueryProvider = cursorAdapter.getQueryProvider();
		listQueryProvider.query = filterApplied;

		listViewFragment.addListQueryProvider(cursorAdapter);
		listViewFragment.addAdapter(cursorAdapter);

		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()){
			listViewFragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		listViewFragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return listViewFragment;
	}

	/**
	 * Favorites form of the exhibitor list. The title is always the supplied one, whatever meglink
	 * holds. The main adapter runs in favorites mode, and its section, sort and filter columns all
	 * come from the alias and filterType pair.
	 */
	private static ListViewFragment exhibitorsListWithSortOrderAndSectionName(FragmentActivity activity, String filterApplied, boolean showRecommendations, String title, String meglink,FavoritesFilterItem.FavoritesFilterType filterType,DatabaseEntityHelper.DatabaseEntityAliases entity) {

		ListViewFragment list = ListViewFragment.newInstance(meglink);
		list.setTitle(title);
		list.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		list.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());

		// The recommended block matches newExhibitorsList and is not put in favorites mode.
		if (showRecommendations) {
			CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

			ListQueryProvider listQuery = cursorAdapter.getQueryProvider();

			StringBuilder queryBuilder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED).append("=1");
			if (!TextUtils.isEmpty(filterApplied)) {
				queryBuilder.append(" and  ").append(filterApplied);
			}
			listQuery.query = queryBuilder.toString();
			listQuery.sectionColumnName = EntityColumns.BOOTH.RECOMMENDED;

			cursorAdapter.setCellSwipeEnabled(true);
			cursorAdapter.setDisplaySection(true, EntityColumns.BOOTH.RECOMMENDED);

			list.addListQueryProvider(cursorAdapter);
			list.addAdapter(cursorAdapter);
		}

		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
		ListQueryProvider listQuery = cursorAdapter.getQueryProvider();

		cursorAdapter.setIsFavoritesAdapter(true);

		listQuery.query=filterApplied;
		// The same derived column serves as section column, filter column and display section, so
		// all three change together when the mapping for a filterType changes.
		listQuery.sectionColumnName = DatabaseEntityHelper.getSectionColumnFromFilterType(entity,filterType);
		listQuery.sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(entity,filterType);
		listQuery.filterColumn = DatabaseEntityHelper.getSectionColumnFromFilterType(entity,filterType);

		cursorAdapter.setCellSwipeEnabled(true);
		cursorAdapter.setDisplaySection(true, DatabaseEntityHelper.getSectionColumnFromFilterType(entity,filterType));

		list.addListQueryProvider(cursorAdapter);
		list.addAdapter(cursorAdapter);
		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()){
			list.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		list.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return list;
	}

	/**
	 * Builds a session list sectioned by start time. A title is set only when meglink points at a
	 * custom list; otherwise none is set here.
	 */
	private static ListViewFragment newRelatedSessionsList(FragmentActivity activity, String filterApplied, String meglink){
		ListViewFragment listViewFragment = ListViewFragment.newInstance(meglink);

		listViewFragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		listViewFragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());

		if (meglink.contains("lists")) {
			String listUuid = Utils.getUuidFromDetailViewMeglink(meglink);
			listViewFragment.setTitle(DatabaseUtils.getMenuItemTitleFromDatabase(activity, listUuid, DatabaseEntityAliases.LISTS));
		}

		// Scroll-to-time is switched on only while the current event is running, so the list can
		// jump to the present time slot.
		listViewFragment.setIsScrollToTimeEnabled(EventsManager.getInstance().isCurrentEventRunningNow());


		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.SESSION);

		ListQueryProvider listQuery = cursorAdapter.getQueryProvider();

		listQuery.query = filterApplied;
		// Sections are keyed on the start-time epoch column; the display section uses the same
		// column so that headers match the grouping.
		listQuery.sectionColumnName = EntityColumns.START_TIME_EPOCH;

		cursorAdapter.setDisplaySection(true, EntityColumns.START_TIME_EPOCH);

		listViewFragment.addListQueryProvider(cursorAdapter);
		listViewFragment.addAdapter(cursorAdapter);

		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()){
			listViewFragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}

		listViewFragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return listViewFragment;
	}

	/**
	 * Favorites form of the session list. No title and no scroll-to-time are set. Section and sort
	 * come from the alias and filterType, but unlike the exhibitor variant it sets no filter
	 * column.
	 */
	private static BaseFragment relatedSessionsListWithSortOrderAndSectionName(FragmentActivity activity, String filterApplied, String meglink,FavoritesFilterItem.FavoritesFilterType filterType,DatabaseEntityHelper.DatabaseEntityAliases entity){

		ListViewFragment list = ListViewFragment.newInstance(meglink);

		list.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		list.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());

		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.SESSION);

		cursorAdapter.setIsFavoritesAdapter(true);
		ListQueryProvider listQuery = cursorAdapter.getQueryProvider();

		listQuery.query = filterApplied;
		listQuery.sectionColumnName = DatabaseEntityHelper.getSectionColumnFromFilterType(entity,filterType);
		listQuery.sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(entity,filterType);

		cursorAdapter.setDisplaySection(true, DatabaseEntityHelper.getSectionColumnFromFilterType(entity,filterType));

		list.addListQueryProvider(cursorAdapter);
		list.addAdapter(cursorAdapter);
		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()){
			list.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		list.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return list;
	}

	/**
	 * Builds the product category list. It is the only builder here that sets an explicit sort
	 * order, taken from the entity helper for PRODUCT_CATEGORY.
	 */
	private static ListViewFragment newCategoriesList(FragmentActivity activity, String filterApplied, String meglink) {
		ListViewFragment list = ListViewFragment.newInstance(meglink);

		list.setTitle(LocalizationManager.getString("menu_section_your_event_categories"));

		list.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		list.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());

		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
		ListQueryProvider listQuery = cursorAdapter.getQueryProvider();

		listQuery.query = filterApplied;
		listQuery.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
		listQuery.sectionColumnName = EntityColumns.FIRST_LETTER;

		cursorAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
		list.addListQueryProvider(cursorAdapter);
		list.addAdapter(cursorAdapter);
		// The click listener is attached before the banner section is added; the listener is
		// stored on the fragment, so this order does not change which adapters are shown.
		list.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()){
			list.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		return list;
	}

	/**
	 * Builds the document list, reached from list() and favoritesList() only once the password
	 * check has passed or when protection is off.
	 */
	private static ListViewFragment newDocumentsList(FragmentActivity activity, String filterApplied, boolean showRecommendations, String meglink) {

		ListViewFragment list = ListViewFragment.newInstance(meglink);
		if (meglink.contains("lists")) {
			String listUuid = Utils.getUuidFromDetailViewMeglink(meglink);
			list.setTitle(DatabaseUtils.getMenuItemTitleFromDatabase(activity, listUuid,  DatabaseEntityAliases.LISTS));
		}else{
			list.setTitle(LocalizationManager.getString("menu_section_your_event_documents"));
		}

		list.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		list.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());

		if (showRecommendations) {
			CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);

			ListQueryProvider listQuery = cursorAdapter.getQueryProvider();

			StringBuilder queryBuilder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED).append("=1");
			if (!TextUtils.isEmpty(filterApplied)) {
				queryBuilder.append(" and  ").append(filterApplied);
			}
			listQuery.query = queryBuilder.toString();
			// The provider's section column and the adapter's display section are given as
			// separate constants here, unlike the exhibitor builder.
			listQuery.sectionColumnName = EntityColumns.RECOMMENDED;

			cursorAdapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);

			list.addListQueryProvider(cursorAdapter);
			list.addAdapter(cursorAdapter);
		}

		// The main document adapter gets the raw filter and first-letter sections but no explicit
		// section column on its query provider.
		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
		ListQueryProvider listQuery = cursorAdapter.getQueryProvider();

		listQuery.query = filterApplied;

		cursorAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);

		list.addListQueryProvider(cursorAdapter);
		list.addAdapter(cursorAdapter);
		list.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()){
			list.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		return list;
	}

	/**
	 * Builds the product list. It mirrors newDocumentsList, with products as the entity and its
	 * own localized fallback title.
	 */
	private static ListViewFragment newProductsList(FragmentActivity activity, String filterApplied, boolean showRecommendations, String meglink) {

		ListViewFragment list = ListViewFragment.newInstance(meglink);
		if (meglink.contains("lists")) {
			String listUuid = Utils.getUuidFromDetailViewMeglink(meglink);
			list.setTitle(DatabaseUtils.getMenuItemTitleFromDatabase(activity, listUuid, DatabaseEntityAliases.LISTS));
		}else{
			list.setTitle(LocalizationManager.getString("menu_section_your_event_products"));
		}

		list.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		list.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());

		if (showRecommendations) {
			CustomSimpleCursorAdapter	cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
			ListQueryProvider listQuery = cursorAdapter.getQueryProvider();

			StringBuilder queryBuilder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED).append("=1");
			if (!TextUtils.isEmpty(filterApplied)) {
				queryBuilder.append(" and  ").append(filterApplied);
			}
			listQuery.query = queryBuilder.toString();
			listQuery.sectionColumnName = EntityColumns.RECOMMENDED;

			cursorAdapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);

			list.addListQueryProvider(cursorAdapter);
			list.addAdapter(cursorAdapter);
		}
		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
		// The filter is written straight through the adapter's query provider, with no section
		// column, sort order or filter column set.
		cursorAdapter.getQueryProvider().query = filterApplied;

		cursorAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);

		list.addListQueryProvider(cursorAdapter);
		list.addAdapter(cursorAdapter);
		list.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()){
			list.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		return list;
	}

	/**
	 * Unlike the other builders, meglink comes before the query here, and the query is handed to
	 * SessionsListViewFragment unchanged.
	 */
	private static BaseFragment newAllDaySessionsList(FragmentActivity activity, String meglink, String query) {
		// Unlike the other builders, the query goes to the sessions fragment's own factory method
		// instead of to an adapter's query provider.
		SessionsListViewFragment fragment = SessionsListViewFragment.newInstance(true, meglink, query);
		if (meglink.contains("lists")) {
			String listUuid = Utils.getUuidFromDetailViewMeglink(meglink);
			fragment.setTitle(DatabaseUtils.getMenuItemTitleFromDatabase(activity, listUuid, DatabaseEntityAliases.LISTS));
		}else{
			fragment.setTitle(LocalizationManager.getString("menu_section_your_event_sessions"));
		}
		return fragment;
	}

	/**
	 * Builds the list of locations for one booth. The search box is hidden, and the adapter is
	 * built directly instead of through AdapterFactory.
	 */
	private static ListViewFragment newLocationsList(FragmentActivity activity, String uuid, String meglink) {
		ListViewFragment list = ListViewFragment.newInstance(meglink);
		list.setTitle(LocalizationManager.getString("multiple_locations"));
		list.setShowSearchBox(false);

		list.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		list.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());

		// The location adapter starts with no cursor and empty from/to column arrays.
		CustomSimpleCursorAdapter locationAdapter = new BoothLocationAdapter(activity, R.layout.theme_tradeshow_list_item_myplan_common, null, new String[]{}, new int[]{});
		// A fresh query provider is used, so its entity has to be set by hand for the fragment to
		// know which table to query.
		ListQueryProvider queryProvider = new ListQueryProvider();

		queryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
		// Quotes in the uuid are doubled so it stays inside the SQL string literal
		queryProvider.query = EntityColumns.BOOTH_LOCATION.BOOTH + "='" + (uuid != null ? uuid.replace("'", "''") : null) + "'";
		locationAdapter.setQueryProvider(queryProvider);

		list.addListQueryProvider(locationAdapter);
		list.addAdapter(locationAdapter);

		list.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()){
			list.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		return list;
	}

	/**
	 * Builds the speaker list. Search filtering targets the full-name column, while sections still
	 * follow the first letter.
	 */
	private static ListViewFragment newSpeakersList( FragmentActivity activity, String filterApplied, String meglink) {
		ListViewFragment list = ListViewFragment.newInstance(meglink);
		if (meglink.contains("lists")) {
			String listUuid = Utils.getUuidFromDetailViewMeglink(meglink);
			list.setTitle(DatabaseUtils.getMenuItemTitleFromDatabase(activity, listUuid,DatabaseEntityAliases.LISTS));
		}else {
			list.setTitle(LocalizationManager.getString("menu_section_your_event_speakers"));
		}

		list.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		list.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());

		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
		ListQueryProvider listQuery = cursorAdapter.getQueryProvider();

		listQuery.query = filterApplied;
		// filterColumn is set here but not sortOrder, so ordering is left to whatever the factory
		// adapter's provider already holds.
		listQuery.filterColumn = EntityColumns.FULL_NAME;

		cursorAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);

		list.addListQueryProvider(cursorAdapter);
		list.addAdapter(cursorAdapter);
		list.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()){
			list.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		return list;
	}

}
