/*
 * Turns a list of home-screen shortcut configurations into icon-and-label views for an
 * AdapterView. getView builds each row from the shortcut at its position. It maps the image file
 * name to a drawable resource, tints icon and text with the event's foreground color, and tags the
 * view with the shortcut. When clicks are enabled, the adapter is itself the listener, and onClick
 * reads that tag to log the choice and pass the shortcut's title and location to FragmentLauncher.
 */
package com.meldavo.homescreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

public class HomeScreenAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private ArrayList<HomeScreenConfiguration.Shortcut> homeScreenMenuItems;
	/**
	 * When false, getView attaches no listener, so rows never reach onClick through this adapter.
	 */
	private boolean onClickListenerEnabled;

	public HomeScreenAdapter(Context context, ArrayList<HomeScreenConfiguration.Shortcut> homeScreenMenuItems, boolean onClickListenerEnabled) {
		this.context = context;
		this.homeScreenMenuItems = homeScreenMenuItems;
		this.onClickListenerEnabled = onClickListenerEnabled;
	}

	@Override
	public int getCount() {
		return homeScreenMenuItems.size();
	}

	@Override
	public HomeScreenConfiguration.Shortcut getItem(int position) {
		return homeScreenMenuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as IDs, so an ID names the same shortcut only while the list is
		// unchanged.
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is not reused, which is why the
		// ViewHolder lint warning is suppressed.
		View view = View.inflate(context,
				R.layout.home_screen_list_horizontal_item, null);

		String title = LocalizationManager.getString(homeScreenMenuItems.get(position).getTitle());
		String normalImageFile = homeScreenMenuItems.get(position).getNormalImageFile();

		int normalImageId = 0;
		/* loading the background image */
		StateListDrawable stateDrawable = new StateListDrawable();
		try {
			// Getting the resource ID of each background image
			normalImageId = R.drawable.class.getField(normalImageFile.replace(".png", "")).getInt(null);
			stateDrawable.addState(new int[] { -android.R.attr.state_window_focused },
					context.getResources().getDrawable(normalImageId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageView homeImageView = (ImageView) view.findViewById(R.id.home_image);
		TextView homeTextView = (TextView) view.findViewById(R.id.home_text);

		int imageColor =
				CurrentEventConfigurationProvider.getHomeScreenShortcutsForegroundColor();
		Bitmap bitmapIcon = Utils.getDecodedBitmapFromResources(context, normalImageId);
		Drawable newDrawable = new BitmapDrawable(context.getResources(), bitmapIcon);

		// SRC_IN keeps the icon's alpha shape but fills it with imageColor, matching the label
		// color.
		newDrawable.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
		homeImageView.setBackgroundDrawable(newDrawable);
		homeTextView.setText(title);
		homeTextView.setTextColor(imageColor);

		HomeScreenConfiguration.Shortcut shortcut = homeScreenMenuItems.get(position);
		view.setTag(shortcut);

		if (onClickListenerEnabled) {
			view.setOnClickListener(this);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		HomeScreenConfiguration.Shortcut homeMenu = (HomeScreenConfiguration.Shortcut) v.getTag();
		LoggingUtils.logEventInGA(context, "Home screen", "Home Item", LocalizationManager.getString(homeMenu.getTitle()));
		// This cast throws ClassCastException unless the adapter was built with a FragmentActivity
		// context.
		FragmentLauncher.handleMeglink((FragmentActivity) context, homeMenu.getTitle(), homeMenu.getLocation(), 0, null);
	}
}
