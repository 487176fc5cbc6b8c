package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Search box used in the layouts.
 */
public class MegEditText extends EditText {

	public MegEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
