/*
 * Shows a hall map bitmap with each ANNOTATION row of its LOCATION drawn on top. onCreateView
 * works out the location, from the arguments or from the first focused annotation's MAP_LOCATION,
 * and, when opened without arguments, builds a cursor adapter of every location that has an image.
 * showMap then loads the image and fills the three rectangle lists of MapView, which onDraw reads.
 * onResume hands that adapter to the action bar's list navigation and onPause restores standard
 * navigation; picking an entry reruns showMap. The image comes from the stored file, else from
 * LoadImageManager, whose late result arrives through handler.
 */
package com.meldavo.map;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.SaveMapBinariesToInternalStorage;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The hall map image of a LOCATION with its ANNOTATION rows drawn as rectangles; focused
 * annotations are filled, and so are favourite booths' when the event turns map favourites on. Without a location it shows the map of the first focused annotation, or
 * else the first map; opened without arguments (the menu's map item) it lets the user switch between the event's maps in the action bar.
 */
public class MapParentViewFragment extends BaseFragment implements ActionBar.OnNavigationListener {

	/**
	 * Null once the view is destroyed, which is why handler checks it before setting a late
	 * bitmap.
	 */
	MapView mapView;
	/**
	 * Title of the location last found by showMap; applied to the activity only when title updates
	 * are allowed.
	 */
	private String title;
	/**
	 * Created only when the fragment has no arguments; being non-null is what turns list
	 * navigation on in onResume and off in onPause.
	 */
	private CustomSimpleCursorAdapter maps;
	/**
	 * Position of the chosen map, reselected in onResume so that returning to the screen keeps the
	 * same entry.
	 */
	private int shownMap;

	/**
	 * Pushes the map of mapLocationUuid focused on the annotation.
	 */
	public static void focusAnnotation(FragmentActivity activity, String annotationUuid, String mapLocationUuid) {
		// The map link (map alias plus location uuid) becomes the fragment tag, which
		// BaseFragment.onResume uses to mark a shortcut.
		MapParentViewFragment fragment = newInstance(mapLocationUuid, annotationUuid);
		fragment.setTitleUpdateAllowed(true);
		BaseFragment.pushFragmentToBackStack(activity.getSupportFragmentManager(), fragment,
				"meglink://" + DatabaseEntityAliases.MAP + "/" + mapLocationUuid, activity);
	}

	/**
	 * The map of the origin annotation with origin and destination marked.
	 */
	public static MapParentViewFragment navigation(String originUuid, String destinationUuid) {
		// With no location, onCreateView finds the map through the origin uuid; both uuids are in
		// focused, so both rectangles are filled if they share that map.
		return newInstance(null, originUuid, destinationUuid);
	}

	/**
	 * The varargs become the annotations array; a call with none stores an empty array, not null.
	 */
	private static MapParentViewFragment newInstance(String locationUuid, String... annotationUuids) {
		MapParentViewFragment fragment = new MapParentViewFragment();
		Bundle arguments = new Bundle();
		arguments.putString("location", locationUuid);
		arguments.putStringArray("annotations", annotationUuids);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Bound to the main looper so bitmaps delivered by LoadImageManager are set on the UI thread;
	 * other message codes are ignored.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (mapView != null && message.what == LoadImageManager.LOADING_IMAGE_SUCCESS) {
				mapView.setImageBitmap((Bitmap) message.obj);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		ContentResolver resolver = getActivity().getContentResolver();
		String locationUuid = getArguments() == null ? null : getArguments().getString("location");
		List<String> focused = getArguments() == null ? new ArrayList<String>()
				: Arrays.asList(getArguments().getStringArray("annotations"));

		// Only the first focused uuid picks the map; e.g. navigation(a, b) shows the map holding
		// a, and if b lies on another map it is not drawn.
		if (locationUuid == null && !focused.isEmpty() && focused.get(0) != null) {
			Cursor c = resolver.query(DatabaseUtils.getContentUri(DatabaseEntityAliases.ANNOTATION),
					new String[] { EntityColumns.ANNOTATION.MAP_LOCATION }, EntityColumns.UUID + " = ?",
					new String[] { focused.get(0) }, null);
			// An unknown annotation leaves locationUuid null, so showMap falls back to the first
			// map.
			if (c.moveToFirst()) {
				locationUuid = c.getString(0);
			}
			c.close();
		}
		// Same filter (full image URL present) and order (_ID) as the fallback in showMap, so
		// position 0 matches the map shown by default; _ID is in the projection because a cursor
		// adapter needs that column.
		if (getArguments() == null) {
			maps = new CustomSimpleCursorAdapter(getActivity(), R.layout.action_bar_spinner_item, resolver.query(
					DatabaseUtils.getContentUri(DatabaseEntityAliases.LOCATION), new String[] { EntityColumns._ID, EntityColumns.UUID, EntityColumns.TITLE },
					EntityColumns.MEG_BB10_IMAGE_FULL_URL + " not null", null, EntityColumns._ID), new String[] { EntityColumns.TITLE }, new int[] { android.R.id.text1 }) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					// Gives each row the event's primary colour as background and its font colour
					// as text.
					view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
					((TextView) view.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
					return view;
				}
			};
		}
		showMap(locationUuid, focused);
		return mapView;
	}

	/** The map of the location (without one the first map) with its annotations. */
	private void showMap(String locationUuid, List<String> focused) {
		ContentResolver resolver = getActivity().getContentResolver();
		// With a uuid this matches that one location; without one it takes the first location that
		// has a full image URL, by _ID.
		Cursor location = resolver.query(DatabaseUtils.getContentUri(DatabaseEntityAliases.LOCATION),
				new String[] { EntityColumns.UUID, EntityColumns.TITLE, EntityColumns.MEG_BB10_IMAGE_FULL_URL },
				locationUuid == null ? EntityColumns.MEG_BB10_IMAGE_FULL_URL + " not null" : EntityColumns.UUID + " = ?",
				locationUuid == null ? null : new String[] { locationUuid }, EntityColumns._ID);
		// No matching location leaves the view without image or rectangles and the title
		// unchanged.
		if (location.moveToFirst()) {
			// Read once per map, so the booth lookups below are skipped entirely when the event
			// has map favourites off.
			boolean mapFavorites = FavoritesAndNotesManager.getInstance(getActivity()).isMapFavoritesEnabled();
			title = location.getString(1);
			// Column 0 is the location uuid and column 2 the image URL, in the order of the
			// projection above.
			showMapImage(location.getString(0), location.getString(2));

			Cursor c = resolver.query(DatabaseUtils.getContentUri(DatabaseEntityAliases.ANNOTATION),
					new String[] { EntityColumns.UUID, EntityColumns.ANNOTATION.X, EntityColumns.ANNOTATION.Y,
							EntityColumns.ANNOTATION.WIDTH, EntityColumns.ANNOTATION.HEIGHT },
					EntityColumns.ANNOTATION.MAP_LOCATION + " = ?", new String[] { location.getString(0) }, null);
			while (c.moveToNext()) {
				// Columns give the top-left corner and size in image pixels; e.g. x 100, y 40,
				// width 50, height 20 gives the rectangle from (100, 40) to (150, 60).
				RectF rect = new RectF(c.getFloat(1), c.getFloat(2), c.getFloat(1) + c.getFloat(3),
						c.getFloat(2) + c.getFloat(4));
				mapView.annotations.add(rect);
				// The same RectF goes into several lists; onDraw finds it in the others with
				// contains.
				if (focused.contains(c.getString(0))) {
					mapView.focused.add(rect);
				}
				// Each annotation costs one BOOTH_LOCATION query here when map favourites are on.
				if (mapFavorites && hasFavoriteBooth(resolver, c.getString(0))) {
					mapView.favorites.add(rect);
				}
			}
			c.close();
		}
		location.close();
	}

	/** Shows the map chosen in the action bar. */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		shownMap = itemPosition;
		// Without clearing, the previous map's rectangles would still be drawn over the new image.
		mapView.annotations.clear();
		mapView.favorites.clear();
		// Column 1 of the adapter's cursor is the location uuid; after a switch no annotation is
		// focused.
		showMap(((Cursor) maps.getItem(itemPosition)).getString(1), new ArrayList<String>());
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle(title);
		}
		return true;
	}

	/** Whether a booth at the annotation is a favourite. */
	private boolean hasFavoriteBooth(ContentResolver resolver, String annotationUuid) {
		boolean favorite = false;
		Cursor c = resolver.query(DatabaseUtils.getContentUri(DatabaseEntityAliases.BOOTH_LOCATION),
				new String[] { EntityColumns.BOOTH_LOCATION.BOOTH }, EntityColumns.BOOTH_LOCATION.ANNOTATION + " = ?",
				new String[] { annotationUuid }, null);
		// Stops at the first favourite booth; an annotation with no BOOTH_LOCATION rows counts as
		// not a favourite.
		while (!favorite && c.moveToNext()) {
			favorite = FavoritesAndNotesManager.getInstance(getActivity()).itemIsInFavorites(DatabaseEntityAliases.BOOTH, c.getString(0));
		}
		c.close();
		return favorite;
	}

	/**
	 * The map binary written by SaveMapBinariesToInternalStorage (under the same name), else the
	 * image of the URL through LoadImageManager.
	 */
	private void showMapImage(String locationUuid, String url) {
		// A location without an image URL leaves the view empty.
		if (url == null) {
			return;
		}
		// The file name is the URL with ?, : and % removed plus the lowercased extension, the name
		// under which the stored binary is looked up.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
		File file = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(),
				url.replace("?", "").replace(":", "").replace("%", "") + "." + extension);
		// Whether or not the download has produced the file in time, a null decode below falls
		// through to the URL loader.
		if (!file.exists()) {
			SaveMapBinariesToInternalStorage.downloadMapImageBinaries(getActivity(), locationUuid);
		}
		Bitmap map = Utils.getDecodedBitmapFromFile(file.getAbsolutePath());
		if (map == null) {
			// A null result here leaves the image to be set by handler when a
			// LOADING_IMAGE_SUCCESS message arrives.
			map = LoadImageManager.loadImage(getActivity(), url, handler, 0, true);
		}
		if (map != null) {
			mapView.setImageBitmap(map);
		}
	}

	@Override
	public void onResume() {
		// Title stays null until showMap has found a location.
		if (isTitleUpdateAllowed() && title != null) {
			getActivity().setTitle(title);
		}
		ActionBar actionBar = getActionBar(getActivity());
		if (maps != null && actionBar != null) {
			// Stored first so getNavigationMode reports list mode while the map list is shown.
			setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setNavigationMode(getNavigationMode());
			actionBar.setListNavigationCallbacks(maps, this);
			// Restores the position chosen before the screen was left.
			actionBar.setSelectedNavigationItem(shownMap);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Only a map opened without arguments switched the mode, so only it switches back;
		// otherwise the next screen would keep the map list.
		if (maps != null && getActionBar(getActivity()) != null) {
			getActionBar(getActivity()).setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		mapView = null;
		if (maps != null) {
			// Changing to a null cursor releases the adapter's cursor of locations.
			maps.changeCursor(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The map screen offers only the home item, no search box.
		addHomeMenuItem(menu);
	}

	/**
	 * The map image (fit into the view) with the annotations drawn in image pixel coordinates;
	 * favourite booths' annotations are filled yellow, focused ones red.
	 */
	static class MapView extends ImageView {
		/**
		 * Every annotation of the current map; focused and favorites hold subsets of these same
		 * rectangles.
		 */
		final List<RectF> annotations = new ArrayList<RectF>();
		final List<RectF> focused = new ArrayList<RectF>();
		final List<RectF> favorites = new ArrayList<RectF>();
		private final Paint outline = new Paint();
		private final Paint fill = new Paint();
		private final Paint favorite = new Paint();

		MapView(Context context) {
			super(context);
			setScaleType(ScaleType.FIT_CENTER);
			// A 2 px outline; the fill and favourite paints have alpha 160 of 255, so the map
			// stays visible underneath.
			outline.setStyle(Paint.Style.STROKE);
			outline.setStrokeWidth(2);
			outline.setColor(Color.parseColor("#248CFF"));
			fill.setColor(Color.argb(160, 255, 64, 0));
			favorite.setColor(Color.argb(160, 255, 220, 0));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Without a bitmap yet, only the base view is drawn.
			if (!(getDrawable() instanceof BitmapDrawable)) {
				return;
			}
			Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
			canvas.save();
			// Padding plus the FIT_CENTER image matrix map image pixels onto view pixels, so
			// rectangles in image coordinates line up with the picture.
			canvas.translate(getPaddingLeft(), getPaddingTop());
			canvas.concat(getImageMatrix());
			// Covers a drawable whose intrinsic size differs from the bitmap's pixel size; e.g. a
			// 1000 px wide bitmap reported 500 wide gives 0.5, so pixel 400 lands at drawable unit
			// 200.
			canvas.scale(getDrawable().getIntrinsicWidth() / (float) bitmap.getWidth(),
					getDrawable().getIntrinsicHeight() / (float) bitmap.getHeight());
			for (RectF rect : annotations) {
				// A favourite gets the yellow fill, then the red fill or the outline is drawn on
				// top of it.
				if (favorites.contains(rect)) {
					canvas.drawRect(rect, favorite);
				}
				canvas.drawRect(rect, focused.contains(rect) ? fill : outline);
			}
			canvas.restore();
		}
	}
}
