package com.meldavo.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Array section, e.g. the "all" entry of a filter spinner.
 */
public class MEGArrayAdapter extends ArrayAdapter<String> implements MEGAdapter {

    public MEGArrayAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
