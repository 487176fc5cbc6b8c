package com.meldavo.detailview.sections;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * One layout shown as a one-row list section. A bottom banner in it shows the banner image, and a tap on
 * it goes to the shown fragment's click handler.
 */
public class ViewLayoutAsSection extends BaseAdapter implements MEGAdapter {

    private final int layout;
    private final Object item;

    private ViewLayoutAsSection(int layout, Object item) {
        this.layout = layout;
        this.item = item;
    }

    public static ViewLayoutAsSection asSection(int layout, Object item) {
        return new ViewLayoutAsSection(layout, item);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = View.inflate(parent.getContext(), layout, null);
        View banner = view.findViewById(R.id.adViewBottom);
        if (banner != null) {
            ((ImageView) banner.findViewById(R.id.adViewBottomImage)).setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
            Fragment shown = ((FragmentActivity) parent.getContext()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (shown instanceof View.OnClickListener) {
                banner.setOnClickListener((View.OnClickListener) shown);
            }
        }
        return view;
    }
}
