package com.meldavo.menu;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.SearchAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.MenuConfiguration;
import com.meldavo.eventsmanager.configurations.MenuConfiguration.MenuItem;
import com.meldavo.eventsmanager.configurations.MenuConfiguration.MenuSection;
import com.meldavo.listview.ListViewFragment.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.news.NewsRSSDownloadManagerTask;
import com.meldavo.sensorberg.BeaconsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The fragment that handles the menu list for the left drawer
 * 
 */
public class MenuFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		OnChildClickListener, OnScrollListener, TextWatcher, OnClickListener{

	static ExpandableListView leftMenuList;
	
	private static List<MenuSection> menuItems;
	
	private static MenuAdapter menuAdapter;

	/**
	 * The menu loader ids are kept far above the search loader ids, which run from 0 up to
	 * searchResultOrder.size() - 1. A clash would route a menu cursor into the search branch of
	 * onLoadFinished.
	 */
	private int MORE_TAB_MENU_LOADER = 999;
	
	private int RSS_FEED_MENU_LOADER = 998;
	
	private int RSS_FEED_COUNTER_MENU_LOADER = 997;
	
	private int SEARCH_LIST_MENU_LOADER = 1;
	
	private String SEARCH_LIST = "search_list";
	
	private String MENU_LIST = "menu_list";
	
	/**
	 * Adapter used for the search results
	 */
	private SearchAdapter searchListAdapter;
	private ArrayList<CustomSimpleCursorAdapter> searchResultOrder;
	
	private Handler mHandler;
	private Runnable searchQueryRunnable;
	String[] searchQuery;
	
	View view;
	
