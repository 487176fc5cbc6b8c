package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view used in the layouts (empty-list messages).
 */
public class MegTextView extends TextView {

	public MegTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
