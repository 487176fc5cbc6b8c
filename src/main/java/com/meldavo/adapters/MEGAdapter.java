package com.meldavo.adapters;

import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * A section adapter, or the MultiAdapter that joins sections. A plain section owns all its positions.
 */
public interface MEGAdapter extends ListAdapter, SpinnerAdapter {

    /** The section adapter that owns a list-wide position. */
    default Object getAdapterWithItemIndex(int position) {
        return this;
    }

    /** The position inside that section adapter. */
    default int decodeAdapterIndex(int position) {
        return position;
    }

    /** Lets rows load their images; offset is the list position of this adapter's first row. */
    default void setImageServiceComponents(AbsListView listView, FragmentActivity activity, int offset) {
    }
}
