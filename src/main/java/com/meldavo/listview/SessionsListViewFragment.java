/*
 * Shows event sessions as a list, with day controls. onCreate stacks the adapters in order: an
 * optional recommended-sessions cursor adapter, the main sessions cursor adapter, then an optional
 * banner section. Both cursor adapters are registered as query providers. onActivityCreated wires
 * the arrows and the day spinner when the event configuration enables them. A day chosen by arrow
 * or spinner goes through changeDay, which clamps the day to the event, stores it in the current
 * event and calls restartSessionLoaders. That method rewrites every provider's query to the day
 * range plus the parent, recommended, track and constructor filters, and restarts one loader per
 * provider.
 */
package com.meldavo.listview;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.sections.ViewLayoutAsSection;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SessionsListViewFragment extends ListViewFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Looked up only when the date selector is enabled; changeDay sets their visibility from the
     * selected day.
     */
    ImageView leftArrow, rightArrow;
    Spinner dateSpinner;
    View dateSpinnerView;
    /**
     * Built once by setDateSpinner. Being null is what lets that method run its setup.
     */
    List<DateSpinnerItem> dateSpinnerList;

    /**
     * Set only through newInstance. onCreate reads it to decide whether the recommended adapter
     * comes first.
     */
    private boolean showRecommendation;

    /**
     * A track UUID set through setTracksQuery. restartSessionLoaders applies it as a LIKE filter,
     * so it has no effect before the first day change.
     */
    private String tracksQuery = null;

    /**
     * When non-null, this replaces the parent-is-null filter in both adapters' first queries and
     * in every rebuilt query.
     */
    String query;

    /**
     * Leaves query null and showRecommendation false, so only the main sessions adapter is added,
     * with the parent filter.
     */
    public SessionsListViewFragment() {
    }

    public SessionsListViewFragment(String meglink, String query) {
        super(meglink);
        this.query = query;

    }

    /**
     * Sets the recommendation flag after construction, so it is in place by the time onCreate
     * reads it.
     */
    public static SessionsListViewFragment newInstance(boolean showRecommendations, String meglink, String query) {
        SessionsListViewFragment list = new SessionsListViewFragment(meglink, query);
        list.setIncludedInShortcuts(meglink);
        list.showRecommendation = showRecommendations;
        return list;
    }

    /**
     * This runs after onCreate has added the adapters, and it needs the inflated view to find the
     * day controls.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dateSpinnerView = getView().findViewById(R.id.sessionFiltersContainer);
        dateSpinner = (Spinner) getView().findViewById(R.id.selected_day);
        if (CurrentEventConfigurationProvider.isShowDateSelectorEnabled()) {
            leftArrow = ((ImageView) getView().findViewById(R.id.left_arrow));
            if (leftArrow != null) {
                leftArrow.setOnClickListener(this);
                leftArrow.setBackgroundDrawable(Utils.combinationColorImage(getActivity(), R.drawable.sessions_left_arrow));
            }
            rightArrow = ((ImageView) getView().findViewById(R.id.right_arrow));
            if (rightArrow != null) {
                rightArrow.setOnClickListener(this);
                rightArrow.setBackgroundDrawable(Utils.combinationColorImage(getActivity(), R.drawable.sessions_right_arrow));
            }
            if (dateSpinnerView != null) {
                dateSpinnerView.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                // The spinner is built only when its container exists in the layout.
                setDateSpinner();
            }
        } else if (dateSpinnerView != null) {
            dateSpinnerView.setVisibility(View.GONE);
        }

        // Scroll-to-time is switched on only while the event is running, whether or not the date
        // selector is shown.
        setScrollToCurrentDayAndTimeEnabled();
    }

    /**
     * The order of these calls sets the order of the sections: recommended, then sessions, then
     * the banner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (showRecommendation) {
            addRecommendationAdapter();
        }
        addSessionsAdapter();
        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            // Inside this branch the flag is always true.
            setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());
            addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
        }

        setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());

        setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        setListLayout(R.layout.sessions_list);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int getFragmentOrientation() {
        // The screen is locked to landscape when the timetable screen is enabled, and to portrait
        // otherwise.
        return CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled() ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Sets the first query, with no date range, and splits sections by start time.
     * restartSessionLoaders later replaces this query.
     */
    private void addSessionsAdapter() {

        CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        ListQueryProvider listQuery = cursorAdapter.getQueryProvider();
        if (query == null) {
            listQuery.query = EntityColumns.SESSION.PARENT.concat(" is null");
        } else {
            listQuery.query = query;
        }
        listQuery.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
        cursorAdapter.setDisplaySection(true, EntityColumns.SESSION.START_TIME_EPOCH);
        cursorAdapter.setQueryProvider(listQuery);

        addListQueryProvider(cursorAdapter);
        addAdapter(cursorAdapter);

    }

    /**
     * For a null query this gives RECOMMENDED = 1 and PARENT is null, with the column names in
     * place. Setting sectionColumnName to the recommended column is how restartSessionLoaders
     * knows this provider and keeps its recommended filter.
     */
    private void addRecommendationAdapter() {
        CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        ListQueryProvider listQuery = cursorAdapter.getQueryProvider();
        if (query == null) {
            listQuery.query = EntityColumns.SESSION.RECOMMENDED.concat(" = 1 and ").concat(EntityColumns.SESSION.PARENT).concat(" is null");
        } else {
            listQuery.query = query.concat(" and ").concat(EntityColumns.SESSION.RECOMMENDED).concat(" = 1 ");
        }

        listQuery.sectionColumnName = EntityColumns.SESSION.RECOMMENDED;
        cursorAdapter.setQueryProvider(listQuery);
        cursorAdapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
        addListQueryProvider(cursorAdapter);
        addAdapter(cursorAdapter);

    }

    /**
     * Each arrow moves one calendar day from the stored selected day, then moves the spinner one
     * position the same way. The spinner can report the new position to onItemSelected, which
     * calls changeDay again with that item's own millis.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.left_arrow) {
            long selectedDayInMillis = EventsManager.getInstance().getCurrentEvent().getSelectedDay(getActivity());
            Calendar selectedDay = Calendar.getInstance();
            selectedDay.setTimeInMillis(selectedDayInMillis);
            selectedDay.add(Calendar.DAY_OF_MONTH, -1);

            changeDay(selectedDay.getTimeInMillis());

            if (dateSpinner != null) {
                int dateSpinnerPosition = dateSpinner.getSelectedItemPosition() - 1;
                dateSpinner.setSelection(dateSpinnerPosition);
            }
        } else if (v.getId() == R.id.right_arrow) {
            long selectedDayInMillis = EventsManager.getInstance().getCurrentEvent().getSelectedDay(getActivity());
            Calendar selectedDay = Calendar.getInstance();
            selectedDay.setTimeInMillis(selectedDayInMillis);
            selectedDay.add(Calendar.DAY_OF_MONTH, 1);

            changeDay(selectedDay.getTimeInMillis());

            if (dateSpinner != null) {
                int dateSpinnerPosition = dateSpinner.getSelectedItemPosition() + 1;
                dateSpinner.setSelection(dateSpinnerPosition);
            }
        } else {
            super.onClick(v);
        }
    }

    private void setDateSpinner() {
        if (dateSpinnerList == null) {
            dateSpinnerList = new ArrayList<DateSpinnerItem>();
            // The float day count is cut to an int and the loop includes it. A count of 2.0 or 2.5
            // both give three entries, for offsets 0, 1 and 2 from the start.
            float dayCount = EventsManager.getInstance().getTotalEventDays();
            long startMillis = EventsManager.getInstance().getEventStartTimeInMillis();

            ContentValues event = EventsManager.getInstance().getCurrentEvent().getSelectedEvent(getActivity());
            // With no selected event the list stays empty, and the spinner gets an empty adapter.
            if (event != null) {
                for (int i = 0; i <= (int) dayCount; i++) {
                    Calendar selectedDay = Calendar.getInstance();
                    selectedDay.setTimeInMillis(startMillis);
                    selectedDay.add(Calendar.DAY_OF_MONTH, i);
                    String day = Utils.getFormattedDate(getActivity(), selectedDay.getTimeInMillis());
                    dateSpinnerList.add(new DateSpinnerItem(day, selectedDay.getTimeInMillis(), i));
                }
            }
            // A single-day event hides the whole filter bar.
            if (dateSpinnerList.size() == 1) {
                if (dateSpinnerView != null) {
                    dateSpinnerView.setVisibility(View.GONE);
                }
            }

            ArrayAdapter<DateSpinnerItem> dataAdapter = new ArrayAdapter<DateSpinnerItem>(getActivity(),
                    android.R.layout.simple_spinner_item, dateSpinnerList) {

                // Only the closed spinner's text is recoloured and centred here; the dropdown rows
                // use the dropdown layout set below.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
                    ((TextView) v).setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                    return v;
                }
            };

            dataAdapter.setDropDownViewResource(R.layout.selected_day_spinner_dropdown);
            if (dateSpinner != null) {
                dateSpinner.setAdapter(dataAdapter);
                dateSpinner.setOnItemSelectedListener(this);
            }

            // While the event runs, the spinner jumps to today's entry. Otherwise it selects the
            // first day.
            if (EventsManager.getInstance().isCurrentEventRunningNow()) {
                scrollToCurrentDay();
            } else {
                dateSpinner.setSelection(0);
            }

        }
    }

    /**
     * Clamps before storing: a date one day before the event start is stored as the start. Arrow
     * visibility uses the unclamped value, so the left arrow shows only when that date is strictly
     * after the start. Loaders restart even when no event is found, using the stored day
     * unchanged.
     */
    private void changeDay(long selectedDateMillis) {
        ContentValues event = EventsManager.getInstance().getCurrentEvent().getSelectedEvent(getActivity());
        if (event != null) {
            Calendar startDate = Utils.parseDatabaseTimeToCalendar(event.getAsString(EntityColumns.START_TIME_EPOCH));
            Calendar endDate = Utils.parseDatabaseTimeToCalendar(event.getAsString(EntityColumns.END_TIME_EPOCH));
            long startDateMillis = startDate.getTimeInMillis();
            long endDateMillis = endDate.getTimeInMillis();

            if (selectedDateMillis < startDateMillis) {
                EventsManager.getInstance().getCurrentEvent().setSelectedDay(startDateMillis);
            } else if (selectedDateMillis > endDateMillis) {
                EventsManager.getInstance().getCurrentEvent().setSelectedDay(endDateMillis);
            } else {
                EventsManager.getInstance().getCurrentEvent().setSelectedDay(selectedDateMillis);
            }

            leftArrow.setVisibility(startDateMillis < selectedDateMillis ? View.VISIBLE : View.INVISIBLE);
            rightArrow.setVisibility(endDateMillis > selectedDateMillis ? View.VISIBLE : View.INVISIBLE);
        }

        restartSessionLoaders();

    }

    /**
     * For a stored day D, each provider gets start >= D and start < D plus one calendar day.
     * Calendar handles month ends and daylight-saving changes. The recommended provider, with a
     * null constructor query and track t1, gets that range, then the parent filter, recommended=1
     * and a LIKE '%t1%' on the track column.
     */
    private void restartSessionLoaders() {
        List<CustomSimpleCursorAdapter> queryProviderList = getQueryProviderVector();
        int i = 0;
        long startSelectedDay = EventsManager.getInstance().getCurrentEvent().getSelectedDay(getActivity());
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.setTimeInMillis(startSelectedDay);
        endOfDay.add(Calendar.DAY_OF_MONTH, 1);
        long endSelectedDay = endOfDay.getTimeInMillis();

        for (CustomSimpleCursorAdapter queryProvider : queryProviderList) {

            StringBuilder queryBuilder = new StringBuilder(EntityColumns.SESSION.START_TIME_EPOCH + ">=" + startSelectedDay + " and "
                    + EntityColumns.SESSION.START_TIME_EPOCH + "<" + endSelectedDay);

            // Child sessions are excluded unless a constructor query was given, which replaces
            // that filter.
            if (query == null) {
                queryBuilder.append(" and ").append(EntityColumns.SESSION.PARENT).append(" is null");
            }

            if (EntityColumns.SESSION.RECOMMENDED.equals(queryProvider.getQueryProvider().sectionColumnName)) {
                queryBuilder.append(" and ").append(EntityColumns.SESSION.RECOMMENDED).append("=1");
            }

            if (!TextUtils.isEmpty(tracksQuery)) {
                queryBuilder.append(" and ").append(EntityColumns.SESSION.TRACK_UUID).append(" like '%").append(tracksQuery).append("%'");
            }

            // The constructor query is added in full here, so the first query set in
            // addSessionsAdapter never survives a reload.
            if (!TextUtils.isEmpty(query)) {
                queryBuilder.append(" and ").append(query);
            }

            queryProvider.getQueryProvider().query = queryBuilder.toString();

            // Loader ids count providers in the order getQueryProviderVector returns them,
            // starting at 0, with this fragment as the callbacks.
            getLoaderManager().restartLoader(i, null, this);
            i++;
        }
    }

    /**
     * Disabled first so that a reused fragment turns it off again once the event has stopped
     * running.
     */
    private void setScrollToCurrentDayAndTimeEnabled() {
        setIsScrollToTimeEnabled(false);

        if (EventsManager.getInstance().isCurrentEventRunningNow()) {
            setIsScrollToTimeEnabled(true);
        }

    }

    /**
     * Items are matched on their formatted date text, not their millis. If no item has today's
     * text, the selection stays as it was.
     */
    private void scrollToCurrentDay() {
        String currentDate = Utils.getFormattedDate(getActivity(), System.currentTimeMillis());

        for (int i = 0; i < dateSpinnerList.size(); i++) {
            DateSpinnerItem dateSpinnerItem = dateSpinnerList.get(i);
            String date = dateSpinnerItem.getDate();
            if (currentDate.equals(date) && dateSpinner != null) {
                dateSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * The millis come from the spinner's own item. changeDay then stores the day and reloads every
     * provider for it.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (dateSpinner != null) {
            long millis = ((DateSpinnerItem) dateSpinner.getAdapter().getItem(position)).getMillis();
            changeDay(millis);
            dateSpinner.setSelection(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only stored here; it applies at the next restartSessionLoaders, so it must be set before a
     * day is chosen to affect the list.
     */
    public void setTracksQuery(String query) {
        tracksQuery = query;
    }
}
