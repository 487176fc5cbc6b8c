/*
 * Shows a row of tab buttons above a ViewPager and keeps the two in step. The layout, the
 * favourites-filter flag and the SimpleCursorAdapter of tabs are set from outside, and the layout
 * must be set before the view is created. The pager takes its page count from that adapter and
 * each page from getFragment. notifyDatasetChanged inflates one tab per adapter row, wires each
 * tab's radio view to the pager, and marks the selected tab again, as page swipes also do through
 * checkTab. While resumed and with tabs present, the filter choices sit in the action bar as list
 * navigation, which onPause turns back to standard.
 */
package com.meldavo.detailview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.meldavo.R;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.listview.FavoritesFilterItem;
import com.meldavo.listview.FavoritesFilterItem.FavoritesFilterType;
import com.meldavo.main.BaseFragment;

/**
 * A screen of tabs: a strip of tab buttons (one per row of the adapter given to setAdapter) over a
 * pager whose pages come from getFragment. With the favourites filter enabled, the action bar
 * shows its spinner in list navigation while there are tabs.
 */
public abstract class TabsViewFragment extends BaseFragment implements ActionBar.OnNavigationListener {

	/**
	 * Layout resource inflated in onCreateView; it must contain R.id.tabsStrip and
	 * R.id.tabsViewPager.
	 */
	private int layout;
	/**
	 * Read only in onCreate, so it has an effect only when set before the fragment is created.
	 */
	private boolean favoritesFilterEnabled;
	private SimpleCursorAdapter tabsAdapter;
	/**
	 * Null unless both this flag and the favourites manager allow the filter; the action bar code
	 * checks whether it is null.
	 */
	private ArrayAdapter<FavoritesFilterItem> favoritesFilterAdapter;
	private ViewPager viewPager;
	private ViewGroup tabsStrip;

	public TabsViewFragment() {
	}

	/** The link is kept by the subclass. */
	public TabsViewFragment(String meglink) {
	}

	/** Builds the page of the tab at this position. */
	protected abstract Fragment getFragment(int position);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The two entries are added in this order, so spinner position 0 is date and 1 is title.
		if (favoritesFilterEnabled && FavoritesAndNotesManager.getInstance(getActivity()).isFavoritesFilterEnabled()) {
			favoritesFilterAdapter = new ArrayAdapter<FavoritesFilterItem>(getActivity(), R.layout.action_bar_spinner_item, android.R.id.text1);
			favoritesFilterAdapter.add(new FavoritesFilterItem(getString(R.string.favorites_filter_date), FavoritesFilterType.DATE));
			favoritesFilterAdapter.add(new FavoritesFilterItem(getString(R.string.favorites_filter_title), FavoritesFilterType.TITLE));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layout, container, false);
		tabsStrip = (ViewGroup) view.findViewById(R.id.tabsStrip);
		viewPager = (ViewPager) view.findViewById(R.id.tabsViewPager);
		// A state pager adapter, so pages out of view are destroyed and later rebuilt from
		// getFragment.
		viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Fragment fragment = getFragment(position);
				// A null page from the subclass becomes an empty Fragment, so the pager always
				// gets an item.
				return fragment != null ? fragment : new Fragment();
			}

			@Override
			public int getCount() {
				// Zero pages until setAdapter has been called.
				return tabsAdapter == null ? 0 : tabsAdapter.getCount();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// getFragment builds a page whole, so it takes no saved state of the page it replaces.
				Fragment page = (Fragment) super.instantiateItem(container, position);
				// A page that is already attached is returned unchanged.
				if (!page.isAdded()) {
					page.setInitialSavedState(null);
				}
				return page;
			}

			@Override
			public int getItemPosition(Object object) {
				// Every refresh rebuilds the pages, e.g. for a new filter type.
				return POSITION_NONE;
			}
		});
		// Keeps the strip's selection in step with swipes, not only with taps on tabs.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				checkTab(position);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showFavoritesFilter();
	}

	@Override
	public void onPause() {
		// Resets the action bar only when this fragment could have switched it to list mode, so
		// screens without the filter leave it alone.
		ActionBar actionBar = getActionBar(getActivity());
		if (favoritesFilterAdapter != null && actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		super.onPause();
	}

	/** Rebuilds the tab buttons and the pages after the tabs adapter's cursor changed. */
	public void notifyDatasetChanged() {
		// Tabs are rebuilt from scratch, which drops the old click listeners and their positions.
		// Needs onCreateView to have run and setAdapter to have been called.
		tabsStrip.removeAllViews();
		for (int i = 0; i < tabsAdapter.getCount(); i++) {
			// A final copy, so each click listener keeps its own index.
			final int position = i;
			// No view is recycled; each row is bound into a new view, and every tab layout needs a
			// view with id R.id.radio.
			View tab = tabsAdapter.getView(i, null, tabsStrip);
			tab.findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
					checkTab(position);
				}
			});
			tabsStrip.addView(tab);
		}
		viewPager.getAdapter().notifyDataSetChanged();
		// The pager's current item may have changed with the data, so the selection is read back
		// from the pager.
		checkTab(viewPager.getCurrentItem());
		// The filter can appear now that the adapter may have rows.
		showFavoritesFilter();
	}

	/**
	 * Selects, and for compound buttons checks, only the tab at position and clears the rest; a
	 * position outside the strip clears every tab.
	 */
	private void checkTab(int position) {
		for (int i = 0; i < tabsStrip.getChildCount(); i++) {
			View radio = tabsStrip.getChildAt(i).findViewById(R.id.radio);
			radio.setSelected(i == position);
			if (radio instanceof CompoundButton) {
				((CompoundButton) radio).setChecked(i == position);
			}
		}
	}

	private void showFavoritesFilter() {
		ActionBar actionBar = getActionBar(getActivity());
		// The mode test stops the callbacks from being set again when the bar is already in list
		// mode, for example on each dataset change.
		if (favoritesFilterAdapter != null && actionBar != null && tabsAdapter != null && tabsAdapter.getCount() > 0
				&& actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {
			setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setNavigationMode(getNavigationMode());
			actionBar.setListNavigationCallbacks(favoritesFilterAdapter, this);
		}
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	/**
	 * May be called before onCreateView, in which case the pager reads the count when it is
	 * created. Tab buttons are not rebuilt here; notifyDatasetChanged does that.
	 */
	public void setAdapter(SimpleCursorAdapter adapter) {
		tabsAdapter = adapter;
		if (viewPager != null) {
			viewPager.getAdapter().notifyDataSetChanged();
		}
	}

	public void setFavoritesFilterEnabled(boolean enabled) {
		favoritesFilterEnabled = enabled;
	}

	public boolean isFavoritesFilterEnabled() {
		return favoritesFilterEnabled;
	}

	public ArrayAdapter<FavoritesFilterItem> getFavoritesFilterAdapter() {
		return favoritesFilterAdapter;
	}

	/**
	 * Needs the view to exist, since viewPager is null before onCreateView.
	 */
	public int getPageSelected() {
		return viewPager.getCurrentItem();
	}

	public ViewPager getViewPager() {
		return viewPager;
	}
}
