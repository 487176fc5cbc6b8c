/*
 * Lists every event from EventsManager with its name and icon, and a tap launches that event
 * through FragmentUtils. The list is built once the view exists and can be rebuilt through
 * createEventsListLayout after the app configuration changes. A refresh menu item asks
 * EventsListActivity for an update and shows a progress view, which stays until
 * stopEventsListRefreshingAnimation is called.
 */
package com.meldavo.listview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.utils.FragmentUtils;

/**
 * The events of the app configuration, each with its name and icon; a tap opens the event.
 */
public class EventsListFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.events_list_fragment, container, false);
		((ListView) view.findViewById(R.id.events_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The item is the Event held by the ArrayAdapter that createEventsListLayout sets.
				FragmentUtils.launchEvent((Event) parent.getItemAtPosition(position), getActivity(), null);
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The list is filled here rather than in onCreateView, because createEventsListLayout
		// reads the view through getView(), which is only set after onCreateView returns.
		createEventsListLayout();
	}

	/** Fills the list with the events of the (possibly updated) app configuration. */
	public void createEventsListLayout() {
		// Called from outside as well, so a fragment without a view, whether not yet created or
		// already destroyed, makes this a no-op.
		if (getView() == null) {
			return;
		}
		((ListView) getView().findViewById(R.id.events_list)).setAdapter(new ArrayAdapter<Event>(getActivity(), R.layout.events_list_row, EventsManager.getInstance().getEvents()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused and new ones are inflated only when needed; both fields
				// are set every time, so no stale name or icon remains.
				View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.events_list_row, parent, false);
				Event event = getItem(position);
				((TextView) row.findViewById(R.id.event_name)).setText(event.getName());
				((ImageView) row.findViewById(R.id.event_icon)).setImageBitmap(event.getIcon());
				return row;
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// SHOW_AS_ACTION_IF_ROOM puts refresh in the action bar when there is space and in the
		// overflow otherwise.
		menu.add(Menu.NONE, R.id.events_list_refresh, Menu.NONE, LocalizationManager.getString("refresh")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The cast assumes this fragment lives in EventsListActivity; in any other activity it
		// throws ClassCastException.
		EventsListActivity activity = (EventsListActivity) getActivity();
		// When an update cannot be performed now, the tap falls through to super and no progress
		// view appears.
		if (item.getItemId() == R.id.events_list_refresh && activity.appConfigurationUpdateCanBePerformed()) {
			// The progress view is shown before the update starts, so it is already visible if the
			// update reports back quickly.
			startEventsListRefreshingAnimation();
			activity.performAppConfigurationUpdate(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void startEventsListRefreshingAnimation() {
		setRefreshingVisibility(View.VISIBLE);
	}

	public void stopEventsListRefreshingAnimation() {
		setRefreshingVisibility(View.GONE);
	}

	private void setRefreshingVisibility(int visibility) {
		// A missing view makes start and stop silent no-ops.
		if (getView() != null) {
			getView().findViewById(R.id.events_list_refreshing).setVisibility(visibility);
		}
	}
}
