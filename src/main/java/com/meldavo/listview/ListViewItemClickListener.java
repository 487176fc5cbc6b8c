package com.meldavo.listview;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

/**
 * Row tap handler of a list; filterString holds the active search suffixes.
 */
public interface ListViewItemClickListener {

    void onItemClick(FragmentActivity activity, AdapterView<?> adapterView, View listItemView, int position, String[] filterString);
}
