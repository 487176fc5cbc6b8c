/*
 * Presents several MEGAdapter sections as one adapter by walking them in insertion order and
 * subtracting each section's count from the list-wide position. A banner row takes position 0
 * whenever a banner bitmap is loaded, so every lookup first subtracts bannerRows().
 * getAdapterWithItemIndex returns null for that row, and getItem, isEnabled and getView treat null
 * as the banner. The offsets handed to sections for image loading are computed the same way,
 * giving each section the list position of its first row.
 */
package com.meldavo.adapters;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import org.json.JSONObject;

import java.io.File;
import java.util.Vector;

/**
 * Joins section adapters into one list (or spinner). With table banner ads enabled, the event's table
 * banner is the first row and a tap opens its link.
 */
public class MultiAdapter extends BaseAdapter implements MEGAdapter {

    private static final String TABLE_BANNER_PACKAGE = "android_table_banner_ads";

    private final Vector<MEGAdapter> adapters = new Vector<>();
    private Bitmap tableBannerImage;
    private String tableBannerLink;

    public void addAdapter(MEGAdapter adapter) {
        adapters.add(adapter);
    }

    public Vector<MEGAdapter> getAdapters() {
        return adapters;
    }

    /** Takes the image and link of the event's android_table_banner_ads package; no banner without them. */
    public void setAdViewEnabled(boolean enabled) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        // Needs a current event when enabled; when disabled, config is null and both banner fields
        // are cleared.
        JSONObject config = enabled ? event.getConfiguration(TABLE_BANNER_PACKAGE).getConfig() : null;
        // Resolves the config's image name to a file of the current event's table banner package.
        File image = config == null ? null : PackageManager.getInstance().getFile(event.getIdentifier(), TABLE_BANNER_PACKAGE, config.optString("image"));
        tableBannerImage = image == null ? null : Utils.getDecodedBitmapFromFile(image.getAbsolutePath());
        tableBannerLink = config == null ? null : config.optString("link");
        // Adding or removing the banner shifts every row by one, so the list must rebuild.
        notifyDataSetChanged();
    }

    private int bannerRows() {
        return tableBannerImage != null ? 1 : 0;
    }

    @Override
    public int getCount() {
        // Example: a banner plus sections of 3 and 5 rows gives 9.
        int count = bannerRows();
        for (MEGAdapter adapter : adapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getAdapterWithItemIndex(int position) {
        // Example with a banner and sections of 3 and 5: position 0 becomes -1 and matches no
        // section, giving null for the banner; position 5 becomes 4, passes the first section (4 -
        // 3 = 1) and lands in the second.
        position -= bannerRows();
        for (MEGAdapter adapter : adapters) {
            if (position >= 0 && position < adapter.getCount()) {
                return adapter;
            }
            position -= adapter.getCount();
        }
        return null;
    }

    @Override
    public int decodeAdapterIndex(int position) {
        // The same walk without the lower bound: position 5 above yields 1. The banner row yields
        // -1, which callers that first check for a null adapter never pass on.
        position -= bannerRows();
        for (MEGAdapter adapter : adapters) {
            if (position < adapter.getCount()) {
                return position;
            }
            position -= adapter.getCount();
        }
        return position;
    }

    @Override
    public Object getItem(int position) {
        MEGAdapter adapter = (MEGAdapter) getAdapterWithItemIndex(position);
        // A null adapter stands for the banner row, whose item is the banner link.
        return adapter == null ? tableBannerLink : adapter.getItem(decodeAdapterIndex(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // ITEM_VIEW_TYPE_IGNORE keeps the list from recycling these rows, since sections may use
        // different layouts; the calls below pass null instead of convertView for the same reason.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Some section rows may be disabled, so the list has to ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        MEGAdapter adapter = (MEGAdapter) getAdapterWithItemIndex(position);
        // The banner row counts as enabled so it can receive taps.
        return adapter == null || adapter.isEnabled(decodeAdapterIndex(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MEGAdapter adapter = (MEGAdapter) getAdapterWithItemIndex(position);
        if (adapter == null) {
            // A new ImageView each time; adjustViewBounds keeps the banner's aspect ratio when it
            // is scaled to the row width.
            ImageView banner = new ImageView(parent.getContext());
            banner.setAdjustViewBounds(true);
            banner.setImageBitmap(tableBannerImage);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty link leaves the tap without effect.
                    if (!TextUtils.isEmpty(tableBannerLink)) {
                        FragmentLauncher.handleMeglink((FragmentActivity) v.getContext(), null, tableBannerLink, 0, null);
                    }
                }
            });
            return banner;
        }
        return adapter.getView(decodeAdapterIndex(position), null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return ((MEGAdapter) getAdapterWithItemIndex(position)).getDropDownView(decodeAdapterIndex(position), null, parent);
    }

    @Override
    public void setImageServiceComponents(AbsListView listView, FragmentActivity activity, int offset) {
        // Example: offset 0 with a banner shown gives sections of 3 and 5 rows the offsets 1 and
        // 4, the list positions of their first rows.
        int start = offset + bannerRows();
        for (MEGAdapter adapter : adapters) {
            adapter.setImageServiceComponents(listView, activity, start);
            start += adapter.getCount();
        }
    }
}
