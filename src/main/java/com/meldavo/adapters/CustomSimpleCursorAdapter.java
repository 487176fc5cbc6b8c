package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.listview.ListViewFragment.ListQueryProvider;
import com.meldavo.main.BaseFragment;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.Utils;

import java.util.Date;
import java.util.Locale;

/**
 * Cursor section of a list: the rows of its query provider, with a header over the first row of each
 * section (first letter, recommended, or the day/time of an epoch column), row images and, for booths,
 * a "show in map" action.
 */
public class CustomSimpleCursorAdapter extends SimpleCursorAdapter implements MEGAdapter {

    private ListQueryProvider queryProvider = new ListQueryProvider();
    private boolean displaySection;
    private String sectionColumnName;
    private boolean cellSwipeEnabled;
    private boolean isFavoritesAdapter;
    private String sectionValue = "";
    private long scrollSectionInMillis;
    private AbsListView listView;
    private FragmentActivity activity;
    private int offset;

    /** Shows a downloaded image if its row is still on screen for the same URL. */
    private final Handler imageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LoadImageManager.LOADING_IMAGE_SUCCESS && listView != null) {
                View row = listView.getChildAt(msg.arg1 - listView.getFirstVisiblePosition());
                ImageView image = row == null ? null : (ImageView) row.findViewById(R.id.image);
                if (image != null && msg.getData().getString("url").equals(image.getTag())) {
                    image.setImageBitmap((Bitmap) msg.obj);
                }
            }
        }
    };

    public CustomSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
    }

    public ListQueryProvider getQueryProvider() {
        return queryProvider;
    }

    public void setQueryProvider(ListQueryProvider queryProvider) {
        this.queryProvider = queryProvider;
    }

    public void setDisplaySection(boolean displaySection, String columnName) {
        this.displaySection = displaySection;
        this.sectionColumnName = columnName;
    }

    /** Shows the rows' "show in map" action (booth lists). */
    public void setCellSwipeEnabled(boolean cellSwipeEnabled) {
        this.cellSwipeEnabled = cellSwipeEnabled;
    }

    /** Favourites group epoch sections by day instead of by time. */
    public void setIsFavoritesAdapter(boolean isFavoritesAdapter) {
        this.isFavoritesAdapter = isFavoritesAdapter;
    }

    /** Epoch value (milliseconds) of the section of the row rendered last, or empty. */
    public String getSectionValue() {
        return sectionValue;
    }

    /** The section the list was scrolled to; its header is shown in bold. */
    public void setScrollSectionInMillis(long scrollSectionInMillis) {
        this.scrollSectionInMillis = scrollSectionInMillis;
    }

    @Override
    public void setImageServiceComponents(AbsListView listView, FragmentActivity activity, int offset) {
        this.listView = listView;
        this.activity = activity;
        this.offset = offset;
    }

    private boolean isEpochSection() {
        return sectionColumnName != null && sectionColumnName.toLowerCase(Locale.US).contains("epoch");
    }

    /** Header text of a section value: a day or a time for epoch columns, "recommended", or the value. */
    public String convertSectionValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if (isEpochSection()) {
            long millis = Long.parseLong(value);
            return isFavoritesAdapter ? Utils.getFormattedDate(mContext, millis) : DateFormat.getTimeFormat(mContext).format(new Date(millis));
        }
        return EntityColumns.RECOMMENDED.equals(sectionColumnName) ? LocalizationManager.getString("recommended") : value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView header = (TextView) view.findViewById(R.id.list_section_header);
        if (header == null) {
            return view;
        }
        Cursor c = getCursor();
        bindSection(header, c, position);
        c.moveToPosition(position);

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        subtitle.setVisibility(TextUtils.isEmpty(subtitle.getText()) ? View.GONE : View.VISIBLE);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        int imageColumn = c.getColumnIndex(EntityColumns.IMAGE_FULL_URL);
        String url = imageColumn < 0 ? null : c.getString(imageColumn);
        image.setTag(url);
        image.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        image.setImageBitmap(TextUtils.isEmpty(url) || activity == null ? null
                : LoadImageManager.loadImage(activity, url, imageHandler, offset + position, true));

        View bottom = view.findViewById(R.id.row_bottom);
        bottom.setVisibility(cellSwipeEnabled ? View.VISIBLE : View.GONE);
        final String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
        final String title = c.getString(c.getColumnIndex(EntityColumns.TITLE));
        bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowBottomClick(v, uuid, title);
            }
        });
        return view;
    }

    /** The header shows on the first row of a section; without sections the first row shows the entity title. */
    private void bindSection(TextView header, Cursor c, int position) {
        int column = displaySection && sectionColumnName != null ? c.getColumnIndex(sectionColumnName) : -1;
        String label = column < 0 ? (position == 0 ? queryProvider.entityTitle : null) : convertSectionValue(c.getString(column));
        sectionValue = column >= 0 && isEpochSection() ? c.getString(column) : "";
        if (column >= 0 && position > 0 && c.moveToPosition(position - 1) && label.equals(convertSectionValue(c.getString(column)))) {
            label = null;
        }
        header.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        header.setText(label);
        header.setTypeface(null, String.valueOf(scrollSectionInMillis).equals(sectionValue) ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** Hands the booth's first location (tag booth_type) and its title (tag title) to the shown list. */
    private void onRowBottomClick(View v, String boothUuid, String title) {
        ContentValues location = null;
        Cursor c = mContext.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.BOOTH_LOCATION), null,
                EntityColumns.BOOTH_LOCATION.BOOTH + "=?", new String[]{boothUuid}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                location = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(c, location);
            }
            c.close();
        }
        v.setTag(R.id.booth_type, location);
        v.setTag(R.id.title, title);
        Fragment shown = ((FragmentActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shown instanceof BaseFragment.OnListRowBottomClickListener) {
            ((BaseFragment.OnListRowBottomClickListener) shown).rowBottomClickListener(v);
        }
    }
}
