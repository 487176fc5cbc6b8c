/*
 * Wraps one layout resource as a single-row list adapter, so a fixed layout can stand among list
 * sections. Each getView inflates the layout afresh. If the layout holds a bottom banner, getView
 * fills the banner image from the current event's configuration and passes taps to the list's item
 * click listener when that listener is also a View.OnClickListener.
 */
package com.meldavo.detailview.sections;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * One layout shown as a one-row list section. A bottom banner in it shows the banner image, and a tap on
 * it goes to the click handler of the list's fragment.
 */
public class ViewLayoutAsSection extends BaseAdapter implements MEGAdapter {

    private final int layout;

    private ViewLayoutAsSection(int layout) {
        this.layout = layout;
    }

    /**
     * item is not used; the section shows only the layout.
     */
    public static ViewLayoutAsSection asSection(int layout, Object item) {
        return new ViewLayoutAsSection(layout);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // No data item backs the row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so the banner image and listener are set on every call.
        View view = View.inflate(parent.getContext(), layout, null);
        View banner = view.findViewById(R.id.adViewBottom);
        if (banner != null) {
            ((ImageView) banner.findViewById(R.id.adViewBottomImage)).setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
            // parent must be an AdapterView, or this cast throws.
            Object listener = ((AdapterView<?>) parent).getOnItemClickListener();
            if (listener instanceof View.OnClickListener) {
                banner.setOnClickListener((View.OnClickListener) listener);
            }
        }
        return view;
    }
}
