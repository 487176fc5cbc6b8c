/*
 * Shows one or more database lists in a single ListView through a MultiAdapter, with each list's
 * cursor loaded by a loader whose id is that list's index in queryProviderVector. Search text from
 * the edit box or the action bar search view becomes a pair of like clauses, and the spinner
 * choice becomes a filter condition. Either one calls restartSearchQuery, so onCreateLoader builds
 * every list query again. For booth and session entities, a track or location loader fills an
 * action bar navigation spinner. The fragment also slides a bottom banner out while the list
 * scrolls and back afterwards, and refreshes its adapters when certain package-update broadcasts
 * arrive.
 */
package com.meldavo.listview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.map.MapUtils;
import com.meldavo.utils.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 *
 *	This class Extends of Custom Extend of Abstract Class which is,
 * generating the layout dynamically and add the List to the Framework View.
 *
 */
public class ListViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        TextWatcher,
        View.OnClickListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        ActionBar.OnNavigationListener,
        BaseFragment.OnListRowBottomClickListener {

    /**
     * Loader ids for the two spinner queries. List loaders use their vector index as the id, so
     * fewer than 999 lists keep the ids apart.
     */
    private static final int TRACK_FILTER_QUERY_ID = 999;
    private static final int LOCATION_FILTER_QUERY_ID = 1000;

    /**
     * Each adapter is both one section of the combined list and the holder of its
     * ListQueryProvider. Its index is its loader id, and onLoadFinished uses that id to find it
     * again.
     */
    private Vector<CustomSimpleCursorAdapter> queryProviderVector = new Vector<>();

    /**
     * The single adapter given to the ListView; it joins every added adapter into one list.
     * onDestroy sets it to null.
     */
    private MultiAdapter adapter = new MultiAdapter();

    private int listLayout = R.layout.list_view_fragment;

    private String title;
    private String searchBoxHint;

    /**
     * Holds a lower-case and an upper-case like clause built from the search text, or null when no
     * search is active. It is read when a list loader is created and is passed on to the item
     * click listener.
     */
    private String[] searchQueriesArray;

    private TextView emptyTextView;

    private DatabaseEntityHelper.DatabaseEntityAliases entity;

    ListView listView;
    private ListViewItemClickListener onItemClickListener = new ListViewItemClickListenerImpl();

    private boolean showSearchBox = true;
    /**
     * True while the banner slide-out animation runs. It stops a second slide-out from starting
     * and tells onAnimationEnd that the animation was not cancelled.
     */
    boolean outAnimRunning = false;
    boolean isFavoritesList = false;
    /**
     * When set, onActivityCreated forces standard navigation and shows no filter spinner.
     */
    boolean disableActionBarList = false;
    private boolean bottomAdViewEnabled;
    /**
     * Spinner position of the active filter. It is saved in the instance state and selected again
     * after each filter loader finishes.
     */
    private int spinnerItemSelected;
    /**
     * Set by restoreInstanceState. While it is set, onNavigationItemSelected records only a
     * position equal to the saved one, so the spinner's first callback at another position does
     * not overwrite it.
     */
    private boolean applyLastSelectedItem;
    /**
     * Spinner contents: an "all" text entry at position 0, followed by the track or location
     * cursor rows. It stays null when neither filter applies.
     */
    private MultiAdapter filterAdapter;
    /**
     * SQL condition on track uuid or location title taken from the spinner, or null when "all" is
     * chosen. It is read when each list loader is created.
     */
    private String filter;
    private CustomSimpleCursorAdapter tracksAdapter;
    private CustomSimpleCursorAdapter locationsAdapter;

    /**
     * Created in onCreate. It schedules and cancels unhideRunnable.
     */
    private Handler mHandler;

    /**
     * Becomes true when a slide-out animation ends, and false when a new slide-out starts or the
     * banner is shown again. Scroll callbacks schedule an unhide only while it is true.
     */
    boolean unhideAllowed;

    /**
     * When set, a finished list load scrolls to the current day or time, but only while the
     * current event is running.
     */
    boolean isScrollToTimeEnabled = false;

    /**
     * Maps a list position to the section value of that row, in milliseconds, for the adapter
     * passed to scrollToPosition. It is cleared whenever a list loader is created and filled again
     * on demand.
     */
    @SuppressLint("UseSparseArrays")
	Map<Integer, Long> sectionPositions = new HashMap<Integer, Long>();
    private String meglink;

    /**
     * Moves the banner image back to y 0 over 500 ms with a fresh bitmap. It clears unhideAllowed
     * so that later scroll callbacks do not post it again.
     */
    private Runnable unhideRunnable = new Runnable() {
        @Override
        public void run() {
            if (getView() != null && getView().findViewById(R.id.adViewBottom) != null) {
                // Cleared first so that a run already queued from onScroll does nothing more than
                // this one.
                unhideAllowed = false;
                View banner = getView().findViewById(R.id.adViewBottom);
                ImageView adViewImage = (ImageView) banner.findViewById(R.id.adViewBottomImage);
                adViewImage.setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
                ViewPropertyAnimator.animate(adViewImage).y(0).setDuration(500);
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause. For the four listed packages it redraws
     * the list and spinner without running a new query.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
                String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
                if (packageName.equals("android_i18n")
                        || packageName.equals("android_table_banner_ads")
                        || packageName.equals("android_bottom_banner_ads")
                        || packageName.equals("android_data")) {
                    updateFragmentAfterPackageUpdates();
                }
            }
        }
    };

	/**
	 * Describes one list query: entity, projection, sort order, condition, filter columns,
	 * grouping, join and section settings. The query field is also the condition used by the track
	 * spinner and the value saved as filterApplied.
	 */
	public static class ListQueryProvider {

		public DatabaseEntityHelper.DatabaseEntityAliases entity;
		public String [] projection;
		public String sortOrder;
		public String query;
        /**
         * By default the title column is both the single filter column and the only entry of
         * filterColumns.
         */
        public String filterColumn = EntityColumns.TITLE;
        public String[] filterColumns = {EntityColumns.TITLE};
		public boolean showSections;
		public boolean disableSearch;
		public int listItemLayout;
		public String sectionColumnName;
		public int listId;
		public String entityTitle;

        public String groupBy;

        public String join;

		public ListQueryProvider () {}

		/**
		 * Copies field by field, and a null source leaves the defaults. The projection and filter
		 * column arrays are shared, not cloned.
		 */
		public ListQueryProvider(ListQueryProvider queryProvider) {
			if (queryProvider != null) {
				this.query = queryProvider.query;
				this.entity = queryProvider.entity;
				this.sortOrder = queryProvider.sortOrder;
				this.projection = queryProvider.projection;
				this.showSections = queryProvider.showSections;
				this.sectionColumnName = queryProvider.sectionColumnName;
				this.listItemLayout = queryProvider.listItemLayout;
				this.listId = queryProvider.listId;
				this.entityTitle = queryProvider.entityTitle;
				this.disableSearch = queryProvider.disableSearch;
				this.filterColumn = queryProvider.filterColumn;
				this.filterColumns = queryProvider.filterColumns;
                this.groupBy = queryProvider.groupBy;
                this.join = queryProvider.join;
			}
		}

		public String getQuery () {
            return query;
		}
	}


    /**
     * A public no-argument constructor lets the framework recreate the fragment. With it, the
     * search box stays shown.
     */
    public ListViewFragment () {}

    /**
     * A fragment opened from a meglink hides its own search box and is registered for shortcuts
     * under that link.
     */
    public ListViewFragment (String meglink) {
        this.meglink = meglink;
        setIncludedInShortcuts(meglink);
        showSearchBox = false;
    }

	/**
	 * Sets the same fields the constructor already set, so a fragment from this factory matches
	 * one built directly.
	 */
	public static ListViewFragment newInstance(String meglink) {
		ListViewFragment frag =  new ListViewFragment(meglink);
        frag.meglink = meglink;
        frag.setIncludedInShortcuts(meglink);
        frag.showSearchBox = false;
		return frag;
	}
	/**
	 * Appends the other fragment's lists and adapters to this one's instead of replacing them. The
	 * adapter objects are shared, and the setters push the hint and title into the views only if
	 * the view and the activity allow it.
	 */
	protected void selfInit(ListViewFragment f) {
		queryProviderVector.addAll(f.queryProviderVector);
		for (MEGAdapter adapter : f.adapter.getAdapters()) {
			this.adapter.addAdapter(adapter);
		}
		setSearchBoxHint(f.searchBoxHint);
		setTitle(f.title);
		setBottomAdViewEnabled(f.bottomAdViewEnabled);
		this.entity = f.entity;
		showSearchBox = f.showSearchBox;
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The setters below were likely called before the view existed and only stored their
		// values, so they run again here to reach the views.
		if (TextUtils.isEmpty(searchBoxHint)) {
			searchBoxHint = LocalizationManager.getString("search");
		}
		setShowSearchBox(showSearchBox);
		setSearchBoxHint(searchBoxHint);
		setTitle(title);

		ActionBar actionBar = getActionBar(getActivity());
        if (actionBar != null) {
			if (disableActionBarList) {
				getActionBar(getActivity()).setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getActionBar(getActivity()).setDisplayShowTitleEnabled(true);
            // Show the filter spinner if the entity has tracks or the booth location filter is enabled.
			} else if (isTrackFilterEnabled(getTracksQueryWithEntityUuids()) || isBoothLocationFilterEnabled()) {
                // The stored mode is used again by onCreateOptionsMenu and
                // onMenuItemActionCollapse.
                setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                actionBar.setNavigationMode(getNavigationMode());
                actionBar.setListNavigationCallbacks(filterAdapter, this);
            }
		}

	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mHandler = new Handler();
        super.onCreate(savedInstanceState);
        // Create spinner on top for showing locations or tracks if event table has data related.
        if (isTrackFilterEnabled(getTracksQueryWithEntityUuids())) {
            createTracksAdapter();
        } else if (isBoothLocationFilterEnabled()) {
            createLocationsAdapter();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// listLayout has to be set before this point for another layout to take effect. The view
		// is inflated without a parent and returned as it is.
		View view = View.inflate(getActivity(), listLayout, null);
        view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

		EditText et = (EditText) view.findViewById(R.id.searchEditBox);
		// Every edit to the box reaches onTextChanged, which restarts all list loaders.
		et.addTextChangedListener(this);


		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(getAdapter());
		// A transparent cache color hint and selector keep the event-colored background
		// from being painted over while scrolling or pressing.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		View adview = view.findViewById(R.id.adViewBottom);
		// The banner appears only if the layout contains it and bottom ads are enabled. Its clicks
		// go to onClick.
		if (adview != null && bottomAdViewEnabled) {
			adview.setVisibility(View.VISIBLE);
			adview.setOnClickListener(this);
		}

        ImageView searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
        searchIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());

        ImageView searchCancelButton = (ImageView) view.findViewById(R.id.searchCancelButton);
        searchCancelButton.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        searchCancelButton.setOnClickListener(this);

        emptyTextView = (TextView) view.findViewById(R.id.emptyText);
        // This is the starting text. onLoadFinished replaces it with the empty-search text when a
        // search returns no rows.
        emptyTextView.setText(getEmptyListText());

		return view;

	}

	@Override 
	public void onResume() {
        // Registered here and unregistered in onPause, so each resume is matched by exactly one
        // pause.
        registerBroadcastReceivers();
        if (emptyTextView != null) {
			emptyTextView.setVisibility(View.VISIBLE);
		}
        // restartLoader, rather than initLoader, makes each resume run fresh queries for the
        // spinner and for every list.
        if (isTrackFilterEnabled(getTracksQueryWithEntityUuids())) {
            getLoaderManager().restartLoader(TRACK_FILTER_QUERY_ID, null, this);
        } else if (isBoothLocationFilterEnabled()) {
            getLoaderManager().restartLoader(LOCATION_FILTER_QUERY_ID, null, this);
        }
		if (getQueryProviderVector() != null) {
			int size = getQueryProviderVector().size();
			// Loader ids 0 to size-1 match the vector indexes that onCreateLoader uses to find
			// each provider.
			for (int i = 0; i < size; i++) {
				getLoaderManager().restartLoader(i, null, this);
			}
		} 
		super.onResume();

	}

    @Override
    public void onPause() {
        unregisterBroadcastReceivers();
        // A favorites list keeps its navigation mode when paused. Every other list goes back to
        // standard navigation so the next screen does not inherit the spinner.
        if (!isFavoritesList && getActionBar(getActivity()) != null) {
            getActionBar(getActivity()).setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getActionBar(getActivity()).setDisplayShowTitleEnabled(true);

        }
        super.onPause();
    }

	@Override
	public void onDestroy() {
		if (queryProviderVector != null) {
			// Emptying the vector leaves no provider for a loader id if a callback arrives after
			// destruction.
			queryProviderVector.clear();
		}
        if (adapter != null) {
            adapter = null;
        }
		super.onDestroy();
	}
	
	@Override
	public void saveInstanceState(Bundle outState)
	{
		if (entity != null) {
			outState.putString("entity", entity.toString());
		}
        outState.putInt("spinnerItemSelected", spinnerItemSelected);
        // The filter is saved only when there is exactly one list. With several lists, any earlier
        // filterApplied value in the bundle is left as it was.
        if (queryProviderVector.size() == 1) {
            String query = queryProviderVector.firstElement().getQueryProvider().query;
            if (!TextUtils.isEmpty(query)) {
                outState.putString("filterApplied", query);
            } else {
                outState.remove("filterApplied");
            }
        }
        super.saveInstanceState(outState);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState)
	{
		super.restoreInstanceState(savedInstanceState);

        // Nothing is restored until the view exists. The fragment is rebuilt by the factory from
        // the saved entity and filter, and its lists and settings are copied in through selfInit.
        if (savedInstanceState != null && getView() != null)
		{
			String entityString = savedInstanceState.getString("entity");
			String filterApplied = savedInstanceState.getString("filterApplied");
			if (!TextUtils.isEmpty(entityString)) {
				DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.valueOf(entityString);
				ListViewFragment restoredFragment = (ListViewFragment) ListViewFragmentFactory.list(getActivity(), entity, filterApplied, true, meglink);
				selfInit(restoredFragment);
			}
            spinnerItemSelected = savedInstanceState.getInt("spinnerItemSelected");
            // Makes the spinner callbacks keep the restored position until that position is
            // reported; see onNavigationItemSelected.
            applyLastSelectedItem = true;
		}
	}

    /**
     * This function check if spinner with locations has to be shown to filter booth entities with location titles.
     * @return true if it is not a favorite list, the entity is booth and the exhibitor location filter is enabled.
     */
    private boolean isBoothLocationFilterEnabled() {
        // Entity names are compared ignoring case. A null entity or a favorites list always gives
        // false.
        return entity != null && entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name())
                && CurrentEventConfigurationProvider.isExhibitorLocationFilterEnabled() && !isFavoritesList;
    }

    /**
     * Method to return MEGArrayAdapter with given locationTitle or given trackTitle to apply on spinner navigation.
     * @param filterTitle Filter title to apply
     * @return MEGArrayAdapter with given filterTitle
     */
    private MEGArrayAdapter getArrayAdapterForFilterTitle(final String filterTitle) {
        // A one-item adapter used as the spinner's first entry. It is colored with the event
        // colors like the cursor rows.
        MEGArrayAdapter mainFilterTitleAdapter = new MEGArrayAdapter(getActivity(),
                R.layout.action_bar_spinner_item, android.R.id.text1, new String[]{filterTitle}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
                return view;
            }
        };
        return mainFilterTitleAdapter;
    }

    /**
     * Method to create locations adapter filter to apply on spinner navigation
     * with location titles for Booth entities
     */
    private void createLocationsAdapter() {
        // The "all locations" entry takes position 0, so location rows start at position 1. The
        // cursor stays null until the location loader delivers.
        filterAdapter = new MultiAdapter();
        filterAdapter.addAdapter(getArrayAdapterForFilterTitle(LocalizationManager.getString("all_locations")));
        locationsAdapter = new CustomSimpleCursorAdapter(getActivity(),
                R.layout.action_bar_spinner_item, null, new String[] {EntityColumns.BOOTH.LOCATION_TITLE},
                new int[] {android.R.id.text1}) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
                View colorView = view.findViewById(R.id.spinnerColor);
                if (colorView != null) {
                    // Locations have no color, so the color swatch is hidden for every row.
                    colorView.setVisibility(View.GONE);
                }
                return view;
            }

        };
        filterAdapter.addAdapter(locationsAdapter);
    }

    /**
     * Method to create tracks adapter filter to apply on spinner navigation
     * with track titles
     */
    private void createTracksAdapter() {
        filterAdapter = new MultiAdapter();
        // The "all tracks" entry takes position 0. The track cursor, which is null at first, is
        // attached in onLoadFinished.
        filterAdapter.addAdapter(getArrayAdapterForFilterTitle(LocalizationManager.getString("all_tracks")));
        tracksAdapter = new CustomSimpleCursorAdapter(getActivity(),
                R.layout.action_bar_spinner_item, null, new String[] {EntityColumns.TRACK.TITLE}, new int[] {android.R.id.text1}) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
				Cursor item = (Cursor) getItem(position);
				// The color is stored as a decimal ARGB integer string: "-65536" parses to
				// 0xFFFF0000, which is opaque red.
				String trackColor = item.getString(item.getColumnIndex(EntityColumns.TRACK.COLOR));
				View trackColorView = view.findViewById(R.id.spinnerColor);
				if (!TextUtils.isEmpty(trackColor)) {
                    trackColorView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.spinnerColorContainer).setVisibility(View.VISIBLE);
                    trackColorView.setBackgroundColor(Integer.parseInt(trackColor));
                    ((TextView) view.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
				} else {
					// A track without a color hides only the swatch. The text keeps the color from
					// the row layout.
					trackColorView.setVisibility(View.GONE);
				}
				return view;
			}
		};
        filterAdapter.addAdapter(tracksAdapter);
    }

    private void updateFragmentAfterPackageUpdates() {
		// Only notifies the adapters so rows are drawn again with updated resources. No loader is
		// restarted.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
		if (id == TRACK_FILTER_QUERY_ID) {
            // The list's own condition, when present, limits the tracks to those of matching
            // entity rows. The join on track uuid with grouping by track uuid gives each used
            // track once. For entity table E and condition Q: select T.* from T join E on
            // E.track_uuid = T.uuid where Q group by T.uuid order by the track sort order.
            String uuidQuery = getTracksQueryWithEntityUuids();
            loader = new CursorLoader(getActivity());
            loader.setUri(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.TRACK));
            String trackTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
            String entityTable = DatabaseEntityHelper.getTableName(getEntity());
            String selection;
            if (!TextUtils.isEmpty(uuidQuery)) {
                selection = "select " + trackTable + ".* from " + trackTable
                        + " join " + entityTable + " on " + entityTable + "." + EntityColumns.TRACK_UUID + "="
                        + trackTable + "." + EntityColumns.TRACK.UUID + " where " + uuidQuery
                        + " group by " + trackTable + "." + EntityColumns.TRACK.UUID + " order by " + DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
            } else {
                selection = "select " + trackTable + ".* from " + trackTable
                        + " join " + entityTable + " on " + entityTable + "." + EntityColumns.TRACK_UUID + "="
                        + trackTable + "." + EntityColumns.TRACK.UUID
                        + " group by " + trackTable + "." + EntityColumns.TRACK.UUID + " order by " + DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
            }
            loader.setSelection(selection);
            // The whole statement, with its own order by, is passed as the selection, and the sort
            // order is the literal marker "raw".
            loader.setSortOrder("raw");
		} else if (id == LOCATION_FILTER_QUERY_ID) {
            loader = new CursorLoader(getActivity());
            loader.setUri(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH));
            String entityTable = DatabaseEntityHelper.getTableName(getEntity());
            // The _id column is selected because cursor adapters require a column named _id. One
            // row is kept per location title.
            loader.setSelection("select min(" + EntityColumns._ID + ") as " + EntityColumns._ID + ", location_title"
                    + " from " + entityTable + " group by location_title order by location_title");
            loader.setSortOrder("raw");

        } else {

            // Any other id is a vector index. An id with no provider makes Vector.get throw
            // ArrayIndexOutOfBoundsException.
            ListQueryProvider provider = queryProviderVector.get(id).getQueryProvider();
            // New list data moves the sections, so their positions are collected again.
            sectionPositions.clear();

            // searchQueriesArray and filter are read at this moment, so both have to be set before
            // the loaders are restarted.
            loader = Utils.cursorLoaderForQuery(getActivity(), provider, searchQueriesArray, filter);
        }
        return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (loader.getId() == TRACK_FILTER_QUERY_ID) {
			// A filter cursor is ignored when its spinner adapter was never built.
			if (tracksAdapter != null) {
				tracksAdapter.changeCursor(cursor);
                refreshFilterAdapterAndActionBar();
			}
        } else  if (loader.getId() == LOCATION_FILTER_QUERY_ID) {
            if (locationsAdapter != null) {
                locationsAdapter.changeCursor(cursor);
                refreshFilterAdapterAndActionBar();
            }
		} else {
			CustomSimpleCursorAdapter customCursorAdapter = queryProviderVector.get(loader.getId());
			customCursorAdapter.changeCursor(cursor);
			// The MultiAdapter is notified so its combined count and positions include the new
			// cursor.
			updateTopViewsImageServiceInAdapters();
			adapter.notifyDataSetChanged();
			getView().findViewById(R.id.progressBar)
					.setVisibility(View.GONE);
			if (cursor != null) {
				// Rows are summed over every list. For example, counts of 0 and 3 give 3, so the
				// list is shown even though one section is empty.
				int rows = 0;
				for (CustomSimpleCursorAdapter provider : queryProviderVector) {
					rows += provider.getCount();
				}
				if (rows == 0) {
					// The "no results" text is shown only while a search is active and no provider
					// has a row. Otherwise an empty result leaves the list and empty text as they are.
					if (emptyTextView != null && searchQueriesArray != null) {
						getView().findViewById(android.R.id.list).setVisibility(View.GONE);
						emptyTextView.setVisibility(View.VISIBLE);
						emptyTextView.setText(LocalizationManager.getString("empty_search_text"));
					}
				} else {
					getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
					if (emptyTextView != null) {
						emptyTextView.setVisibility(View.GONE);
					}
				}
			}
			if (isScrollToTimeEnabled && EventsManager.getInstance().isCurrentEventRunningNow()) {
				// Only the adapter whose load just finished is searched for the current section.
				scrollToPosition(customCursorAdapter);
			}
		}
	}

    private void refreshFilterAdapterAndActionBar() {
        // The selection is posted so that it runs after the spinner has taken in its new rows. The
        // posted task checks the view and navigation mode again because the fragment may have
        // changed state by then.
        filterAdapter.notifyDataSetChanged();
        // Select the saved spinner item in a posted task
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                //Check on root View before yielding item selection
                if (getView() != null && getActionBar(getActivity()) != null &&
                        getActionBar(getActivity()).getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                    getActionBar(getActivity()).setSelectedNavigationItem(spinnerItemSelected);
                }
            }
        });
    }

    /**
     * Scrolls the list to the first section matching the current date or starting at or after the current time.
     */
    private void scrollToPosition(CustomSimpleCursorAdapter cursorAdapter) {
        if (listView != null) {
            // The list starts at the top, so when no section matches it stays there.
            listView.setSelection(0);
            if (listView.getAdapter() != null) {
                // Collect the section value of each list position once per new list data
                if (sectionPositions.size() == 0) {
                    // Each row is built through getView so that this adapter records that row's
                    // section value, which is read right after.
                    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                        View view = listView.getAdapter().getView(i, null, listView);
                        // Only a row of this adapter sets its section value
                        if (view != null && ((MEGAdapter) listView.getAdapter()).getAdapterWithItemIndex(i) == cursorAdapter) {
                            String sectionValue = cursorAdapter.getSectionValue();
                            if (!TextUtils.isEmpty(sectionValue)) {
                                sectionPositions.put(i, Long.parseLong(sectionValue));
                            }
                        }
                    }
                }
                Calendar currentTimeCalendar = Calendar.getInstance(EventsManager.getInstance().getCurrentEvent().getTimeZone());
                long currentMillis = currentTimeCalendar.getTimeInMillis();
                // A TreeMap orders entries by list position, so the first match in list order
                // wins.
                Map<Integer, Long> sortedSectionPositions = new TreeMap<Integer, Long>(sectionPositions);
                for (Map.Entry<Integer, Long> entry : sortedSectionPositions.entrySet()) {
                    long sectionValueMillis = entry.getValue();
                    int position = entry.getKey();
                    String sectionValueConverted = cursorAdapter.convertSectionValue(Long.toString(sectionValueMillis));
                    // Date sections match when their converted text equals that of today. Time
                    // sections match when they start at or after now: with sections at positions 2
                    // (09:00) and 7 (11:00) and the time 10:00, position 7 is selected.
                    if (Utils.isDateString(sectionValueConverted)) {
                        // Date sections: match the section of the current day
                        String currentDateSection = cursorAdapter.convertSectionValue(Long.toString(currentMillis));
                        if (sectionValueConverted.equalsIgnoreCase(currentDateSection)) {
                            listView.setSelection(position);
                            // Tells the adapter which section was scrolled to before the method
                            // returns.
                            cursorAdapter.setScrollSectionInMillis(sectionValueMillis);
                            return;
                        }
                    } else if (currentMillis <= sectionValueMillis) {
                        listView.setSelection(position);
                        cursorAdapter.setScrollSectionInMillis(sectionValueMillis);
                        return;
                    }
                }
            }
        }
    }

    @Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	protected void updateTopViewsImageServiceInAdapters() {
		ListView lv = (ListView) getView().findViewById(android.R.id.list);
		// Gives the combined adapter the list view and activityComponent, with 0 as the last
		// argument.
		adapter.setImageServiceComponents(lv, activityComponent, 0);
	}

	public void setIsScrollToTimeEnabled(boolean isScrollToTimeEnabled) {
		this.isScrollToTimeEnabled = isScrollToTimeEnabled;
	}

	public void setTitle(String title) {
		this.title = title;

        // The value is always stored, but it reaches the activity title only when the base class
        // allows it.
        if (isTitleUpdateAllowed()) {
            getActivity().setTitle("" + title);
        }
	}

	public void setListLayout(int listLayout) {
		// It takes effect only if set before onCreateView inflates the layout.
		this.listLayout = listLayout;
	}

	public void setEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
		this.entity = entity;
	}

	public DatabaseEntityHelper.DatabaseEntityAliases getEntity() {
		return entity;
	}

    /**
     * Only booth and session entities can have a track filter, and a favorites list never has one.
     * The query narrows the check to the entity rows it matches.
     */
    public boolean isTrackFilterEnabled(String query) {
        // Return true if it is not a favorite list and there are any related track for given entities: sessions, exhibitors (booths).
        boolean isTrackFilterEnabled = false;
        if (!isFavoritesList && entity != null) {
            switch (entity) {
                case BOOTH:
                    isTrackFilterEnabled = Utils.isTracksForEntityEnabled(getActivity(), query,
                            DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
                    break;
                case SESSION:
                    isTrackFilterEnabled = Utils.isTracksForEntityEnabled(getActivity(), query,
                            DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
                    break;
                default:
                    break;
            }
        }
        return isTrackFilterEnabled;
    }

    private String getTracksQueryWithEntityUuids() {
        String uuidQuery = null;
        ListQueryProvider provider = null;
        if (queryProviderVector != null && queryProviderVector.size() > 0) {
            // One list gives index 0, and several lists give index 1: with three lists the second
            // list's query is used. An empty vector or a null query gives null, and the track
            // loader then uses all tracks.
            if (queryProviderVector.size() <= 1) {
                provider = queryProviderVector.get(0).getQueryProvider();
            } else {
                provider = queryProviderVector.get(1).getQueryProvider();
            }
        }
        if (provider != null) {
            uuidQuery = provider.query;
            System.out.println("" + provider.query);
        }
        return uuidQuery;
    }

    public void addAdapter(MEGAdapter adapter) {
		this.adapter.addAdapter(adapter);
	}

	protected MultiAdapter getAdapter() {
		return this.adapter;
	}

	public void addListQueryProvider(CustomSimpleCursorAdapter cursorAdapter) {
		// The new adapter's loader id is its index. indexOf returns the first match, so adding the
		// same adapter twice reuses the earlier id. If the fragment is not attached, onResume
		// starts the loader later.
		queryProviderVector.add(cursorAdapter);
		int position = queryProviderVector.indexOf(cursorAdapter);
        if (isAdded()) {
            getLoaderManager().restartLoader(position, null, this);
        }
	}

	public Vector<CustomSimpleCursorAdapter> getQueryProviderVector() {
		return queryProviderVector;
	}


	public void setIsFavoritesList(boolean isFavoritesList) {
		this.isFavoritesList = isFavoritesList;
	}

	public void setDisableActionBarList(boolean disable) {
		this.disableActionBarList = disable;
	}


	@Override
	public void onClick(View v) {

		// Clearing the box fires onTextChanged, which clears the search clauses and reloads every
		// list.
		if (v.getId() == R.id.searchCancelButton) {
			EditText et = (EditText) getView().findViewById(R.id.searchEditBox);
			et.setText(null);
			Utils.hideKeyBoard(getActivity(), et.getWindowToken());
		} else if (v.getId() == R.id.adViewBottom) {
            // The banner opens its link only when one is configured. Either way the click ends
            // here.
            if (!TextUtils.isEmpty(CurrentEventConfigurationProvider.getBottomBannerAdsLink())) {
            FragmentLauncher.handleMeglink(getActivity(), null,
                    CurrentEventConfigurationProvider.getBottomBannerAdsLink(), 0, null);
            }
            return;
		}
	}


    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        boolean result = false;
        // Outside a restore every selection is recorded. During a restore, for example with 3
        // saved and the spinner first reporting 0, position 3 is kept; when 3 is reported the flag
        // clears.
        if (!applyLastSelectedItem || (itemPosition == spinnerItemSelected)) {
            applyLastSelectedItem = false;
            spinnerItemSelected = itemPosition;
        }
        // Position 0 holds the text "all" entry and sets no filter. Any item that is neither text
        // nor a cursor returns false without reloading.
        Object item = filterAdapter.getItem(itemPosition);
        filter = null;
        if (item instanceof String) {
            // all sessions are selected
        } else if (!(item instanceof Cursor)) {
            return result;
        } else if (isTrackFilterEnabled(getTracksQueryWithEntityUuids())){
            String trackUuid = ((Cursor) item).getString(((Cursor) item).getColumnIndex(EntityColumns.TRACK.UUID));
            // Quotes are doubled before quoting: a title such as O'Hare Hall becomes the condition
            // table.location_title='O''Hare Hall'.
            filter = DatabaseEntityHelper.getTableName(getEntity()) + "." + EntityColumns.TRACK_UUID + "='" + escapeSqlQuotes(trackUuid) + "'";
        } else if (isBoothLocationFilterEnabled()) {
            String locationTitle = ((Cursor) item).getString(((Cursor) item).getColumnIndex(EntityColumns.BOOTH.LOCATION_TITLE));
            filter = DatabaseEntityHelper.getTableName(getEntity()) + "." + EntityColumns.LOCATION_TITLE + "='" + escapeSqlQuotes(locationTitle) + "'";
        }
        restartSearchQuery();
        return true;
    }

    /**
     * Doubles single quotes so the value can be used inside a quoted SQL literal.
     */
    private static String escapeSqlQuotes(String value) {
        // Turns Bob's into Bob''s, and null stays null. The result is meant for use inside single
        // quotes.
        return value == null ? null : value.replace("'", "''");
    }

    public void setOnItemOnClickListener(ListViewItemClickListener listener) {
		onItemClickListener = listener;
	}

	public ListViewItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View listItemView, int selectedPosition, long id) {
        // The keyboard is hidden before the listener runs. The listener gets the current search
        // clauses, so it can act on the active search.
        if (getView() != null) {
            Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        }
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(getActivity(), listView, listItemView, selectedPosition, searchQueriesArray);
        }
	}
    @Override
    public void rowBottomClickListener(View view) {
        if (getView() != null) {
            Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        }
        // collapse search view
        searchMenuItem.collapseActionView();
        searchView.setQuery("", true);

        // Both fields are cleared without a reload, so the next loader restart runs with no search
        // and no filter.
        searchQueriesArray = null;
        filter = null;

        // Show the booth location in the map.
        switch (entity) {
            case BOOTH:
                // For booths, the map location comes from a ContentValues object stored in the row
                // view's tag, and the tagged title is logged to analytics.
                ContentValues boothLocationCursorValues = ((ContentValues) view.getTag(R.id.booth_type));
                LoggingUtils.logEventInGA(getActivity(), "Detail view", "Show in map", "(" + entity + "):" + view.getTag(R.id.title));
                MapUtils.showInMap(getActivity(), boothLocationCursorValues, null);
                break;
            default:
                break;
        }
    }

    @Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater)
	{
        super.onCreateOptionsMenu(menu, inflater);
		// Each time the menu is built, the title and navigation mode are applied again before the
		// search view and home item are added.
		setTitle(title);
		getActionBar(getActivity()).setNavigationMode(getNavigationMode());
        addSearchView(menu);
        addHomeMenuItem(menu);
	}
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Closing the search brings back the stored navigation mode, hides the keyboard and
		// reloads the lists without the search clauses.
		getActionBar(getActivity()).setNavigationMode(getNavigationMode());
		Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		searchQueriesArray = null;
		restartSearchQuery();
		return true;
	}

	public void setAdViewInListItemsEnabled(boolean enabled) {
		// Delegates to the combined adapter, which has to exist, so this cannot be called after
		// onDestroy.
		adapter.setAdViewEnabled(enabled);
	}

	public void setBottomAdViewEnabled(boolean bottomAdViewEnabled) {
		this.bottomAdViewEnabled = bottomAdViewEnabled;
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (bottomAdViewEnabled && getView() != null && getView().findViewById(R.id.adViewBottom) != null) {

            //When you start scrolling, make sure
            // this starts invisible
            mHandler.removeCallbacks(unhideRunnable);

            //Unhide at the end of scroll
            if (unhideAllowed) {
                mHandler.postDelayed(unhideRunnable, 200);
            }
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // The keyboard is hidden on any change of scroll state, including a change to idle.
        if (getView() != null) {
            View view = getView().findViewById(R.id.searchEditBox);
            if (view != null) {
                Utils.hideKeyBoard(getActivity(), view.getWindowToken());
            }
        }
		// The banner slides out only when a scroll starts or flings, and only when it exists and
		// is enabled.
		if (!bottomAdViewEnabled || scrollState == SCROLL_STATE_IDLE || getView() == null
				|| getView().findViewById(R.id.adViewBottom) == null) {
			return;
		}


        //When you start scrolling, make sure
        // this starts invisible
        mHandler.removeCallbacks(unhideRunnable);
		final View adView = getView().findViewById(R.id.adViewBottom);
        // A slide-out already running is not started again. The image moves down by the banner's
        // height over 500 ms.
        if (!outAnimRunning) {
            ImageView adViewImage = (ImageView) adView.findViewById(R.id.adViewBottomImage);
            adViewImage.setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());

            //animate out
            outAnimRunning = true;
            unhideAllowed = false;
            final ViewPropertyAnimator animator = ViewPropertyAnimator.animate(adViewImage);
            animator.y(adView.getHeight()).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled animation clears the flag, so onAnimationEnd does not allow the
                    // banner to return.
                    outAnimRunning = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animator.setListener(null);
                    //check we weren't cancelled
                    if (outAnimRunning) {
                        outAnimRunning = false;
                        // Unhiding is allowed only after a slide-out that finished normally. The
                        // image then returns 200 ms later unless scrolling cancels the task first.
                        unhideAllowed = true;
                        mHandler.postDelayed(unhideRunnable, 200);

                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
            animator.start();
        }


        //Unhide at the end of scroll
		if (unhideAllowed) {
			mHandler.postDelayed(unhideRunnable, 200);
		}
	}

	public boolean isShowSearchBox() {
		return showSearchBox;
	}
	public void setShowSearchBox(boolean showSearchBox) {
		this.showSearchBox = showSearchBox;
		// The value is always stored, and it reaches the view only if the view and the search
		// layout exist. onActivityCreated applies the stored value again.
		if (getView() != null && getView().findViewById(R.id.searchBoxLayout) != null) {
				getView().findViewById(R.id.searchBoxLayout).setVisibility(
					this.showSearchBox ? View.VISIBLE : View.GONE);
		}
	}
	@Override
	public void setSearchBoxHint(String hint) {
		// Stored for onActivityCreated and selfInit. It is applied now only if the edit box
		// exists.
		searchBoxHint = hint;
		if (getView() != null && getView().findViewById(R.id.searchEditBox) != null) {

		EditText et = (EditText) getView().findViewById(R.id.searchEditBox);
		et.setHint(searchBoxHint);
		}
	}

	public void restartSearchQuery() {
		try {
			int size = getQueryProviderVector().size();
			for (int i = 0; i < size; i++) {
				// A hidden fragment restarts nothing, so it keeps its old results until the next
				// restart while it is visible.
				if (!isHidden()) {
					getLoaderManager().restartLoader(i, null, this);
				}
			}
		} catch (Exception e) {
			// Any exception from a restart is printed and swallowed, so a search or filter change
			// never passes a failure to its caller.
			e.printStackTrace();
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The whole box text is read again instead of the changed part. The text "ab" gives " like
		// '%ab%'" and " like '%AB%'", and an empty box gives null.
		String text = ((EditText) getView().findViewById(R.id.searchEditBox)).getText().toString();
		boolean textEmpty = TextUtils.isEmpty(text);
		if (!textEmpty) {
			searchQueriesArray = new String[] {" like '%" + escapeSqlQuotes(text.toLowerCase()) + "%'", " like '%" + escapeSqlQuotes(text.toUpperCase()) + "%'"};
		}else {
			searchQueriesArray = null;
		}
		// Every keystroke restarts all list loaders.
		restartSearchQuery();
	}

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the keyboard and clears the query. Returning false leaves the
        // search view's default submit handling in place.
        Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        if (searchView != null) {
            searchView.setQuery("", true);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        boolean textEmpty = TextUtils.isEmpty(text);
        if (!textEmpty) {
            // Any non-empty text expands the search item and builds the same two like clauses as
            // the edit box. An empty query removes the search.
            searchMenuItem.expandActionView();
            searchQueriesArray = new String[]{" like '%" + escapeSqlQuotes(text.toLowerCase()) + "%'", " like '%" + escapeSqlQuotes(text.toUpperCase()) + "%'"};
        } else {
            searchQueriesArray = null;
        }
        restartSearchQuery();
        return true;
	}

    private void registerBroadcastReceivers() {
        // Registered on the activity with a filter for the package-update action, and paired with
        // unregisterBroadcastReceivers in onPause.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
    }

    private void unregisterBroadcastReceivers() {
        getActivity().unregisterReceiver(broadcastReceiver);
    }
}
