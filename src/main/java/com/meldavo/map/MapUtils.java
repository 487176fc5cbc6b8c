package com.meldavo.map;

import android.content.ContentValues;
import android.support.v4.app.FragmentActivity;

import com.meldavo.database.generated.EntityColumns;

/**
 * Map helpers.
 */
public class MapUtils {

	/**
	 * Opens the hall map of a BOOTH_LOCATION (or SESSION_LOCATION) row focused on its annotation. The last argument is
	 * not needed for that.
	 */
	public static void showInMap(FragmentActivity activity, ContentValues boothLocation, Object unused) {
		if (boothLocation != null) {
			MapParentViewFragment.focusAnnotation(activity,
					boothLocation.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION),
					boothLocation.getAsString(EntityColumns.BOOTH_LOCATION.LOCATION));
		}
	}
}
