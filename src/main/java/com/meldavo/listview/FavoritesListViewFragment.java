/*
 * Shows the user's favourited and noted items as tabs, one tab per entity type that has matching
 * rows, and lets the user delete them or export them as text. The alias field picks one of three
 * modes: favourites, notes, or both. A loader runs one union query that yields the tab rows into
 * radioAdapter, and getFragment builds a filtered list fragment for each tab. An action-bar
 * spinner sets filterType for those fragments. A broadcast receiver, registered in onResume and
 * removed in onStop, reruns the loader, and PrepareExportTask builds HTML in the background and
 * hands it to a send intent.
 */
package com.meldavo.listview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.MainActivity;
import com.meldavo.ngn.services.SyncMyplanService;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Calendar;

public class FavoritesListViewFragment extends TabsViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Request code passed to startActivityForResult when the export intent is launched.
	 */
	public static final int RESULT_EXPORT = 1234;
	/**
	 * Tab adapter whose cursor holds one row per entity type (_id, entity, entityOrder); it starts
	 * with no cursor and is filled in onLoadFinished.
	 */
	private SimpleCursorAdapter radioAdapter;
	/**
	 * Mode name, one of MY_FAVORITES_ONLY, MY_NOTES_ONLY or MY_NOTES_FAVORITES; it is compared as
	 * a string throughout and defaults to MY_FAVORITES_ONLY in onCreateView when null.
	 */
	private String alias;
	private String meglink;
	/**
	 * Filter chosen in the action-bar spinner and handed to every tab fragment built by
	 * getFragment; it stays null until a spinner item is selected.
	 */
	FavoritesFilterItem.FavoritesFilterType filterType = null;
	/**
	 * True only after state was restored, and cleared once the spinner reports the saved position
	 * again, so that early selection callbacks do not overwrite spinnerItemSelected.
	 */
	private boolean applyLastSelectedItem;
	private int spinnerItemSelected;
	
	/**
	 * No-argument form for the framework to recreate the fragment; alias and meglink stay null
	 * here, and onCreateView then falls back to the favourites mode.
	 */
	public FavoritesListViewFragment() {
	}
		
	public FavoritesListViewFragment(DatabaseEntityHelper.DatabaseEntityAliases alias, String meglink) {
		super(meglink);
		this.meglink = meglink;
		this.alias = alias.name();
	}
	
	/**
	 * Builds the fragment for the given mode; the mode is stored as the enum's name so later
	 * string comparisons with toString() match.
	 */
	public static FavoritesListViewFragment newInstance(DatabaseEntityHelper.DatabaseEntityAliases alias, String meglink) {
		FavoritesListViewFragment favoritesListViewFragment = new FavoritesListViewFragment(alias, meglink);
		favoritesListViewFragment.meglink = meglink;
		favoritesListViewFragment.alias = alias.name();
		return favoritesListViewFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		setFavoritesFilterEnabled(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Covers a fragment made with the no-argument constructor, which leaves alias null.
		if(alias == null)
			alias = DatabaseEntityAliases.MY_FAVORITES_ONLY.name();
		
		// The layout must be chosen before the base onCreateView returns the view; an alias
		// outside the three modes gets neither a layout choice nor an empty-list text here.
		if (alias.equals(DatabaseEntityAliases.MY_FAVORITES_ONLY.toString()) || alias.equals(DatabaseEntityAliases.MY_NOTES_FAVORITES.toString())) {
			setLayout(R.layout.my_favorites_screen);
		} else if (alias.equals(DatabaseEntityAliases.MY_NOTES_ONLY.toString())) {
			setLayout(R.layout.my_notes_screen);
		}
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (alias.equals(DatabaseEntityAliases.MY_FAVORITES_ONLY.toString()) || alias.equals(DatabaseEntityAliases.MY_NOTES_FAVORITES.toString())) {
			MegTextView txtVwFavoritesEmptyListMessage = (MegTextView) view.findViewById(R.id.txtVwFavoritesEmptyListMessage);
			txtVwFavoritesEmptyListMessage.setText(LocalizationManager.getString("empty_myPlan_text"));
		} else if (alias.equals(DatabaseEntityAliases.MY_NOTES_ONLY.toString())) {
			MegTextView txtVwNotesEmptyListMessage = (MegTextView) view.findViewById(R.id.txtVwNotesEmptyListMessage);
			txtVwNotesEmptyListMessage.setText(LocalizationManager.getString("empty_note_text"));
		}
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		LoggingUtils.logViewInGA(getActivity(), "Favorites screen");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Each tab row's "entity" column holds a DatabaseEntityAliases name; getView turns it into
		// a localized label and tags the view with the enum value. Names with no case below keep
		// their raw name as the label, and a name that is not an enum constant makes valueOf
		// throw.
		radioAdapter = new SimpleCursorAdapter(getActivity(), R.layout.detail_view_tab_button, null, new String[] { "entity" }, new int[] { R.id.radio }, 0){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Cursor c = (Cursor) getItem(position);
				String value = c.getString(c.getColumnIndex("entity"));
				DatabaseEntityAliases entity = DatabaseEntityAliases.valueOf(value);
				switch (entity) {
				case SESSION:
					value = LocalizationManager.getString("menu_section_your_event_sessions");
					break;
				case DOCUMENT:
					value = LocalizationManager.getString("menu_section_your_event_documents");
					break;
				case BOOTH:
					value = LocalizationManager.getString("menu_section_your_event_exhibitors");
					break;
				case PRODUCT:
					value = LocalizationManager.getString("menu_section_your_event_products");
					break;
				case PERSON:
					value = LocalizationManager.getString("menu_section_meg_persons");
					break;
				}
				((TextView) view.findViewById(R.id.radio)).setText(value);
				view.setTag(entity);
				return view;
			}
		};
		// The adapter is set before super.onActivityCreated, and the loader with id 0 is restarted
		// after it, so the tab list has an adapter when the first cursor arrives.
		setAdapter(radioAdapter);
		super.onActivityCreated(savedInstanceState);
		try
		{
			getLoaderManager().restartLoader(0, null, this);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		// The combined favourites-and-notes mode uses the favourites title, and only notes-only
		// mode gets the notes title.
		if (isTitleUpdateAllowed()) {
			if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY.toString()))
				getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_notes"));
			else
				getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_favorites"));
		}
		super.onResume();
		setIncludedInShortcuts(meglink);
		// Paired with the unregister call in onStop, so favourite broadcasts rerun the tab query
		// while the fragment is shown.
		registerBroadcastReceivers();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		unregisterBroadcastReceivers();
	}
	
	//////////////ActionBar Spinner selected
	@Override
    public boolean onNavigationItemSelected(int itemPosition, long id) {
		
		// When state was restored, callbacks for other positions leave the saved index in place
		// until the spinner reports that same index. Example: saved index 2 and a first callback
		// for 0 keep 2; a later callback for 2 clears the flag. Without a restore, every callback
		// records its position.
		if (!applyLastSelectedItem || itemPosition == spinnerItemSelected)
        {
            applyLastSelectedItem = false;
            spinnerItemSelected = itemPosition;
        }
		
		FavoritesFilterItem favoritesFilterItem = (FavoritesFilterItem) getFavoritesFilterAdapter().getItem(itemPosition);
		// The new filter reaches the tab fragments only when they are rebuilt, which the adapter
		// notification below triggers.
		this.filterType = favoritesFilterItem.getFilterQuery();
		getFragment(getPageSelected());
		getViewPager().getAdapter().notifyDataSetChanged();
		return false;
	}
	//End of the ActionBar Spinner selected------------------------------------------------
	
	@Override
	protected Fragment getFragment(int position) {
		// Column 1 of the tab cursor is the entity name, because onCreateLoader selects _id,
		// entity, entityOrder in that order.
		Cursor c = (Cursor) radioAdapter.getItem(position);
		String tableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.valueOf(c.getString(1)));	
		String query = null;
		
		// Favourites mode filters by favourite UUIDs, notes mode by noted UUIDs, and the combined
		// mode joins both clauses.
		if(alias.equals(DatabaseEntityAliases.MY_FAVORITES_ONLY.toString()))
			query = FavoritesAndNotesManager.getInstance(getActivity()).getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.valueOf(c.getString(1)));
		else if(alias.equals(DatabaseEntityAliases.MY_NOTES_ONLY.toString()))
			query = FavoritesAndNotesManager.getInstance(getActivity()).getAllNoteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(tableName));
		else if(alias.equals(DatabaseEntityAliases.MY_NOTES_FAVORITES.toString()))
		{
			query = FavoritesAndNotesManager.getInstance(getActivity()).getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.valueOf(c.getString(1)));
			String notes = FavoritesAndNotesManager.getInstance(getActivity()).getAllNoteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(tableName));
			
			// " or " is added only when both clauses are non-empty. Example: "uuid in ('a')" and
			// "uuid in ('b')" become "uuid in ('a') or uuid in ('b')".
			if(!TextUtils.isEmpty(query) && !TextUtils.isEmpty(notes)) 
			{
				query = query.concat(" or ");
			}
			
			if(!TextUtils.isEmpty(notes))
				query = query.concat(FavoritesAndNotesManager.getInstance(getActivity()).getAllNoteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(tableName)));
		}
	
		// The final flag passed is false, and the current spinner filter travels with the query
		// into the list fragment.
		Fragment fragment = ListViewFragmentFactory.favoritesList(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.valueOf(c.getString(1)), query, false, meglink, filterType);
		return fragment;
	}
	
	/**
	 * Builds one SQL statement as a union with one select per favourite entity type, grouped to one
	 * row (one tab) per entity that has matching items. Each row carries one of its table's _id,
	 * the entity name and the entity's index in the array, and the result
	 * is sorted by that index. For two entities it reads roughly " select _id, 'SESSION' as
	 * entity, '0' as entityOrder from <table> where <clause> union select _id, 'BOOTH' as entity,
	 * '1' as entityOrder ... order by entityOrder".
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Each alias in the array gets one select, and its position i becomes entityOrder, so tabs
		// keep the array's order.
		String[] aliases = FavoritesAndNotesManager.getInstance(getActivity()).getFavoriteEntitiesArray();
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for(String entity : aliases) {
			String favQuery = FavoritesAndNotesManager.getInstance(getActivity()).getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(entity));
			String notesQuery = FavoritesAndNotesManager.getInstance(getActivity()).getAllNoteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(entity));
								
			// " union " goes only between selects, never before the first one.
			if (i > 0)
				sb.append(" union ");
			sb.append(" select _id, '").append(entity).append("' as entity, '").append(i).append("' as entityOrder ");
			sb.append(" from ").append(DatabaseEntityHelper.resolveEntity(DatabaseEntityHelper.resolveToDatabaseEntity(entity)));
			
			// When the chosen clause is empty no where is appended, so that select covers the
			// whole table.
			if(alias.equals(DatabaseEntityAliases.MY_NOTES_ONLY.toString()))
			{
				if(!TextUtils.isEmpty(notesQuery))
				{
					sb.append(" where ");
					sb.append(notesQuery);
				}
			}
			else if(alias.equals(DatabaseEntityAliases.MY_FAVORITES_ONLY.toString()))
			{
				if(!TextUtils.isEmpty(favQuery))
				{
					sb.append(" where ");
					sb.append(favQuery);
				}
			}
			else if(alias.equals(DatabaseEntityAliases.MY_NOTES_FAVORITES.toString()))
			{
				if(!TextUtils.isEmpty(favQuery))
				{
					sb.append(" where ");
					sb.append(favQuery);
				}
				
				// In combined mode the result is "where fav or notes", "where fav", "where notes",
				// or no where at all, depending on which clauses are non-empty.
				if(!TextUtils.isEmpty(favQuery) && !TextUtils.isEmpty(notesQuery))
				{
					sb.append(" or ");					
				}
				
				if(!TextUtils.isEmpty(notesQuery))
				{
					if(TextUtils.isEmpty(favQuery))
						sb.append(" where ");
					sb.append(notesQuery);
				}
			}		
			// Each select is grouped by the constant entity column, which collapses its matching
			// rows to a single row; an entity type with no matching rows yields no row and so no
			// tab.
			sb.append(" group by entity");
			i++;
		}		
		sb.append(" order by entityOrder ");
		// The whole statement goes in the selection argument with no projection, and "raw" is
		// passed in the sort-order slot of the application's content URI query.
		return new CursorLoader(getActivity(), MultiEventsApplication.getInstance().getContentURI(), null, sb.toString(), null, "raw");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor closes the previous cursor, so each reload fully replaces the tab rows.
        radioAdapter.changeCursor(cursor);
        notifyDatasetChanged();
        View emptyImageView = getView().findViewById(R.id.emptyScreenMessage);
        View tabsView = getView().findViewById(R.id.tabsScreen);
        // With no tabs, the empty-state view replaces the tabs view, and in filter mode the action
        // bar drops back to standard navigation, which removes the spinner.
        if(radioAdapter.getCount() == 0)
        {
        	emptyImageView.setVisibility(View.VISIBLE);
        	tabsView.setVisibility(View.GONE);
        	if(this.isFavoritesFilterEnabled())
        	{
        		ActionBar actionBar = getActionBar(getActivity());
 	   	    	if(actionBar != null)
 	   	    	{
 	   	    		setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
 	   	    		actionBar.setNavigationMode(getNavigationMode());
 	   	    	}
        	}
        }
        else
        {
        	emptyImageView.setVisibility(View.GONE);
        	tabsView.setVisibility(View.VISIBLE);
        }
        // Runs on every load, in both the empty and non-empty case.
        refreshFilterAdapterAndActionBar();
	}
	
	private void refreshFilterAdapterAndActionBar()
	{
		// Posting defers the reselection until after the current main-thread work, once the cursor
		// and navigation-mode changes are applied. The getView check skips it if the fragment's
		// view is gone by then, and it only applies when the action bar is in list mode.
		Handler handler = new Handler();
		handler.post(new Runnable()
        {	
			@Override
			public void run()
			{
				if(getView() != null)
				{
					if( getActionBar(getActivity()) != null && getActionBar(getActivity()).getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST)
					{
						getActionBar(getActivity()).setSelectedNavigationItem(spinnerItemSelected);
					}
				}
			}
		});
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Delete appears only when the app enables it and the mode is not notes-only; export is
		// always added.
		boolean isDeleteFavoritesEnabledForApp = FavoritesAndNotesManager.getInstance(getActivity()).isDeleteFavoritesEnabled();
		if (isDeleteFavoritesEnabledForApp && !(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY.toString())))
		{
			menu.add(1, R.id.deleteMyPlan, 1, LocalizationManager.getString("settings_delete_button"))
					.setIcon(R.drawable.action_delete)
					.setTitle(LocalizationManager.getString("settings_delete_button"))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		menu.add(1, R.id.share, 1, LocalizationManager.getString("export_text")).setIcon(R.drawable.action_email).setTitle(LocalizationManager.getString("export_text"))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		addHomeMenuItem(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemActionPerformed = false;
		// Delete opens a confirmation dialog and export starts a background task, and both report
		// the item as handled; other items go to the base class.
		if (item.getItemId() == R.id.deleteMyPlan) {
			showDeleteFavoritesDialog().show();
			itemActionPerformed = true;
		} else if (item.getItemId() == R.id.share) {
			LoggingUtils.logEventInGA(getActivity(), "Favorites screen", "Export all", null);
			
			PrepareExportTask task = new PrepareExportTask(getActivity());
			task.execute();			
			itemActionPerformed = true;
		} else {
			itemActionPerformed = super.onOptionsItemSelected(item);
		}
		
		return itemActionPerformed;
	}
	
	protected void deleteNotes()
	{
		// After the local delete, three shortcut bars are refreshed.
		FavoritesAndNotesManager.getInstance(getActivity()).deleteNotes();
		
		MainActivity.refreshShortcutsBarFavoritesAndNotes(getActivity());
		MainActivity.refreshShortcutsBarFavorites(getActivity());
		MainActivity.refreshShortcutsBarNotesOnly(getActivity());		
	}
	
	private void deleteFavorites()
	{
		// After the local delete, SyncMyplanService.executePostMyPlanIfLoggedIn is called, then
		// three shortcut bars are refreshed.
		FavoritesAndNotesManager.getInstance(getActivity()).deleteFavorites();
		
		SyncMyplanService.executePostMyPlanIfLoggedIn(getActivity());
		
		MainActivity.refreshShortcutsBarFavoritesOnly(getActivity());
		MainActivity.refreshShortcutsBarFavoritesAndNotes(getActivity());
		MainActivity.refreshShortcutsBarFavorites(getActivity());
	}
	
	public Dialog showDeleteFavoritesDialog() {
		// The builder gets a Holo dialog theme without an action bar through a theme wrapper
		// around the activity.
		ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar);
		AlertDialog.Builder deleteFavoritesDialog = new AlertDialog.Builder(context);
		
		deleteFavoritesDialog
		.setTitle(LocalizationManager.getString("settings_delete_myplan_alert_title"))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(LocalizationManager.getString("settings_delete_myplan_alert_message"))
			.setPositiveButton(LocalizationManager.getString("yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LoggingUtils.logEventInGA(getActivity(), "Favorites screen", "Delete", null);
					
					// What gets removed follows the mode: favourites and session reminders, notes
					// only, or all three in the combined mode.
					if (alias.equals(DatabaseEntityAliases.MY_FAVORITES_ONLY.toString()))
					{
						deleteFavorites();
						SessionReminderManager.getInstance(getActivity()).deleteSessionReminders();
					}
					else if (alias.equals(DatabaseEntityAliases.MY_NOTES_ONLY.toString()))
					{
						deleteNotes();
					}
					else if(alias.equals(DatabaseEntityAliases.MY_NOTES_FAVORITES.toString()))
					{
						deleteFavorites();
						deleteNotes();
						SessionReminderManager.getInstance(getActivity()).deleteSessionReminders();
					}
					
					// After deletion the shortcut link is cleared, both adapters are told their
					// data changed, and the loader is restarted so the tab list is rebuilt from
					// the now-empty tables.
					setIncludedInShortcuts(null);
					getViewPager().getAdapter().notifyDataSetChanged();
					notifyDatasetChanged();
					getLoaderManager().restartLoader(0, null, FavoritesListViewFragment.this);
				}
			})
			.setNegativeButton(LocalizationManager.getString("cancel"), null);
		return deleteFavoritesDialog.create();
	}
	
	@Override
	public void saveInstanceState(Bundle outState) {
		// Stored under the key "spinnerItemSelected", which restoreInstanceState reads back.
		outState.putInt("spinnerItemSelected", spinnerItemSelected);
		super.saveInstanceState(outState);
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		if(savedInstanceState != null){
			spinnerItemSelected = savedInstanceState.getInt("spinnerItemSelected");
	    	// Marks that the restored index should win over the spinner's first callbacks; see
	    	// onNavigationItemSelected.
	    	this.applyLastSelectedItem = true;
	    }
	}
	
	/**
	 * Builds an HTML summary of all favourited and noted items off the main thread, then sends it
	 * through ACTION_SEND on the main thread.
	 */
	class PrepareExportTask extends AsyncTask<Void, Void, String> {

		private Context context;
		/**
		 * Item number within the section being exported; getExportData resets it for each entity
		 * type.
		 */
		private int counter = 0;
		
		public PrepareExportTask(Context context) {
			super();
			this.context = context;
		}

		public Context getContext() {
			return context;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String exportData = null;
			try {
				StringBuilder exportDataBuilder = new StringBuilder();

				StringBuilder filterQueryBuilder = new StringBuilder();
				ArrayList<String> favorites = FavoritesAndNotesManager.getInstance(getActivity()).getFavoriteUuids();
				ArrayList<String> uuidsSet = FavoritesAndNotesManager.getInstance(getActivity()).getNotesUUIDs();
				// Note UUIDs and favourite UUIDs are merged into one list; an item that is both
				// appears twice, which an SQL "in" list still matches once.
				uuidsSet.addAll(favorites);
				
				if (uuidsSet.size() > 0) {
					exportDataBuilder.append("<h2>" + LocalizationManager.getString("menu_section_your_event_favorites") + "</h2>");
					exportDataBuilder.append("\n\n");

					StringBuilder favoritesUuidsStringBuilder = new StringBuilder();
					for (String favoriteUuid : uuidsSet)
						favoritesUuidsStringBuilder.append("'").append(favoriteUuid).append("',");
					if (favoritesUuidsStringBuilder.length() > 0) {
						favoritesUuidsStringBuilder.deleteCharAt(favoritesUuidsStringBuilder.length() - 1);
						filterQueryBuilder.append("uuid in (").append(favoritesUuidsStringBuilder).append(")");
					}
				}
				// With no favourites and no notes the filter matches no row, so nothing is exported.
				String filterQuery = filterQueryBuilder.length() > 0 ? filterQueryBuilder.toString() : "uuid in ()";

				// Sections are exported in this order: booths, sessions, products, then persons;
				// other entity types are not exported.
				exportDataBuilder.append(getExportData(DatabaseEntityAliases.BOOTH, filterQuery, "menu_section_your_event_exhibitors"));
				exportDataBuilder.append(getExportData(DatabaseEntityAliases.SESSION, filterQuery, "menu_section_your_event_sessions"));
				exportDataBuilder.append(getExportData(DatabaseEntityAliases.PRODUCT, filterQuery, "menu_section_your_event_products"));
				exportDataBuilder.append(getExportData(DatabaseEntityAliases.PERSON, filterQuery, "menu_section_meg_persons"));
				exportData = exportDataBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return exportData;
		}

		@Override
		protected void onPostExecute(String result) {
			// Null or empty text skips the send intent entirely.
			if (!TextUtils.isEmpty(result)) {
				Event event = EventsManager.getInstance().getCurrentEvent();
				ContentValues selectedEvent = event.getSelectedEvent(getActivity());
				String eventName = selectedEvent.getAsString(EntityColumns.NAME);
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The subject is the current event's name, " - ", and the localized favourites
				// label.
				intent.putExtra(Intent.EXTRA_SUBJECT, eventName + " - " + LocalizationManager.getString("menu_section_your_event_favorites"));
				// The HTML is converted to styled text, so receiving apps get formatted plain
				// text.
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(result));
				try {
					// Started from the activity with RESULT_EXPORT; if no app handles the intent,
					// a toast is shown instead.
					getActivity().startActivityForResult(intent, RESULT_EXPORT);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), LocalizationManager.getString("compatible_application_not_found"), Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Queries one entity type's rows with the shared UUID filter and returns an HTML section:
		 * a heading, then one numbered paragraph per row, each followed by its note when there is
		 * one. It returns an empty string when there are no rows or the cursor is null.
		 */
		private String getExportData(DatabaseEntityAliases databaseEntityAlias, String filterQuery, String sectionNameString) {
			StringBuilder exportDataBuilder = new StringBuilder();
			String exportNoteLabel = LocalizationManager.getString("export_note");
			Cursor c = getContext().getContentResolver().query(DatabaseUtils.getContentUri(databaseEntityAlias), null, filterQuery, null, null);
			// The heading is written only when rows exist, so empty sections leave no trace in the
			// export.
			if (c != null && c.getCount() > 0) {
				exportDataBuilder.append("<br>").append("<h3>" + LocalizationManager.getString(sectionNameString) + "</h3>").append("\n");
				counter = 0;
				while (c.moveToNext()) {
					counter++;
					switch (databaseEntityAlias) {
					case SESSION:
						exportDataBuilder.append("<P> &nbsp;&nbsp;&nbsp;<b>" + counter + ".</b> <b>" + c.getString(c.getColumnIndex(EntityColumns.TITLE)) + "</b>");
						// Time is appended only when both start and end are present. It reads as
						// date, start time and end time, such as ", <date>, 09:00 - 10:30"; "kk"
						// gives hours 1 to 24 in the 24-hour format.
						if (!TextUtils.isEmpty(c.getString(c.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH)))
								&& !TextUtils.isEmpty(c.getString(c.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH)))) {
							String timeFormat;
							if (Utils.is12HoursFormat(getActivity())) {
								timeFormat = "hh:mm a";
							} else {
								timeFormat = "kk:mm";
							}
							String start = c.getString(c.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
							String end = c.getString(c.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH));
							Calendar startTime = Utils.parseDatabaseTimeToCalendar(start);
							Calendar endTime = Utils.parseDatabaseTimeToCalendar(end);
							exportDataBuilder.append(", " + Utils.getFormattedDate(getActivity(), startTime.getTimeInMillis()) + ", " + DateFormat.format(timeFormat, startTime) + " - "
									+ DateFormat.format(timeFormat, endTime));
						}
						if (!TextUtils.isEmpty(c.getString(c.getColumnIndex(EntityColumns.SESSION.LOCATION)))) {
							// The session's location column holds a location UUID, which is used
							// to fetch that location's row/top value; the cursor is closed on both
							// branches.
							String locationQuery = EntityColumns.UUID + "='" + (c.getString(c.getColumnIndex(EntityColumns.SESSION.LOCATION))) + "'";
							Cursor locationCursor = getActivity().getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.LOCATION), null, locationQuery, null,
									null);
							if (locationCursor != null && locationCursor.moveToFirst() && locationCursor.getCount() > 0) {
								ContentValues cv = new ContentValues();
								DatabaseUtils.copyCursorToContentValues(locationCursor, cv);
								String rowAndTop = cv.getAsString(EntityColumns.ROW_TOP);
								if (!TextUtils.isEmpty(rowAndTop)) {
									exportDataBuilder.append(", " + rowAndTop);
								}
								locationCursor.close();
							} else if (locationCursor != null) {
								locationCursor.close();
							}
						}
						break;
					case BOOTH:
						exportDataBuilder.append("<P> &nbsp;&nbsp;&nbsp;<b>" + counter + ".</b> <b>" + c.getString(c.getColumnIndex(EntityColumns.TITLE)) + "</b>");
						String boothUUID = c.getString(c.getColumnIndex(EntityColumns.UUID));
						if(!TextUtils.isEmpty(boothUUID))
						{
							// A booth's number and location come from the booth-location row whose
							// booth column equals the booth's UUID.
							String boothQuery = EntityColumns.BOOTH_LOCATION.BOOTH + "='" + boothUUID + "'";
							Cursor boothLocation = getActivity().getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.BOOTH_LOCATION), null, boothQuery, null, null);
							if(boothLocation.moveToFirst() && boothLocation.getCount() > 0)
							{
								ContentValues cv = new ContentValues();
								DatabaseUtils.copyCursorToContentValues(boothLocation, cv);
								if(!TextUtils.isEmpty(cv.getAsString(EntityColumns.BOOTH_NUMBER)))
								{
									if(!TextUtils.isEmpty(cv.getAsString(EntityColumns.BOOTH_NUMBER)))
										exportDataBuilder.append(", " + cv.getAsString(EntityColumns.BOOTH_NUMBER));
						
									// The location's row/top value is looked up only when the
									// booth has a booth number, since this block sits inside that
									// check.
									if(!TextUtils.isEmpty(cv.getAsString(EntityColumns.BOOTH_LOCATION.LOCATION)))
									{
										String locationQuery = EntityColumns.UUID + "='" + cv.getAsString(EntityColumns.BOOTH_LOCATION.LOCATION) + "'";
										Cursor locationCursor = getActivity().getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.LOCATION), null, locationQuery, null, null);
										if(locationCursor != null && locationCursor.moveToFirst() && locationCursor.getCount() > 0)
										{
											
											ContentValues locationValues = new ContentValues();
											DatabaseUtils.copyCursorToContentValues(locationCursor, locationValues);
											String rowAndTop = locationValues.getAsString(EntityColumns.ROW_TOP);
											if(!TextUtils.isEmpty(rowAndTop))
											{
												exportDataBuilder.append(", " + rowAndTop);
												
											}
											locationCursor.close();
										}
										else if(locationCursor != null)
										{
											locationCursor.close();
										}
									}
								}
							}
							boothLocation.close();
						}
						
						// The booth's contact details are appended comma-separated: address, city,
						// zip, country, then every non-empty phone, email and website.
						ContactDetail contactDetails = ContactDetail.getContactDetails(context, boothUUID);
						if(contactDetails != null)
						{
							if(contactDetails.getAddress() != null && !TextUtils.isEmpty(contactDetails.getAddress()))
								exportDataBuilder.append(", " + contactDetails.getAddress());
							if(contactDetails.getCity() != null && !TextUtils.isEmpty(contactDetails.getCity()))
								exportDataBuilder.append(", " + contactDetails.getCity());
							if(contactDetails.getZip() != null && !TextUtils.isEmpty(contactDetails.getZip()))
								exportDataBuilder.append(", " + contactDetails.getZip());
							if(contactDetails.getCountry() != null && !TextUtils.isEmpty(contactDetails.getCountry()))
								exportDataBuilder.append(", " + contactDetails.getCountry());
							 
							if(contactDetails.getPhones() != null && contactDetails.getPhones().size() > 0)
							{
								for(Phone p : contactDetails.getPhones())
								{
									if(!TextUtils.isEmpty(p.getNumber()))
										 exportDataBuilder.append(", " + p.getNumber());
								}
							}
							if(contactDetails.getEmail() != null && contactDetails.getEmail().size() > 0)
							{
								for(Email e : contactDetails.getEmail())
								{
									if(!TextUtils.isEmpty(e.getAddress()))
										exportDataBuilder.append(", " + e.getAddress());
								}
							}
							if(contactDetails.getWebSites() != null && contactDetails.getWebSites().size() > 0)
							{
								for(String s : contactDetails.getWebSites())
								{
									if(!TextUtils.isEmpty(s))
										exportDataBuilder.append(", " + s);
								}
							}
						}
						break;
					case PRODUCT:
						exportDataBuilder.append("<P> &nbsp;&nbsp;&nbsp;<b>" + counter + ".</b> <b>" + c.getString(c.getColumnIndex(EntityColumns.TITLE)) + "</b>");
						// A product shows the title of the booth whose UUID its booth column
						// holds.
						if(!TextUtils.isEmpty(c.getString(c.getColumnIndex(EntityColumns.PRODUCT.BOOTH))))
						{
							String boothQuery = EntityColumns.UUID + "='" + c.getString(c.getColumnIndex(EntityColumns.PRODUCT.BOOTH)) + "'";
							Cursor boothCursor = getActivity().getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.BOOTH), null, boothQuery, null, null);
							if(boothCursor != null && boothCursor.moveToFirst() && boothCursor.getCount() > 0)
							{
								ContentValues cv = new ContentValues();
								DatabaseUtils.copyCursorToContentValues(boothCursor, cv);
								String boothTitle = cv.getAsString(EntityColumns.TITLE);
								if(!TextUtils.isEmpty(boothTitle))
								{
									exportDataBuilder.append(", " + boothTitle);
								}
								boothCursor.close();	
							}
							else if(boothCursor != null)
							{
								boothCursor.close();
							}
						}
						break;
					case PERSON:
						// A person shows the full name and, when present, the position.
						exportDataBuilder.append("<P> &nbsp;&nbsp;&nbsp;<b>" + counter + ".</b> <b>" + c.getString(c.getColumnIndex(EntityColumns.FULL_NAME)) + "</b>");
						if(!TextUtils.isEmpty(c.getString(c.getColumnIndex(EntityColumns.POSITION))))
						{
							exportDataBuilder.append(", " + c.getString(c.getColumnIndex(EntityColumns.POSITION)));
						}
						break;
					default:
						break;
					}
					
					// The note lookup runs for every row regardless of entity type, adding an
					// indented italic note line after the row's details.
					String itemUUID = c.getString(c.getColumnIndex(EntityColumns.UUID));
					String itemNote = FavoritesAndNotesManager.getInstance(getActivity()).getNoteForItem(databaseEntityAlias, itemUUID);
					if (!TextUtils.isEmpty(itemNote)) {
						exportDataBuilder.append("<P> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; -<i>" + exportNoteLabel + "</i> " + itemNote);
					}
				}
				c.close();
			} else if (c != null) {
				c.close();
			}

			return exportDataBuilder.toString();
		}
	}
	
	/**
	 * The receiver listens only for the "BROADCAST_ENTITY_ITEM_FAVORITED" action.
	 */
	private void registerBroadcastReceivers() {
		Context context = getActivity();
		context.registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"));
	}
	
	private void unregisterBroadcastReceivers() {
		// Failures here, such as the receiver not being registered, are logged and swallowed.
		try {
			if (favoritesBroadcastReceiver != null) {
				Context context = getActivity();
				context.unregisterReceiver(favoritesBroadcastReceiver);
			}
		} catch (Exception e) {
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}
	}
	
	private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each favourite broadcast restarts the same loader id 0, so the tab list reflects the
			// new set of favourited entity types.
			if (action.equals("BROADCAST_ENTITY_ITEM_FAVORITED")) {
				System.out.println("favorited");
				getLoaderManager().restartLoader(0, null, FavoritesListViewFragment.this);
			}
		}
	};
}
