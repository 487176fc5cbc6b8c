/*
 * Info screen that explains beacons and has a single OK button, and Back is ignored while it
 * shows. Pressing OK starts scanning when BeaconsManager reports the SDK enabled, then closes the
 * screen. It then opens the home-screen help overlay if the "homeHelpDisplayed" preference is
 * still false.
 */
package com.meldavo.sensorberg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.homescreen.HomeScreenHelpOverlayActivity;

public class BeaconsStartScreenActivity extends Activity implements View.OnClickListener {
	
	Animation animFadein;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.beacons_start_screen);
		
		TextView beaconTitle = (TextView)findViewById(R.id.beaconsTitle);
		beaconTitle.setTextColor(Color.parseColor("#248CFF"));
		beaconTitle.setText(LocalizationManager.getString("ibeacons_info_screen_title"));
		
		TextView beaconContent = (TextView)findViewById(R.id.beaconContent);
		beaconContent.setTextColor(Color.parseColor("#999999"));
		beaconContent.setText(LocalizationManager.getString("ibeacons_info_screen_text"));
		
		ImageView beaconImage = (ImageView)findViewById(R.id.beaconImage);
		beaconImage.setImageDrawable(getResources().getDrawable(R.drawable.beacon_on));
		
		Button acceptBeacons = (Button)findViewById(R.id.accept_activate_beacons);
		acceptBeacons.setOnClickListener(this);
		acceptBeacons.setText(LocalizationManager.getString("ok"));
		acceptBeacons.setTextColor(Color.parseColor("#ffffff"));
		acceptBeacons.setBackgroundColor(Color.parseColor("#248CFF"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		//back is disabled on this screen
	}

	@Override
	public void onClick(View v) {
		// isSDKEnabled treats an unset user preference as enabled. So on first use this starts
		// scanning as long as beacons are configured, a Bluetooth LE feature exists and an API key
		// is set.
		if (BeaconsManager.getInstance(getApplicationContext()).isSDKEnabled()) {
			BeaconsManager.getInstance(getApplicationContext()).startBeaconsScanning();
		}
		
		// finish() only marks the activity to close, so the code after it still runs and the help
		// overlay is started from this activity's context.
		finish();
		
		boolean helpDisplayed = EventsManager.getEventSharedPreferences(getApplicationContext()).getBoolean( "homeHelpDisplayed", false );
		if( !helpDisplayed ) {
			Intent intent = new Intent( this, HomeScreenHelpOverlayActivity.class );
			startActivity(intent);
		}
	}

}