	int moreTabSectionPosition = -1;
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(android.content.Context context,
				android.content.Intent intent) {
			
			if(intent.getAction().equals("BROADCAST_UPDATE_MENU_ADAPTER")){
				updateMenuList();
			}
		}
	};
	
	//receives event update actions
	private BroadcastReceiver updatesBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")){
				
				String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
				
				// Only updates to the i18n, menu or data packages change the menu. Any other
				// package update is ignored.
				if(packageName.equals("android_i18n") || packageName.equals("android_menu") || packageName.equals("android_data")){
					
					//(re)load menu
					MenuConfiguration menuConfig = (MenuConfiguration)EventsManager.getInstance().getCurrentEvent().getConfiguration("android_menu");
					// The configuration is reloaded before the list is rebuilt, because
					// updateMenuList reads the menu through configureMenuItems.
					menuConfig.update();
					updateMenuList();
				}
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		
		LoggingUtils.logViewInGA(getActivity(), "Menu screen");
	}
	
	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		configureMenuItems();
	};
	
	
	
	@SuppressLint("SimpleDateFormat") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// get the xml layout
		view = View.inflate(getActivity(), R.layout.menu_fragment, null);
		
		mHandler = new Handler();
		
		// building the adapter
		menuAdapter = new MenuAdapter(getActivity(), new Vector<MenuSection>());

		MegEditText searchLeftBox = (MegEditText)view.findViewById(R.id.searchLeftBox);
		searchLeftBox.setHint(LocalizationManager.getString("search"));
		
		//init listviews
		if(isSearchEnabled()){
			searchLeftBox.setVisibility(View.VISIBLE);
			addMenuSearchListView();
		}
		else{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.findViewById(R.id.menuList).getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			view.findViewById(R.id.menuList).setLayoutParams(params);
		}
		
		
		leftMenuList = (ExpandableListView) view.findViewById(R.id.menuList);
		leftMenuList.setTag(MENU_LIST);
		leftMenuList.setVisibility(View.VISIBLE);
		// The footer must be added before setAdapter.
		leftMenuList.addFooterView(getMenuListFooterView());
		leftMenuList.setAdapter(menuAdapter);
		leftMenuList.setOnChildClickListener(this);
		// A tap on the header of a section that is not expandable is taken, so it stays expanded.
		leftMenuList.setOnGroupClickListener((parent, v, groupPosition, id) -> !((MenuSection) menuAdapter.getGroup(groupPosition)).isExpandable());
		leftMenuList.setCacheColorHint(Color.TRANSPARENT);
		leftMenuList.setDivider(new ColorDrawable(Color.TRANSPARENT));
		leftMenuList.setOnScrollListener(this);
		
		leftMenuList.setGroupIndicator(null);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Receivers are registered on every resume and unregistered in onDestroy.
		registerBroadcastReceivers();
		
		// restart the loaders to fill in the more tab and the rss feed
		// the loader of the more tab gets only restarted when needed, only if a More section exists in the list 
		if(moreTabSectionPosition != -1){
			getLoaderManager().restartLoader(MORE_TAB_MENU_LOADER, null, this);
		}
		getLoaderManager().restartLoader(RSS_FEED_MENU_LOADER, null, this);
		getLoaderManager().restartLoader(RSS_FEED_COUNTER_MENU_LOADER, null, this);
		if(isSearchEnabled()){
			getLoaderManager().restartLoader(SEARCH_LIST_MENU_LOADER, null, this);
		}
	}
	
	
	
	@Override
	public void onDestroy() {
		unregisterBroadcastReceivers();
		super.onDestroy();
	}

	private void configureMenuItems() {
		try {
			
			menuItems = CurrentEventConfigurationProvider.getMenuJson();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (menuItems != null) {
			// A leading section with an empty title is dropped. This runs before the events-list
			// section, which also has an empty title, is inserted at 0, so the inserted section is
			// never removed here.
			if(TextUtils.isEmpty(menuItems.get(0).getTitle())){
				menuItems.remove(0);
			}
			if(EventsManager.getInstance().isEventsListEnabled()){
				String eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
				MenuItem menuListReturnToEventsListItem = (new MenuConfiguration(eventIdentifier)).new MenuItem("all_events", "meglink://events", "standard", "icon.png");
				MenuSection returnToEventsListMenuSection = (new MenuConfiguration(eventIdentifier)).new MenuSection("", true, true); 
				returnToEventsListMenuSection.addMenuItem(menuListReturnToEventsListItem);
				menuItems.add(0, returnToEventsListMenuSection);
			}
			// Positions are read after the insert at 0, so moreTabSectionPosition points at the
			// final index. If several sections are titled "more", the last one wins.
			for (int i = 0; i < menuItems.size(); i++) {
				MenuSection menu = menuItems.get(i);
				if (menu.getTitle().equalsIgnoreCase("more")) {
					moreTabSectionPosition = i;
				}
				else{
					ArrayList<MenuItem> items = menu.getMenuItems();
					if(items != null){
						MenuItem beaconsMenuItem = null;
						for(MenuItem menuItem : items){
							// The beacons settings item is removed only when the beacons SDK is
							// unavailable, and only its first occurrence.
							if(menuItem.getTitle().equals(LocalizationManager.getString("menu_section_general_ibeacons_settings")) && !BeaconsManager.getInstance(getActivity().getApplicationContext()).isSDKAvailable()){
								beaconsMenuItem = menuItem;
								break;
							}
						}
						if(beaconsMenuItem != null){
							items.remove(beaconsMenuItem);
						}
					}
				}
			}
		}
	}

	private void addMoreTabItems(Cursor cur) {
		List<MenuItem> menuListItem = new ArrayList<MenuItem>();
		
		String eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
			
			try {
				if(cur!=null){
					while (cur.moveToNext()) {
						SQLiteDatabase.releaseMemory();
						ContentValues cv = new ContentValues();
						DatabaseUtils.copyCursorToContentValues(cur, cv);
						
						String title = cv.getAsString(EntityColumns.TITLE);
						String uuid = cv.getAsString(EntityColumns.UUID);
						String icon = cv.getAsString(EntityColumns.MORE_TAB.ICON);
	
						// Titles in blackList never become More items, whatever the database
						// holds.
						if(!blackList.contains(title)){
								//first create the needed menu items from the data we have
								MenuItem menuItem = (new MenuConfiguration(eventIdentifier)).new MenuItem(title, "meglink://more_tab_items/"+uuid, "standard", "menu_icons_"+icon+"_normal.png");
								
								menuListItem.add(menuItem);
						}
					}
					cur.close();
				}
				

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//clear only if necessary
			if(menuListItem.size()>0){
				MenuSection moreTabSection = menuItems.get(moreTabSectionPosition);
				moreTabSection.getMenuItems().clear();
				menuItems.remove(moreTabSectionPosition);
				
				//load the more tab items from the ContentProvider to the menu sections objects
				for(MenuItem menuItem : menuListItem){
					moreTabSection.addMenuItem(menuItem);
				}
				menuItems.add(moreTabSectionPosition, moreTabSection);
			}
	}

	/**
	 * Updates the data of the Adapter
	 */
	private void updateMenuAdapter() {
		
		try {
			
			if(menuAdapter != null){
				menuAdapter.clear();
				
				Hashtable<Integer, Boolean> expandedSectionPositions = new Hashtable<Integer, Boolean>();
				
				if (menuItems != null && menuItems.size() > 0) {
					
					for (int i=0; i<menuItems.size(); i++) {
	
						MenuSection menuSection = menuItems.get(i);
						menuAdapter.add(menuSection);
						
						if(menuSection.isExpandable()){
							expandedSectionPositions.put(i, menuSection.isExpanded());
						}
						else{
							expandedSectionPositions.put(i, true);
						}
					}
				}
				// Groups are expanded or collapsed only after the adapter has been notified, so
				// the list already has them. Sections that are not expandable are always shown
				// expanded.
				menuAdapter.notifyDataSetChanged();
				for(int position : expandedSectionPositions.keySet()){
					boolean expandSection = expandedSectionPositions.get(position).booleanValue();
					if(expandSection){
						leftMenuList.expandGroup(position);
					}
					else{
						leftMenuList.collapseGroup(position);
					}
				}
				
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void setDatabaseVersion() {
		String version = Event.getVersion(getActivity());
		if(version != null)
			((TextView)view.findViewById(R.id.lastKnownVersion)).setText(version);
	}

	private View getMenuListFooterView() {
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.menu_fragment_footer, null, false);
		
		//data version/version - end of list 
		String version = Event.getVersion(getActivity());
		if(version != null)
			((TextView)footerView.findViewById(R.id.lastKnownVersion)).setText(version);
		
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pkgInfo != null) {
			
			((TextView)footerView.findViewById(R.id.versionName)).setText(pkgInfo.versionName);
		}
		
		String copyright = LocalizationManager.getString("copyright_by");
		if(!TextUtils.isEmpty(copyright)){
			footerView.findViewById(R.id.meg_text).setVisibility(View.VISIBLE);
			final String date = new SimpleDateFormat("yyyy").format(Calendar.getInstance().getTime());
			TextView megTextView = (TextView)footerView.findViewById(R.id.meg_text);
			megTextView.setText("(C) ".concat(date).concat(" ").concat(copyright));
		}
		
		footerView.findViewById(R.id.meg_text).setOnClickListener(this);
		footerView.findViewById(R.id.licenses).setOnClickListener(this);

		return footerView;
	}


	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.cancel_button){
			view.findViewById(R.id.cancel_button).setVisibility(View.GONE);
			((EditText)view.findViewById(R.id.searchLeftBox)).setText("");
			// Called with a null view only to hide the soft keyboard.
			onScrollStateChanged(null, SCROLL_STATE_IDLE);
		}
		else if(v.getId() == R.id.meg_text){
			handleMenuAction(getActivity().getResources().getString(R.id.menu_section_meg), null, 0, "meglink://general/meg");
		}
		else if(v.getId() == R.id.licenses){
			handleMenuAction("Licenses", null, 0, "meglink://general/licenses");	
		}
	}
	
	
	
	/**
	 * Menu on item click callback
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		// The tag tells the two expandable lists apart, since both use this listener. Menu clicks
		// return false; search clicks return true.
		if(parent.getTag().equals(MENU_LIST)){
			
			// Pressed state is set by hand and cleared on the other visible rows, so only the
			// tapped item looks selected.
			if(!v.isPressed()){
				v.setPressed(true);

				int count = parent.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = parent.getChildAt(i);
					if (v != child) {
						child.setPressed(false);
					}
				}
				
				menuAdapter.setSelected(groupPosition, childPosition);
				
			}

			//handle the menu action
			if(menuAdapter.getChild(groupPosition, childPosition) instanceof MenuItem){
				MenuItem leftMenu = (MenuItem) menuAdapter.getChild(groupPosition, childPosition);
				String loc = leftMenu.getLocation();
				handleMenuAction(leftMenu.getTitle(), null, 0, loc);
				return false;
			}

		}
		else if(parent.getTag().equals(SEARCH_LIST)){
			
			/**
			 * Menu on child item click callback from search
			 */
			
			onScrollStateChanged(null, SCROLL_STATE_IDLE);
			
			CustomSimpleCursorAdapter cursorAdapter = searchListAdapter.getGroupAdapter(groupPosition);
			
			Cursor c = (Cursor)cursorAdapter.getItem(childPosition);
			
			String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
		
			DatabaseEntityAliases entity = null;
			int listId = cursorAdapter.getQueryProvider().listId; 
			// The list id picks the entity used in the link. Documents are downloaded directly
			// instead of being opened. Ids not listed here leave entity null, and no navigation
			// happens.
			if (listId == R.id.menu_section_your_event_sessions) {
				entity = DatabaseEntityAliases.SESSION;
			} else if (listId == R.id.menu_section_your_event_exhibitors) {
				entity = DatabaseEntityAliases.BOOTH;
			} else if (listId == R.id.menu_section_your_event_documents) {
				
				//handling documents
				Cursor documentCursor = (Cursor)cursorAdapter.getItem(childPosition);
				FragmentUtils.downloadDocument(getActivity(), documentCursor.getString(documentCursor.getColumnIndex(EntityColumns.UUID)));
				
				return true;
			}
			else if(listId == R.id.menu_section_meg_persons){
				entity = DatabaseEntityAliases.PERSON;
			}
			else if(listId == R.id.menu_section_your_event_products){
				entity = DatabaseEntityAliases.PRODUCT;
			}
			else if(listId == R.id.menu_section_your_event_categories){
				entity = DatabaseEntityAliases.PRODUCT_CATEGORY;
			}
			
			//copy the list query from the CustomCursorAdapter
			ListQueryProvider queryProvider = new ListQueryProvider(cursorAdapter.getQueryProvider());
			if(searchQuery != null && searchQuery.length > 0){
				if(!TextUtils.isEmpty(queryProvider.query)){
					queryProvider.query += " and ";
				}
				else{
					queryProvider.query = "";
				}
				queryProvider.query += "(" + EntityColumns.ROW_TOP + TextUtils.join(" or " + EntityColumns.ROW_TOP, searchQuery) + ")";
			}
			
			if(entity !=null ){
				String meglink = "meglink://"+entity.name()+"/"+uuid;
				handleSearchResultsItemSelection(queryProvider, childPosition, meglink);
			}
			
			return true;	//the click has been handled here
		}
		
		return false;
	}
	
	private void handleMenuAction(String title, final ListQueryProvider queryProvider, int position, String meglink) {
		LoggingUtils.logEventInGA(getActivity(), "Menu screen" , "Menu Item" , LocalizationManager.getString(title));
		FragmentLauncher.handleMeglink(getActivity(), title, meglink, position, queryProvider);
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		CursorLoader loader = null;
		
		//rss loader
		if(id == RSS_FEED_MENU_LOADER){
			//queries the news_feed entry of the more tab
			loader = new CursorLoader(getActivity(), DatabaseUtils.getContentUri(DatabaseEntityAliases.MORE_TAB),
					new String []{EntityColumns.UUID, EntityColumns.VALUE}, EntityColumns.TITLE+"='"+"news_feed'", null, null); 
		}
		//more tab loader
		else if (id == MORE_TAB_MENU_LOADER) {
			loader = new CursorLoader(getActivity(), DatabaseUtils.getContentUri(DatabaseEntityAliases.MORE_TAB),
					null, null, null, EntityColumns.ITEM_ORDER);
		}
		//rss unread loader
		else if(id == RSS_FEED_COUNTER_MENU_LOADER){
			loader =  new CursorLoader(getActivity(),
					DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS),
					new String[] { EntityColumns._ID },
					EntityColumns.EVENT_NEWS.READ + "=0", null, DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.EVENT_NEWS));
		}
		else if(isSearchEnabled()){
			
			// Until text has been typed, search loaders compare against the literal '---'.
			if(searchQuery == null){
				searchQuery = new String[]{ " = '---'"};
			}
			CustomSimpleCursorAdapter adapter = searchResultOrder.get(id);
			ListQueryProvider queryProvider = adapter.getQueryProvider();
			loader = Utils.cursorLoaderForQuery(getActivity(), queryProvider, searchQuery);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The news_feed row triggers a fresh RSS download as well as a menu refresh.
		if(loader.getId() == RSS_FEED_MENU_LOADER){

			(new NewsRSSDownloadManagerTask(getActivity())).execute();
			
			/* Update the Adapter Data */
			updateMenuAdapter();

		}
		else if(loader.getId() == MORE_TAB_MENU_LOADER){
			
			addMoreTabItems(cursor);
			/* Update the Adapter Data */
			updateMenuAdapter();

		}
		else if(loader.getId() == RSS_FEED_COUNTER_MENU_LOADER){
			if(menuAdapter != null){
				if(cursor != null){
					// The unread count is the number of news rows with READ = 0.
					menuAdapter.setUnreadEventNewsItems(cursor.getCount());
					menuAdapter.notifyDataSetChanged();
				}
			}
		}
		else{
			/**
			 * Loader for the search results
			 */
			ExpandableListView searchListView = (ExpandableListView) view.findViewById(R.id.omniSearchList);
			int loaderId = loader.getId();
			// The loader id doubles as the index into searchResultOrder, so it must match the
			// order in which addListQuery was called.
			CustomSimpleCursorAdapter adapter = searchResultOrder.get(loader.getId());
			// An empty or null cursor drops the group from the search list, so only lists with
			// hits show a header.
			if (cursor != null && cursor.getCount() > 0) {
				adapter.changeCursor(cursor);
				int index = searchListAdapter.addGroup(adapter); 
				if(searchListView.getCount()>index && !searchListView.isGroupExpanded(index)){
					searchListView.expandGroup(index);
				}
			} else {
				searchListAdapter.removeGroup(adapter);
			}
			
			// Computes the flat row offset of this group in the search list. Each earlier group
			// with results takes its rows plus one header row. For example, if group 0 has 3 rows
			// and group 1 has none, group 2 gets 3 + 1 = 4, and 5 is passed on.
			int count = 0;
			for(int i=0; i<loaderId; i++){
				int size = searchResultOrder.get(i).getCount();
				if(size>0){
					count += size+1;
				}
			}
			adapter.setImageServiceComponents((ExpandableListView) view.findViewById(R.id.omniSearchList), activityComponent, count+1);
			
			searchListAdapter.notifyDataSetChanged();
			
			// Search loaders run one after another: each finished search loader starts the next
			// id, so results arrive in searchResultOrder order and only one search query runs at a
			// time. The chain ends after the last adapter.
			if(searchResultOrder.size() > loader.getId()+1){
				getLoaderManager().restartLoader(loader.getId()+1, null, this);
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Any scroll of either list hides the keyboard. Only the search box needs it, so this is
	 * skipped when search is off.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(isSearchEnabled()){
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText searchBox = (EditText) this.view.findViewById(R.id.searchLeftBox);
			if (searchBox != null) {
				mgr.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			}
		}
	}

	
	
	/**
	 * Checks if the search is enabled for this event
	 * @return true if search box should be displayed
	 */
	private boolean isSearchEnabled(){
		String appType = EventsManager.getInstance().getAppType();
		// Search is enabled only for app type "KMnew", compared ignoring case.
		return !TextUtils.isEmpty(appType) && (appType.equalsIgnoreCase("KMnew"));
	}
	
	/**
	 * Adds the search result list to the View
	 */
	private void addMenuSearchListView() {
		searchResultOrder = new ArrayList<CustomSimpleCursorAdapter>();

		String[] filterColumns = null;
		
		if(CurrentEventConfigurationProvider.isSearchInDescriptionsEnabled()){
			List<String> filterColumnsList = new ArrayList<String>();
			filterColumnsList.add(EntityColumns.DESCRIPTION);
			
			filterColumns = new String[filterColumnsList.size()];
			filterColumnsList.toArray(filterColumns);
		}
		//create the cursor adapters for the tabs we are interested in
		addListQuery(R.id.menu_section_your_event_exhibitors, null, filterColumns);
		addListQuery(R.id.menu_section_your_event_categories, null, null);
		addListQuery(R.id.menu_section_your_event_products, null, filterColumns);
		addListQuery(R.id.menu_section_your_event_sessions, null, filterColumns);
		if (CurrentEventConfigurationProvider.isDocumentsPasswordEnabled()) {
			DatabaseEntityAliases alias = DatabaseEntityAliases.DOCUMENT;
			final SharedPreferences sharedPrefs = EventsManager.getEventSharedPreferences(getActivity());
			
			// When documents are password protected and the user has not authenticated,
			// documentsQuery limits which documents can be found.
			if (sharedPrefs.getBoolean(alias + "_authenticated", false)) {
				addListQuery(R.id.menu_section_your_event_documents, null, filterColumns);
			} else {
				String query = DatabaseUtils.documentsQuery(getActivity());
				addListQuery(R.id.menu_section_your_event_documents, query, filterColumns);
			}
		} else {
			addListQuery(R.id.menu_section_your_event_documents, null, filterColumns);
		}
		addListQuery(R.id.menu_section_meg_persons, null, filterColumns);
		
		searchListAdapter = new SearchAdapter(searchResultOrder);
		
		ExpandableListView searchListView = (ExpandableListView) view.findViewById(R.id.omniSearchList);
		searchListView.setTag(SEARCH_LIST);
		searchListView.setCacheColorHint(Color.TRANSPARENT);
		searchListView.setAdapter(searchListAdapter);
		searchListView.setOnChildClickListener(this);
		searchListView.setOnScrollListener(this);
		searchListView.setFastScrollEnabled(true);
		
		view.findViewById(R.id.cancel_button).setVisibility(View.GONE);
		view.findViewById(R.id.cancel_button).setOnClickListener(this);
		((TextView)view.findViewById(R.id.searchLeftBox)).addTextChangedListener(this);
		
		
		//creates a new loader for search
		getLoaderManager().restartLoader(SEARCH_LIST_MENU_LOADER, null, this);
	}

	/**
	 * Creates the search result adapter for the specified list id and adds it to the search results
	 * @param listId the menu id
	 * @param query an optional query for the list
	 * @param filterColumns optional additional columns to filter on
	 * @return the adapter created for the id
	 */
	private CustomSimpleCursorAdapter addListQuery(int listId, String query, String []filterColumns) {
		DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(listId);
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), entity);
		
		adapter.getQueryProvider().listId = listId;
		// Search results are filtered on ROW_TOP, plus the description column when that is
		// enabled.
		adapter.getQueryProvider().filterColumn = EntityColumns.ROW_TOP;
		
		if(query!=null){
			adapter.getQueryProvider().query = query;
		}
		
		if (filterColumns != null) {
			adapter.getQueryProvider().filterColumns = filterColumns;
		}
		
		ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.omniSearchList);
		adapter.setImageServiceComponents(listView, activityComponent, 0);
		
		searchResultOrder.add(adapter);
		
		return adapter;
	}
	
	private void handleSearchResultsItemSelection(ListQueryProvider queryProvider, int childPosition, String meglink) {
		FragmentLauncher.handleMeglink(getActivity(), null, meglink, childPosition, queryProvider);
	}
	
	private void hideSearchResultsList() {
		if(view != null){
			view.findViewById(R.id.menuList).setVisibility(View.VISIBLE);
			view.findViewById(R.id.omniSearchList).setVisibility(View.GONE);
			view.findViewById(R.id.megText).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Debounce: each keystroke cancels the pending search, so a query runs only once typing
		// has paused for 200 ms.
		mHandler.removeCallbacks(searchQueryRunnable);

		final String text = ((EditText) view.findViewById(R.id.searchLeftBox))
				.getText().toString();
		
		if(TextUtils.isEmpty(text)){
			view.findViewById(R.id.cancel_button).setVisibility(View.GONE);
		}
		else{
			view.findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
		}

		searchQueryRunnable = new Runnable() {

			// call the query
			public void run() {
				if (TextUtils.isEmpty(text)) {
					hideSearchResultsList();
				} else {
					view.findViewById(R.id.menuList).setVisibility(View.GONE);
					view.findViewById(R.id.megText).setVisibility(View.GONE);
					view.findViewById(R.id.omniSearchList).setVisibility(View.VISIBLE);
					// quotes are doubled so the text stays inside the SQL string literal
					String escapedText = text.replace("'", "''");
					// Two patterns are built, one lower-case and one upper-case, so matching does
					// not depend on the case of the typed text.
					searchQuery = new String[] { " like '%" + escapedText.toLowerCase()+ "%'", " like '%" + escapedText.toUpperCase() + "%'" };

					if (searchResultOrder.size() > 0) {
						// Restarting loader 0 starts the whole search chain from the first
						// adapter.
						getLoaderManager().restartLoader(0, null, MenuFragment.this);
					}
				}
			}
		};
		mHandler.postDelayed(searchQueryRunnable, 200);

	}
	
	private void updateMenuList() {
		
		//Initialize the things
		moreTabSectionPosition = -1;
		
		if(menuAdapter == null){
			menuAdapter = new MenuAdapter(getActivity(), new Vector<MenuSection>());
		}
		
		//configure the loaded items
		configureMenuItems();
		setDatabaseVersion();
		
		updateMenuAdapter();
		
		// restart the loaders to fill in the more tab and the rss feed
		// the loader of the more tab gets only restarted when needed, only if a More section exists in the list 
		getLoaderManager().restartLoader(RSS_FEED_MENU_LOADER, null, this);
		// The More loader is only needed, and only safe for addMoreTabItems, when a More section
		// was found.
		if(moreTabSectionPosition != -1){
			getLoaderManager().restartLoader(MORE_TAB_MENU_LOADER, null, this);
		}
		getLoaderManager().restartLoader(RSS_FEED_COUNTER_MENU_LOADER, null, this);
	}
	
	private void registerBroadcastReceivers() {
		
		getActivity().registerReceiver(updatesBroadcastReceiver,new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
		getActivity().registerReceiver(broadcastReceiver,new IntentFilter("BROADCAST_UPDATE_MENU_ADAPTER"));
		
	}
	
	/**
	 * Failures here, for example when a receiver was never registered, are logged and not
	 * rethrown, so onDestroy always reaches super.onDestroy().
	 */
	private void unregisterBroadcastReceivers(){
		 try{
			  if(broadcastReceiver!=null){
				  getActivity().unregisterReceiver(broadcastReceiver);
			  }
			  if(updatesBroadcastReceiver != null){
				  getActivity().unregisterReceiver(updatesBroadcastReceiver);
			  }
		 } catch (Exception e) {
			  LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		 }
	 }
	
	//don't display these items in the More Tab
	public static List<String> blackList = Arrays.asList(new String[]{
			"justbook", "hotels", "parking", "trains", "flights", "car_rental",
			"city_info", "matchmaking", "event_information", "information",
			"tickets", "travel_info", "imprint", "news_feed" });

}
