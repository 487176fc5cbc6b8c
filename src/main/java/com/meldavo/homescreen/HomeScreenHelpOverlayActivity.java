package com.meldavo.homescreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;

/**
 * Help shown over the home screen until it is closed once for the event (a tap or back closes it).
 */
public class HomeScreenHelpOverlayActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen_help_overlay);
		((TextView) findViewById(R.id.help_overlay_text)).setText(LocalizationManager.getString("home_screen_help_text"));
		findViewById(R.id.help_overlay).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void finish() {
		EventsManager.getEventSharedPreferences(getApplicationContext()).edit().putBoolean("homeHelpDisplayed", true).commit();
		super.finish();
	}
}
