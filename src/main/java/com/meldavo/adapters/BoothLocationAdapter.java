package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.generated.EntityColumns;

/**
 * Rows of a booth's locations; each shows the location's title (hall and booth number).
 */
public class BoothLocationAdapter extends CustomSimpleCursorAdapter {

    public BoothLocationAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE)));
    }
}
