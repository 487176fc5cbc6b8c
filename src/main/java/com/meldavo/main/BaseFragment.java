package com.meldavo.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

/**
 * Base of every screen shown in R.id.fragment_container: title and empty-list text, the search and
 * home action items, the action-bar navigation mode, orientation and the shortcut it stands for.
 */
public class BaseFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

	/**
	 * Callback for the "bottom" action of a list row (e.g. show a booth in the map).
	 */
	public interface OnListRowBottomClickListener {
		void rowBottomClickListener(View view);
	}

	protected FragmentActivity activityComponent;
	protected MenuItem searchMenuItem;
	protected SearchView searchView;

	/** Bar title and MORE_TAB row handed over by setValues. */
	protected String barTitle;
	protected ContentValues values;

	private boolean titleUpdateAllowed = false;
	private String emptyListText;
	private int navigationMode = ActionBar.NAVIGATION_MODE_STANDARD;
	private String includedInShortcuts;

	/**
	 * Shows the fragment in R.id.fragment_container; the link tags the fragment and names the back stack entry.
	 * The screen it replaces closes its open search first, so the next screen starts unfiltered.
	 */
	public static void pushFragmentToBackStack(FragmentManager fragmentManager, BaseFragment fragment, String meglink,
			FragmentActivity activity) {
		BaseFragment shown = (BaseFragment) fragmentManager.findFragmentById(R.id.fragment_container);
		if (shown != null && shown.searchMenuItem != null && shown.searchMenuItem.isActionViewExpanded()) {
			shown.searchMenuItem.collapseActionView();
		}
		fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, meglink).addToBackStack(meglink).commit();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activityComponent = getActivity();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		restoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveInstanceState(outState);
	}

	public void saveInstanceState(Bundle outState) {
	}

	protected void restoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * The screen in the container asks for its orientation: landscape (2) may turn, others stay portrait.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getId() == R.id.fragment_container) {
			getActivity().setRequestedOrientation(getFragmentOrientation() == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The shown screen marks the shortcut of its link (its tag) or of its row's uuid, or clears the mark.
		if (includedInShortcuts != null || getId() == R.id.fragment_container) {
			String link = includedInShortcuts != null ? includedInShortcuts : getTag();
			String uuid = Utils.getUuidFromDetailViewMeglink(link);
			MainActivity.setShortcutSelected(uuid != null ? uuid : link, getActivity());
		}
	}

	protected int getFragmentOrientation() {
		return Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * The link this screen stands for in the shortcuts bar; null clears the mark.
	 */
	public void setIncludedInShortcuts(String meglink) {
		includedInShortcuts = meglink;
		if (getActivity() != null) {
			MainActivity.setShortcutSelected(meglink, getActivity());
		}
	}

	public boolean isTitleUpdateAllowed() {
		return titleUpdateAllowed;
	}

	public void setTitleUpdateAllowed(boolean titleUpdateAllowed) {
		this.titleUpdateAllowed = titleUpdateAllowed;
	}

	public String getEmptyListText() {
		return emptyListText;
	}

	public void setEmptyListText(String emptyListText) {
		this.emptyListText = emptyListText;
	}

	public void setValues(String title, ContentValues values) {
		this.barTitle = title;
		this.values = values;
	}

	public int getNavigationMode() {
		return navigationMode;
	}

	public void setNavigationMode(int navigationMode) {
		this.navigationMode = navigationMode;
	}

	public void setSearchBoxHint(String hint) {
		if (searchView != null) {
			searchView.setQueryHint(hint);
		}
	}

	protected ActionBar getActionBar(FragmentActivity activity) {
		return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
	}

	/**
	 * Called by the host activity with its options menu.
	 */
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
	}

	public void addSearchView(ActionBarMenu menu) {
		searchView = new SearchView(getActivity());
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(LocalizationManager.getString("search"));
		searchMenuItem = menu.add(Menu.NONE, R.id.action_search, Menu.NONE, LocalizationManager.getString("search"));
		searchMenuItem.setIcon(R.drawable.abc_ic_search_api_material);
		MenuItemCompat.setActionView(searchMenuItem, searchView);
		MenuItemCompat.setShowAsAction(searchMenuItem,
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return BaseFragment.this.onMenuItemActionExpand(item);
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return BaseFragment.this.onMenuItemActionCollapse(item);
			}
		});
	}

	public void addHomeMenuItem(ActionBarMenu menu) {
		menu.add(Menu.NONE, R.id.action_home, Menu.NONE, LocalizationManager.getString("home"))
				.setIcon(R.drawable.action_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_home) {
			FragmentUtils.homeButtonAction(getActivity());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		return true;
	}
}
