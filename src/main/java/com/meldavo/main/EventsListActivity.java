/*
 * Prepares the app on launch and then either lists the events or opens one. onCreate sets up the
 * managers; on a first launch it wipes storage, extracts the configuration package and starts a
 * service that extracts the bundled events in the background, then loads the configuration and
 * prepares the events. onResume shows a loading screen, replays stored notifications and opens the
 * event named by an incoming link; otherwise it shows the events list fragment or opens the first
 * event. Three broadcast receivers, registered in onResume and unregistered in onStop, react to
 * extraction results, configuration-update results and notifications. Three boolean flags
 * (initializing, extracting, updating) decide whether appConfigurationUpdateCanBePerformed allows
 * a new update check.
 */
package com.meldavo.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.EventsListFragment;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.push.AmazonPushNotificationService;
import com.meldavo.service.EventsManagerService;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Registered as a preference listener in onCreate and removed in onDestroy; the callback only
 * prints the changed key.
 */
public class EventsListActivity extends ActionBarActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Ids passed to displayDialog to choose which dialog to build: onBackPressed passes
	 * EXIT_DIALOG, and the delayed rate prompt passes RATE_APP.
	 */
	private static final int EXIT_DIALOG = 0;
	
	private static final int RATE_APP = 1;
	/**
	 * Static, so all instances share it, but displayRateThisAppDialogIfRequired reloads it from
	 * preferences before each use.
	 */
	private static int application_rate_app_launch_count = 0;
	
	ApplicationManager applicationManager;
	EventsManager eventsManager;
	
	/**
	 * Stays null while the events list is disabled, because only showEventsListFragment assigns
	 * it.
	 */
	EventsListFragment eventsListFragment;
	
	/**
	 * Milliseconds the loading screen stays up when the events list is enabled: 3000 ms is 3
	 * seconds.
	 */
	private int loadingScreenDelay = 3000;
	private View loadingScreenView;
	/**
	 * Becomes true once removeLoadingScreenView finds a view to remove, so later resumes of this
	 * instance skip the loading screen; onCreateOptionsMenu also reads it to decide whether the
	 * action bar is shown.
	 */
	private boolean loadingScreenDisplayed;
	
	/**
	 * Replaced by a main-looper handler when a failed user-requested update has to show a toast.
	 */
	private Handler handler = new Handler();
	
	/**
	 * These flags feed appConfigurationUpdateCanBePerformed. Initializing covers the body of
	 * onCreate, extracting lasts from starting the extraction service until its FINISHED
	 * broadcast, and performing lasts from the update STARTED broadcast until FINISHED or FAILED.
	 */
	private boolean appInitializing = false;
	private boolean appExtractingBundledEvents = false;
	private boolean appPerformingConfigurationUpdate = false;
	
	/**
	 * Runs setup in a fixed order. Stale files are removed before the first-launch flag is read,
	 * and the managers are set up before anything uses them. On a first launch, storage is wiped
	 * before the configuration package is extracted, and extraction precedes loading the
	 * configuration and preparing events. When a helper calls finish(), the activity is only
	 * marked for closing, so onCreate still runs to its end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("******************** EventsListActivity: ON_CREATE ********************", String.format("%d", System.currentTimeMillis()));
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_list_activity);
		
		//Check and delete application files from Documents directory if required.
		if(MultiEventsApplication.getInstance().isApplicationFilesExistsInDocumentsFolder() && MultiEventsApplication.getInstance().isExternalStorageWritable())
		{
			Utils.deleteRecursive(MultiEventsApplication.getInstance().applicationFileInDocumentsFolder());
			Utils.deleteRecursive(MultiEventsApplication.getInstance().applicationUserFileInDocumentsFolder());
			
			// Setting the flag back to true makes the first-launch branch below rebuild the
			// directory structure and extract all content again.
			ApplicationManager.getAppSharedPreferences(this).edit().putBoolean("application_launched_for_first_time", true).commit();
		}
		
		// Defaults to true, so a fresh install with no stored value takes the first-launch path.
		// Only the extraction broadcasts handled below write it back to false.
		boolean appLaunchedForTheFirstTime = ApplicationManager.getAppSharedPreferences(this).getBoolean("application_launched_for_first_time", true);
		
		//Setup Airbrake crash reporting.
		LoggingUtils.setupAirbrake(this);
		
		//Add prefs change listener
		ApplicationManager.getAppSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		//Flag that this activity is active.
		MultiEventsApplication.getInstance().setEventsListActivityVisible(true);
		
		//Set app code version for comparison in the future
		setApplicationCodeVersion();
		
		//Setup Application Manager reference.
		setupApplicationManager();
		
		//Setup Events Manager.
		setupEventsManager();
		
		// Held true across the setup calls, so appConfigurationUpdateCanBePerformed refuses any
		// update check requested in the meantime.
		appInitializing = true;
		
		// Deletion has to come first: deleteExistingAppDirectoryStructure removes the app's
		// external storage directory, and new content is then extracted. The bundled events are
		// extracted by a service, which reports its outcome only later, through broadcasts.
		if(appLaunchedForTheFirstTime)
		{
			//Clear existing application directory structure.
			deleteExistingAppDirectoryStructure();
			//Extract the app configuration package.
			extractAppConfigurationPackage();
			//Kick off the extraction of the bundled events content in the Events Manager Service.
			extractBundledEventsContent();
		}
		
		//Load Dynamic App Configuration and setup configuration values to make them available to the app.
		loadDynamicAppConfiguration();
		//Load event-specific configuration to prepare Events.
		prepareEvents();
		
		/** Check if Amazon SNS details are available in order to start the push notifications service. */
		if(!TextUtils.isEmpty(ApplicationManager.getInstance(this).getAmazonSnsArn())
				&& !TextUtils.isEmpty(ApplicationManager.getInstance(this).getAmazonSnsTopicArn()))
		{  
			// Started on each onCreate that meets the condition above; on the platform,
			// startService on a running service only delivers another start command.
			Intent pushIntent = new Intent(this, AmazonPushNotificationService.class);
			startService(pushIntent);
		}
		
		// Only later launches refresh the content-status flag here; on a first launch the service
		// is still extracting content.
		if (!appLaunchedForTheFirstTime)
		{
			//Check if new events content has been downloaded.
			EventsManager.getInstance().updateEventsContentStatusFlag();
		}
		
		// Cleared before the action bar is styled; from here on, update checks depend only on the
		// other flags.
		appInitializing = false;
		
		//Modify action bar appearance.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The colour comes from the loaded configuration, so this must follow
		// loadDynamicAppConfiguration; installAppConfigurationUpdate repaints the bar after an
		// update.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(eventsManager.getPrimaryColor()));
		getSupportActionBar().setIcon(ApplicationManager.getApplicationIcon(this));
		// The app name is wrapped in a font tag so the title renders white.
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.app_name)+"</font>"));
		
		DrawerLayout drawerLayout = (DrawerLayout)this.findViewById(R.id.drawer_layout);
		// On this screen the drawer stays closed and cannot be swiped open.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		
	}
	
	/**
	 * Starts an analytics session only when a key is configured, while onStop ends the session in
	 * every case. The stored user id defaults to an empty string.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		String flurrykey = ApplicationManager.getInstance(this).getFlurryKey();
		
		if(!TextUtils.isEmpty(flurrykey))
		{
			FlurryAgent.onStartSession(this, flurrykey);
			FlurryAgent.onEvent("Activity Started " + EventsListActivity.this.getClass().getSimpleName());
			FlurryAgent.setUserId(ApplicationManager.getAppSharedPreferences(this).getString("flurryUserId",""));
		}
	}
	
	/**
	 * Order matters: receivers are registered and the loading screen and stored notifications are
	 * shown before links are handled. A link that names a known event returns early, which skips
	 * the list display, the update check and the rate prompt.
	 */
	@Override
	protected void onResume()
	{
		Log.d("******************** EventsListActivity: ON_RESUME ********************", String.format("%d", System.currentTimeMillis()));
		
		super.onResume();
		
		// Read again on each resume, because the extraction broadcasts change it after onCreate
		// has run.
		boolean appLaunchedForTheFirstTime = ApplicationManager.getAppSharedPreferences(this).getBoolean("application_launched_for_first_time", true);
		boolean eventsListEnabled = EventsManager.getInstance().isEventsListEnabled();
		
		// Paired with unregisterBroadcastReceivers in onStop, so broadcasts arrive only while the
		// activity is between these two calls.
		registerBroadcastReceivers();
		
		//Check if a loading screen should be displayed.
		displayLoadingScreen();
		
		//Check if notifications have been received and a dialog needs to be displayed.
		displayNotifications();
		
		//Check if activity is being opened to handle a meglink.
		if(getIntent().getAction()!=null)
		{
			// A VIEW intent carries a URI; its scheme is swapped for meglink to make an internal
			// link.
			if(getIntent().getAction().equals("android.intent.action.VIEW"))
			{
				Uri uri = getIntent().getData();
				
				if(uri!=null)
				{
					String path = uri.getEncodedPath();
					// The first non-empty path segment is taken as the event identifier. For
					// example, path "/abc/SESSION/1" gives "abc"; a link without one gives null.
					StringTokenizer pathTokens = new StringTokenizer(path != null ? path : "", "/");
					String eventIdentifier = pathTokens.hasMoreTokens() ? pathTokens.nextToken() : null;
					String megLink = "meglink" + uri.toString().substring(uri.getScheme().length());
					
					// Links containing networking are looked up by the first path segment, and a
					// known event always closes this activity before it opens. An unknown event
					// falls through to the normal list or default-event handling below.
					if(megLink.contains("networking"))
					{
						Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
						if(event!=null)
						{
							finish();	                			
							FragmentUtils.launchEvent(event, this, megLink);
							return;
						}
					}else
					{
						// Other links go through Utils to build a meglink that carries an event
						// identifier, and that identifier is then read back to find the event.
						megLink = Utils.constructMeglinkWithEventIdentifier(megLink);
						
						String meglinkEventIdentifier = Utils.getEventIdentifierFromMeglink(megLink);
						Event event = EventsManager.getInstance().getEventWithIdentifier(meglinkEventIdentifier);
						if(event!=null)
						{
							// With the list disabled this activity closes; with it enabled the
							// list stays open beneath the event.
							if (!eventsListEnabled)
								finish();
							// The link is opened once: a return to the list shows the list.
							getIntent().setAction(null);
							
							FragmentUtils.launchEvent(event, this, megLink);
							return;
						}
					}
				}
			
			}else if(getIntent().getAction().equals("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT"))
			{
				// The intent's extras are read without a null check, so this action must always
				// carry the meglink extra.
				String meglink = getIntent().getExtras().getString("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK");
				
				//ONLY LAUNCH THE SELECTED EVENT IF THE MEGLINK IS A SINGLE EVENT LINK
				if(meglink.equals("meglink://events") || meglink.equals("meglink://events"+"/"))
				{
					//DO NOTHING AS EVENT LIST IS ALREADY BEING SHOWN HERE
				}else
				{
					// Any other link is resolved to its event. This activity closes before the
					// launch; a link naming no known event keeps it, as below.
					Event event = EventsManager.getInstance().getEventFromMeglink(meglink);
					if(event!=null)
					{
						finish();
						FragmentUtils.launchEvent(event, this, meglink);
						return;
					}
				}
			}
		}
		
		//Check if events list should be displayed.
		if (eventsListEnabled == true)
		{
			//Show Events List fragment as the primary view in this activity for displaying events list.
			showEventsListFragment();
		}
		
		//If the app isn't launched for the first time then launch the default event.
		else if (!appLaunchedForTheFirstTime)
		{
			// Runs only when the list is disabled and content was extracted on an earlier launch.
			// On a first launch the first event is opened by the extraction FINISHED broadcast
			// instead.
			launchDefaultEvent();
		}
		
		//Check app configuration updates whenever the app is launched and when the launch is not the first time launch of the app.
		if(appLaunchedForTheFirstTime == false && eventsListEnabled == false)
		{
			// Automatic checks here need both a repeat launch and a disabled list; with the list
			// enabled, the extraction broadcasts start them.
			if(appConfigurationUpdateCanBePerformed())
			{
				boolean actionTriggeredByUser = false;
				// Passed as false, so a failure shows no toast: the FAILED handler toasts only
				// when its extra marks the request as triggered by the user.
				performAppConfigurationUpdate(actionTriggeredByUser);
			}
		}
		
		//Check if a dialog with a request to rate the app should be displayed.
		displayRateThisAppDialogIfRequired();
	}
	
	/**
	 * Marks the activity as not visible, which stops displayDialog from showing dialogs. Also
	 * removes a loading screen still on display and unregisters the receivers registered in
	 * onResume.
	 */
	@Override
	protected void onStop()
	{
		Log.d("******************** EventsListActivity: ON_STOP ********************", String.format("%d", System.currentTimeMillis()));
		
		super.onStop();
		FlurryAgent.onEndSession(this);
		
		//Inform the app that the activity that was holding its visibility has been stopped.
		MultiEventsApplication.getInstance().setEventsListActivityVisible(false);
		
		// When a view is present, removing it also sets loadingScreenDisplayed, so a later resume
		// of this instance skips the loading screen.
		removeLoadingScreenView();
		
		unregisterBroadcastReceivers();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("******************** EventsListActivity: ON_DESTROY ********************", String.format("%d", System.currentTimeMillis()));
		
		super.onDestroy();
		
		loadingScreenDisplayed = false;
		
		//Remove prefs change listener
		ApplicationManager.getAppSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// Only logs the changed key; preference changes trigger nothing else here.
		System.out.println("Application prefs changed: "+key);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back never closes the activity directly; it asks for confirmation through the exit
		// dialog.
		displayDialog(EXIT_DIALOG);
	}
	
	/**
	 * Each action gets its own filter, so a receiver is registered several times.
	 * unregisterReceiver removes all of a receiver's registrations in one call.
	 */
	private void registerBroadcastReceivers()
	{
		//Make this activity register to receive broadcasts from the Events Manager Service.
		registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED"));
		registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED"));
		registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED"));
		registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED"));
		
		registerReceiver(appConfigurationUpdateBroadcastReceiver, new IntentFilter("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED"));
		registerReceiver(appConfigurationUpdateBroadcastReceiver, new IntentFilter("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED"));
		registerReceiver(appConfigurationUpdateBroadcastReceiver, new IntentFilter("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED"));

		//Register for notifications.
		registerReceiver(notificationsBroadcastReceiver, new IntentFilter("MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION"));
		registerReceiver(notificationsBroadcastReceiver, new IntentFilter("sessionReminderMessageReceived"));
		registerReceiver(notificationsBroadcastReceiver, new IntentFilter("bitplaces_notification_show_dialog"));
        registerReceiver(notificationsBroadcastReceiver, new IntentFilter("BROADCAST_BEACON_EVENT"));
	}
	
	private void unregisterBroadcastReceivers()
	{
		// The receivers are field initializers and so are never null. On the platform,
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so this must stay paired with registerBroadcastReceivers.
		if (broadcastReceiver!=null)
			unregisterReceiver(broadcastReceiver);
		if (appConfigurationUpdateBroadcastReceiver!=null)
			unregisterReceiver(appConfigurationUpdateBroadcastReceiver);
		if(notificationsBroadcastReceiver!=null)
			unregisterReceiver(notificationsBroadcastReceiver);
	}
	
	//Broadcast Receiver to capture messages from the Events Manager Service
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		// Handles the extraction service's broadcasts. STARTED shows a wait toast. FINISHED clears
		// the extracting flag, then either starts an automatic update check with the refresh
		// animation or opens the first event, and records that first launch is done.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (action.equals("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED"))
			{
				Toast.makeText(context, LocalizationManager.getString("bundled_events_extraction_wait"), Toast.LENGTH_LONG).show();
			}
			else if (action.equals("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED"))
			{
				// Cleared first, so appConfigurationUpdateCanBePerformed on the next lines can
				// pass.
				appExtractingBundledEvents = false;
				
				if (EventsManager.getInstance().isEventsListEnabled() == true)
				{
					if(appConfigurationUpdateCanBePerformed())
					{
						eventsListFragment.startEventsListRefreshingAnimation();
						boolean actionTriggeredByUser = false;
						performAppConfigurationUpdate(actionTriggeredByUser);
					}						
				}else
				{
					launchDefaultEvent();
				}
				
				// Until one of these broadcasts writes false, every launch repeats the whole
				// first-launch setup.
				ApplicationManager.getAppSharedPreferences(getApplicationContext()).edit().putBoolean("application_launched_for_first_time", false).commit();
			}
			else if (action.equals("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED") || action.equals("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED"))
			{
				//Without the events list the application is stopped since it's missing pre-bundled events content.
				if (EventsManager.getInstance().isEventsListEnabled() == true)
				{
					if(appConfigurationUpdateCanBePerformed())
					{
						eventsListFragment.startEventsListRefreshingAnimation();
						boolean actionTriggeredByUser = false;
						performAppConfigurationUpdate(actionTriggeredByUser);
					}
					
					// With the list enabled, first launch is marked done even though the bundled
					// content failed.
					ApplicationManager.getAppSharedPreferences(getApplicationContext()).edit().putBoolean("application_launched_for_first_time", false).commit();
				}else
				{
					// Without the list, the flag stays true so the next start retries extraction,
					// and the activity closes.
					ApplicationManager.getAppSharedPreferences(getApplicationContext()).edit().putBoolean("application_launched_for_first_time", true).commit();
					finish();
				}
			}
		}
	};
	
	/** Broadcast Receiver to monitor App Configuration update actions. */
	private BroadcastReceiver appConfigurationUpdateBroadcastReceiver = new BroadcastReceiver()
	{
		// Follows a configuration update check through its three broadcasts. STARTED sets the
		// in-progress flag, and FINISHED installs the update when one exists. FAILED toasts for
		// user requests. Both FINISHED and FAILED stop the list refresh animation and clear the
		// flag.
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if(action.equals("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED"))
			{
				appPerformingConfigurationUpdate = true;
				
			}else if(action.equals("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED"))
			{
				// Defaults to false when the extra is absent, in which case nothing is installed.
				boolean updateExists = intent.getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", false);
				
				if(eventsListFragment!=null)
				{
					eventsListFragment.stopEventsListRefreshingAnimation();
				}
				
				if(updateExists)
					installAppConfigurationUpdate();
				
				// Cleared only after the install, so no new check starts while
				// installAppConfigurationUpdate is rebuilding the configuration.
				appPerformingConfigurationUpdate = false;
				
			}else if(action.equals("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED"))
			{
				Bundle bundle = intent.getExtras();
				// The extras bundle is read without a null check, so FAILED broadcasts must carry
				// one; a missing key gives false and no toast.
				final boolean updateRequestedByUser = bundle.getBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", false);
				
				if(updateRequestedByUser)
				{
					// The toast is posted through a main-looper handler, which also replaces the
					// activity's handler field.
					handler = new Handler(Looper.getMainLooper());
					
					handler.post(new Runnable()
					{
						public void run()
						{
							Toast.makeText(context, LocalizationManager.getString("app_update_error"), Toast.LENGTH_SHORT).show();
						}
					});
					
				}
				
				if(eventsListFragment!=null)
				{
					eventsListFragment.stopEventsListRefreshingAnimation();
				}
				
				appPerformingConfigurationUpdate = false;
			}
		}
	};
	
	/** Broadcast Receiver to capture notification messages. */
	private BroadcastReceiver notificationsBroadcastReceiver = new BroadcastReceiver() 
	{ 	@Override
		public void onReceive(Context context, Intent intent)
		{  
			// Sends each notification action to its dialog. Push messages with empty text are
			// dropped; the other kinds are shown whatever their extras hold.
			if(intent.getAction().equals("MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION") )
			{
				String message = intent.getStringExtra("PUSH_NOTIFICATION_MESSAGE_EXTRA"); 
				String meglink = intent.getStringExtra("PUSH_NOTIFICATION_MEGLINK_EXTRA");
				
				if(!TextUtils.isEmpty(message))
				{
					showPushNotificationDialog(message,meglink);
				}
				
			}else if(intent.getAction().equals("sessionReminderMessageReceived") )
			{
				// All five extras go to showSessionReminderNotificationDialog; its View button
				// builds a link from the identifier and the uuid.
				String message = intent.getStringExtra(Intent.EXTRA_TEXT);
				String uuid = intent.getStringExtra("NOTIFICATION_SESSION_UUID");
				String eventName = intent.getStringExtra ("NOTIFICATION_SESSION_EVENT_NAME");
				String eventIcon = intent. getStringExtra ("NOTIFICATION_SESSION_EVENT_ICON");
				String eventIdentifier = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER");
				
				showSessionReminderNotificationDialog(message, uuid, eventName,eventIcon, eventIdentifier);
			}else if(intent.getAction().equals("bitplaces_notification_show_dialog"))
            {
                String content = intent.getStringExtra("bitplace_notification_content");
                String foreignID = intent.getStringExtra("bitplace_notification_foreign_id");
                showBPNotificationDialog(content, foreignID);
            }else if(intent.getAction().equals("BROADCAST_BEACON_EVENT"))
            {
                String title = intent.getStringExtra("BROADCAST_PARAM_MESSAGE_TITLE");
                String content = intent.getStringExtra("BROADCAST_PARAM_MESSAGE_CONTENT");
                // showBeaconsNotificationDialog calls equals on this URL, so the extra must be
                // present.
                String meglink = intent.getStringExtra("BROADCAST_PARAM_MESSAGE_URL");
                String beaconUUID = intent. getStringExtra ("BROADCAST_PARAM_BEACON_INFO");


                showBeaconsNotificationDialog(title, content , meglink,beaconUUID);
            }
		}
	}; 
			
	/**
	 * Writes the current version code whenever it differs from the stored one (0 when nothing is
	 * stored). This class writes the value but never compares it further.
	 */
	private void setApplicationCodeVersion()
	{
		int previousCodeVersion = ApplicationManager.getAppSharedPreferences(this).getInt("application_code_version", 0);
		int currentCodeVersion = MultiEventsApplication.getInstance().currentVersionCode(this);
		
		if (previousCodeVersion != currentCodeVersion)
		{
			ApplicationManager.getAppSharedPreferences(this).edit().putInt("application_code_version", currentCodeVersion).commit();
		}
	}
	
	private void setupApplicationManager()
	{
		// Assigned once; later calls keep the existing reference.
		if (applicationManager==null)
		{
			applicationManager = ApplicationManager.getInstance(getApplicationContext());
		}
	}
	
	private void setupEventsManager()
	{
		//Setup Events Manager.
		eventsManager = EventsManager.getInstance();
		// The singleton gets the application context, which outlives this activity.
		eventsManager.setContext(getApplicationContext());
		
		//Set the directories for the app configuration and the events content.
		eventsManager.setAppConfigurationDirectory(new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath()));
		// Both directories live in external storage; they must be set before any extraction or
		// loading call uses them.
		eventsManager.setEventsContentDirectory(new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath()));
		
		//Set the events content bundle file path in assets.
		eventsManager.setEventsContentBundleFilePathInAssets("android_events_content.tar");
		//Set the events configuration package file path in assets.
		eventsManager.setEventsConfigurationPackageFilePathInAssets("android_app_config.tar");
	}
	
	private void deleteExistingAppDirectoryStructure()
	{
		// Removes the whole external storage directory, which is why it runs only on a first
		// launch, before anything is extracted.
		File appDirectory = new File(MultiEventsApplication.getInstance().getExternalStoragePath());
		if (appDirectory.exists() == true)
		{
			Utils.deleteRecursive(appDirectory);
		}
	}
		
	private void extractAppConfigurationPackage()
	{
		// Passes true here; installAppConfigurationUpdate passes false to the same call.
		boolean appConfigurationPackageExtracted = eventsManager.extractAppConfigurationPackage(true);
		
		if (!appConfigurationPackageExtracted)
		{
			// finish() closes the activity only later, so onCreate goes on to load the
			// configuration and prepare events anyway.
			finish();
		}
	}
	
	private void extractBundledEventsContent()
	{
		// Set before the service starts, so no update check can run until the FINISHED broadcast
		// clears the flag.
		appExtractingBundledEvents = true;
		
		Intent intent = new Intent(this, EventsManagerService.class);
		startService(intent);
	}
	
	private void loadDynamicAppConfiguration()
	{
		boolean dynamicAppConfigurationLoaded = eventsManager.loadDynamicAppConfiguration();
		
		if (!dynamicAppConfigurationLoaded)
		{
			finish();
		}
	}

	private void prepareEvents()
	{
		boolean eventsPrepared = eventsManager.prepareEvents();
		
		if (!eventsPrepared)
		{
			finish();
		}
	}
	
	private void showEventsListFragment()
	{
		// Each resume that shows the list puts a new fragment in the container, replacing the old
		// one, and the field points at the newest.
		eventsListFragment = new EventsListFragment();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.fragment_container, eventsListFragment).commit();
	}
	
	/**
	 * Uses runOnUiThread because the extraction receiver also calls it; runOnUiThread runs the
	 * body at once on the main thread and posts it from any other. Opens the first event and
	 * closes this activity, and does nothing when the list is empty.
	 */
	private void launchDefaultEvent()
	{ 
		this.runOnUiThread(new Runnable()
		{
			@Override
		    public void run() 
			{
				ArrayList<Event> events = EventsManager.getInstance().getEvents();
				if (events.size() > 0)
				{
					// Index 0 is the default event; the size check above guards the empty case.
					Event defaultEvent = EventsManager.getInstance().getEvents().get(0);
					if (defaultEvent != null)
					{
						//Close the events list and launch the default event.
						finish();
						FragmentUtils.launchEvent(defaultEvent, EventsListActivity.this, null);
					}
				}
			}
		});
	}
	
	/**
	 * Repeats the onCreate chain with the downloaded package: extract, load the configuration,
	 * prepare events. It then rebuilds the list layout, refreshes the content flag and recolours
	 * the action bar. A failing step calls finish(), but the remaining steps still run.
	 */
	private void installAppConfigurationUpdate()
	{	
		boolean appConfigurationPackageExtracted = EventsManager.getInstance().extractAppConfigurationPackage(false);
		
		if (!appConfigurationPackageExtracted)
		{
			finish();
		}
		
		boolean dynamicAppConfigurationLoaded = eventsManager.loadDynamicAppConfiguration();
		
		if (!dynamicAppConfigurationLoaded)
		{
			finish();
		}
		
		boolean eventsPrepared = eventsManager.prepareEvents();
		
		if (!eventsPrepared)
		{
			finish();
		}

		if (eventsListFragment != null)
		{
			// Runs only while the list is shown; the fragment rebuilds its layout from the freshly
			// prepared events.
			eventsListFragment.createEventsListLayout();
		}		
		
		//Check if new events content has been downloaded.
		EventsManager.getInstance().updateEventsContentStatusFlag();
		
		//Refresh action bar
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(eventsManager.getPrimaryColor()));
	}
	
	/**
	 * Counts resumes in preferences while rating is enabled and not turned off. Once the count
	 * reaches the configured number of uses, the dialog is scheduled for 15000 ms later. Example:
	 * with 5 uses configured, the counter goes 1 to 4 without a prompt, the fifth resume schedules
	 * one, and so does every resume after it until Later resets the counter to 0 or Rate or Cancel
	 * sets the dont-show flag.
	 */
	private void displayRateThisAppDialogIfRequired()
	{ 
		boolean isAppRatingEnabled = EventsManager.getInstance().isAppRatingEnabled();
		boolean dontShowAgainAppRatingDialog  =  ApplicationManager.getAppSharedPreferences(this).getBoolean("dont_show_rate_dialog_again", false);
		
		//First check if app rating is enabled and the user hasn't turned the dialog off.
		if(isAppRatingEnabled && !dontShowAgainAppRatingDialog)
		{	
			application_rate_app_launch_count = ApplicationManager.getAppSharedPreferences(this).getInt("application_rate_app_launch_counter", 0);
			application_rate_app_launch_count++;
			ApplicationManager.getAppSharedPreferences(this).edit().putInt("application_rate_app_launch_counter", application_rate_app_launch_count).commit();
			
			int ratingCount = EventsManager.getInstance().getAppRatingNoOfUses();
	    	// With a configured count of 0 or less, every qualifying resume schedules the prompt.
	    	if(EventsListActivity.application_rate_app_launch_count >= ratingCount)	//Only once the app has been used the configured number of times.
	    	{				
		    	//Ask user if he wants to rate this app after a delay of 15 secs.
				Handler mHandler = new Handler();
				// displayDialog checks finishing and visibility when the delay ends, so the prompt
				// doesn't show once the activity is stopped or closing.
				mHandler.postDelayed(new Runnable() 
				{
				   public void run()
				   {
				      displayDialog(EventsListActivity.RATE_APP);
				   }
				}, 15000);
	    	}
	    		
		}
	}
	
	/**
	 * Replays notifications stored on the application object and clears each one after showing it,
	 * so a later resume doesn't repeat it. Push messages are replayed only while the list is
	 * enabled; beacon and BP notifications are replayed in every case.
	 */
	private void displayNotifications()
	{
		//If the events list is enabled and a push notification is pending, then display it.
		if (EventsManager.getInstance().isEventsListEnabled() == true)
		{
			String message = MultiEventsApplication.getInstance().pushNotificationMessage;
			String meglink = MultiEventsApplication.getInstance().pushNotificationMeglink;
			
			if(!TextUtils.isEmpty(message) )
			{
				showPushNotificationDialog(message,meglink);
				//Reset notification message to prevent multiple message notification when app in opened after minimized. 
				MultiEventsApplication.getInstance().pushNotificationMessage = null;
				MultiEventsApplication.getInstance().pushNotificationMeglink = null;
			}
		}
		
		String beaconsNotificationContent  = MultiEventsApplication.getInstance().getBeaconNotificationContent();
        String beaconsNotificationTitle = MultiEventsApplication.getInstance().getBeaconNotificationTitle();
        String beaconsNotificationUri = MultiEventsApplication.getInstance().getBeaconNotificationUri();
        String beaconsNotificationUUID = MultiEventsApplication.getInstance().getBeaconNotificationUUID();

        if(!TextUtils.isEmpty(beaconsNotificationContent))
        {
            showBeaconsNotificationDialog(beaconsNotificationTitle, beaconsNotificationContent, beaconsNotificationUri,beaconsNotificationUUID);

            // Clearing all four fields marks the beacon notification as handled.
            MultiEventsApplication.getInstance().setBeaconNotificationContent(null);
            MultiEventsApplication.getInstance().setBeaconNotificationTitle(null);
            MultiEventsApplication.getInstance().setBeaconNotificationUri(null);
            MultiEventsApplication.getInstance().setBeaconNotificationUUID(null);
        }

		String bpmessageContent = MultiEventsApplication.getInstance().BPnotificationContent;
		String bpforeignID =  MultiEventsApplication.getInstance().BPnotificationForeignID;

		if(!TextUtils.isEmpty(bpmessageContent ) )
	    {
	    			showBPNotificationDialog(bpmessageContent,bpforeignID);
                    MultiEventsApplication.getInstance().BPnotificationContent = null;
                    MultiEventsApplication.getInstance().BPnotificationForeignID = null;
	    }
	}
	
	/**
	 * True only when no check is running, onCreate is not mid-setup, bundled content is not being
	 * extracted, and EventsManager reports no content download or extraction.
	 */
	public boolean appConfigurationUpdateCanBePerformed()
	{
		return  !isAppPerformingConfigurationUpdate()
				&& !isAppInitializing() && !isAppExtractingBundledEvents() 
				&& !EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted();
	}
	
	/**
	 * Only starts the check; results come back through appConfigurationUpdateBroadcastReceiver,
	 * and the flag lets a failure tell user requests apart.
	 */
	public void performAppConfigurationUpdate(boolean requestedByUser)
	{
		EventsManager.getInstance().checkAndDownloadAppConfigurationUpdates(requestedByUser);
	}
	
	public boolean isAppInitializing()
	{
		return this.appInitializing;
	}
	
	public boolean isAppExtractingBundledEvents()
	{
		return this.appExtractingBundledEvents;
	}
	
	public boolean isAppPerformingConfigurationUpdate()
	{
		return this.appPerformingConfigurationUpdate;
	}
	
	/**
	 * Marks the activity visible again on each resume, undoing onStop. With the list enabled, the
	 * screen is removed after loadingScreenDelay; otherwise it stays up while the default event
	 * opens and this activity closes.
	 */
	private void displayLoadingScreen()
	{
		MultiEventsApplication.getInstance().setEventsListActivityVisible(true);
		
		//With the events list enabled the loading screen is removed after a delay; otherwise it stays until the event is launched.
		if(EventsManager.getInstance().isEventsListEnabled())
		{
			// Remains false until a removal happens, so a resume after onStop removed the screen
			// won't show it again.
			if(loadingScreenDisplayed == false)
			{
				showLoadingScreenView();
			
				new Handler().postDelayed(new Runnable()
				{
					@Override
		            public void run()
		            {
						removeLoadingScreenView();
						
					}
				}, loadingScreenDelay);
			}
			
		}else
		{
			if(loadingScreenDisplayed == false)
				showLoadingScreenView();
		}
	}
	
	private void showLoadingScreenView()
	{
		//Hide actionbar.
		getSupportActionBar().hide();
		
		// Inflated without a parent and laid over the content with addContentView, so removing it
		// uncovers the layout underneath.
		loadingScreenView = View.inflate(this, R.layout.main_loading_screen, null);
		
		//Set background for the loading screen.					
		ImageView mainBackgroundImageView = (ImageView)loadingScreenView.findViewById(R.id.mainBackground);
		mainBackgroundImageView.setBackgroundDrawable(new BitmapDrawable(ApplicationManager.getLoadingBackgroundImage(this)));
		
		addContentView(loadingScreenView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	private void removeLoadingScreenView()
	{
		if (loadingScreenView!=null)
		{
			// Set even when the view is already detached, so this instance never shows the screen
			// twice.
			loadingScreenDisplayed = true;
			
			if(loadingScreenView.getParent()!=null)
			{
				ViewGroup vg = (ViewGroup)loadingScreenView.getParent();
	
				//Redisplay actionbar.
				getSupportActionBar().show();
				// Rebuilds the menu; onCreateOptionsMenu now sees loadingScreenDisplayed as true
				// and keeps the bar shown.
				supportInvalidateOptionsMenu();
				
				vg.removeView(loadingScreenView);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The fragment in the container must be a BaseFragment for this cast; its menu is built
		// through an ActionBarMenu wrapper.
		BaseFragment fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if(fragment!=null)
		{
			//Forward the call to the displayed fragment.
			ActionBarMenu actionbarMenu = new ActionBarMenu(menu, getResources(), this);
			fragment.onCreateOptionsMenu(actionbarMenu, getMenuInflater());
		}
		
		if(!loadingScreenDisplayed)
		{
			//Safety code to ensure that the actionbar remains hidden till the loading screen is visible.
			getSupportActionBar().hide();
			
		}else
		{
			//Ensure that the actionbar is revealed when the loading screen is hidden.
			getSupportActionBar().show();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Reports the item as handled whenever a fragment is shown, whatever the fragment does
		// with it, and false when none is shown.
		boolean handled = false;
		
		//Forward the call to the displayed fragment.
		BaseFragment fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if(fragment!=null)
		{
			fragment.onOptionsItemSelected(item);
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * Builds the exit or the rate dialog by id; any other id builds nothing. Either dialog is
	 * shown only when the activity is not finishing and is still marked visible, which matters for
	 * the rate dialog scheduled 15 seconds earlier.
	 */
	public void displayDialog(int id)
	{
		ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = null;
        
        MultiEventsApplication application = MultiEventsApplication.getInstance();
        
        if (id == EXIT_DIALOG)
        {  
			alertDialog = alertDialogBuilder
					.setTitle(LocalizationManager.getString("exit"))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(LocalizationManager.getString("confirmation_message"))
					.setPositiveButton(LocalizationManager.getString("yes"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Confirming exit closes this activity; Cancel has no listener and
							// just closes the dialog.
							finish();
						}
					})
					.setNegativeButton(LocalizationManager.getString("cancel"), null).create();
			
			//Appear only if the activity isn't finishing and if the events list activity is visible i.e. visible to the user.
			if(!isFinishing() && application.isEventsListActivityVisible())
			{
				alertDialog.show();
			}
			
        }else if(id == RATE_APP)
        {
    		// The localized title is a format string that takes the app name as its argument.
    		alertDialogBuilder.setTitle(String.format(LocalizationManager.getString("rate_app_prompt_title"), getResources().getString(R.string.app_name)));
    		
        	// set dialog message
    		alertDialogBuilder
    			.setMessage(LocalizationManager.getString("rate_app_prompt_message"))
    			.setCancelable(false)
    			.setNegativeButton(LocalizationManager.getString("rate_app_prompt_rate"),new DialogInterface.OnClickListener() 
    			{
    				@Override
					public void onClick(DialogInterface dialog,int id) 
    				{
    					try
    					{
    						//Dont show this dialog again.
    						ApplicationManager.getAppSharedPreferences(EventsListActivity.this).edit().putBoolean("dont_show_rate_dialog_again", true).commit();

    						//Open the Google play download page
        					EventsListActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + EventsListActivity.this.getPackageName())));
    					}catch(Exception e)
    					{
    						e.printStackTrace();
    					}
    					
    					dialog.dismiss();
    				}
    			})
    	    	.setNeutralButton(LocalizationManager.getString("rate_app_prompt_later"),new DialogInterface.OnClickListener()
    			{
    				@Override
					public void onClick(DialogInterface dialog, int id)
    				{
    					//Reset user launch counter and give user time to rate the app.
    					ApplicationManager.getAppSharedPreferences(EventsListActivity.this).edit().putInt("application_rate_app_launch_counter", 0).commit();
    					  
        				dialog.dismiss();
    				}
    			})
    			.setPositiveButton(LocalizationManager.getString("rate_app_prompt_cancel"),new DialogInterface.OnClickListener() 
    			{
    				@Override
					public void onClick(DialogInterface dialog,int id) 
    				{
						//Dont show this dialog again.
    					ApplicationManager.getAppSharedPreferences(EventsListActivity.this).edit().putBoolean("dont_show_rate_dialog_again", true).commit();

						dialog.dismiss();
    				}
    			});

    		alertDialog = alertDialogBuilder.create();
    		
    		//Only if window isn't finishing and if eventslist activity hasn't been backgrounded, then show the dialog.
    		if(!isFinishing() && application.isEventsListActivityVisible())
    		{
    			alertDialog.show();
    		}
    	}
	}
	
	/** Displays a message dialog for a received push message. */
	void showPushNotificationDialog(String message, final String meglink)
	{
		// With a link, View resolves the event from the link and opens it, closing this activity
		// when the list is disabled; without a link only OK is offered. Unlike the other dialogs,
		// this one is shown without a visibility check.
		ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
		
		//Custom icon for the push notification dialog.		
		Bitmap bitmapIcon = Utils.getDecodedBitmapFromResources(this,ApplicationManager.getApplicationIconInt());    
    	BitmapDrawable icon = new BitmapDrawable(Bitmap.createScaledBitmap(bitmapIcon, View.MeasureSpec.makeMeasureSpec(200, 1), View.MeasureSpec.makeMeasureSpec(200, 1), false));
    	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		AlertDialog dialog;
		
		if(!TextUtils.isEmpty(meglink))
		{
			dialog = alertDialogBuilder.setMessage(message)
					.setTitle(ApplicationManager.getApplicationName(context))
					.setIcon(icon)
					.setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener()
	    	    	{
						@Override
						public void onClick(DialogInterface dialog, int which)  
						{
							String eventIdentifier = Utils.getEventIdentifierFromMeglink(meglink);
														
							Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
							if(event!=null)
							{
								// Because ! binds before ==, the condition reads as "events list
								// disabled", so only then does the activity close before the event
								// opens.
								if(!EventsManager.getInstance().isEventsListEnabled() == true)
									finish();
								
								FragmentUtils.launchEvent(event, EventsListActivity.this, meglink);
							}
							
							dialog.dismiss();
						}
					})
					.setNegativeButton(LocalizationManager.getString("dismiss"), new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
			    	}).create();
		}else
		{
			dialog = alertDialogBuilder.setMessage(message)
					.setTitle(ApplicationManager.getApplicationName(context))
					.setIcon(icon)
					.setPositiveButton(LocalizationManager.getString("ok"), null).create();
		}
		
		if(dialog!=null)
		{
			dialog.show();
		}
	}
	void showSessionReminderNotificationDialog(String message, final String uuid, String eventName, String eventIcon, final String eventIdentifier)
	{
		BitmapDrawable icon = new BitmapDrawable(Bitmap.createScaledBitmap(CurrentEventConfigurationProvider.getEventIcon(), View.MeasureSpec.makeMeasureSpec(40, 1), View.MeasureSpec.makeMeasureSpec(40, 1), false));
    	
		ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
		AlertDialog.Builder sessionDialogBuilder = new AlertDialog.Builder(context);
		
		AlertDialog alert = sessionDialogBuilder.setMessage(message)
		 .setIcon(icon)
		 .setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener()
    	{
			public void onClick(DialogInterface dialog, int which)  
			{  
				System.out.println("eventIdentifier:" + eventIdentifier);
				String meglink = "meglink://events"+"/"+eventIdentifier+"/"+"SESSION"+"/"+uuid;
				
				Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
				if(event!=null)
				{
					// Same rule as in showPushNotificationDialog: only a disabled list closes this
					// activity first.
					if(!EventsManager.getInstance().isEventsListEnabled() == true)
						finish();
					
					FragmentUtils.launchEvent(event, EventsListActivity.this, meglink);
				}
			}  
		}) .setNegativeButton(LocalizationManager.getString("dismiss"), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
    	}).create();
		
		
		alert.setTitle(eventName);
		alert.setIcon(new BitmapDrawable(Utils.getDecodedBitmapFromFile(eventIcon)));
		alert.show();
	}
	
	private void showBPNotificationDialog(String bpmessage, final String identifier)
	{
		BitmapDrawable icon = new BitmapDrawable(Bitmap.createScaledBitmap(CurrentEventConfigurationProvider.getEventIcon(), View.MeasureSpec.makeMeasureSpec(40, 1), View.MeasureSpec.makeMeasureSpec(40, 1), false));
    	
		ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
		AlertDialog.Builder sessionDialogBuilder = new AlertDialog.Builder(context);
		
		AlertDialog dialog = sessionDialogBuilder.setMessage(bpmessage)
		 .setIcon(icon)
		 .setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener()
    	{
			public void onClick(DialogInterface dialog, int which)  
			{  
				FragmentLauncher.handleMeglink(EventsListActivity.this,"menu_section_your_travel_" + identifier, "meglink://general/" + identifier,0, null);
				
			}  
			
			
		}) .setNegativeButton(LocalizationManager.getString("dismiss"), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
    	}).create();
		
		
		dialog.setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
		dialog.setIcon(icon);
		dialog.show();
	}

    /**
     * A link equal to the no-link marker gets an info dialog with only OK. Any other link gets a
     * View button that opens links containing events in their event. beaconLink must not be null,
     * since equals is called on it.
     */
    private void showBeaconsNotificationDialog(String beaconTitle, String beaconContent, final String beaconLink, final String beaconID)
    {
        ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
        AlertDialog dialog;

        if(beaconLink.equals("http://nolink")) //only info no link available
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            dialog = alertDialogBuilder.setMessage(beaconContent)
                    .setTitle(beaconTitle)
                    .setPositiveButton(LocalizationManager.getString("ok"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }else //handle with link
        {
            AlertDialog.Builder beaconDialogBuilder = new AlertDialog.Builder(context);

            dialog = beaconDialogBuilder.setMessage(beaconContent)
                    .setTitle(beaconTitle)
                    .setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                            // Links without events in them do nothing on View beyond the dialog
                            // closing.
                            if(beaconLink.contains("events"))
                            {

                                Event event = EventsManager.getInstance().getEventFromMeglink(beaconLink);


                                if(event!=null)
                                {
                                    // The analytics key is the fixed prefix, a bar and the beacon
                                    // id, for example opened_link_in_message|b1, logged with the
                                    // event identifier.
                                    LoggingUtils.logInAnalytics(getApplicationContext(), "opened_link_in_message|"+beaconID,event.getIdentifier());

                                    // As above, the activity closes before the launch only when
                                    // the events list is disabled.
                                    if(!EventsManager.getInstance().isEventsListEnabled() == true)
                                        finish();

                                    FragmentUtils.launchEvent(event, EventsListActivity.this, beaconLink);
                                }
                            }
                        }

                    }

                    ).setNegativeButton(LocalizationManager.getString("dismiss"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }

                    }
                            ).create();

            dialog.show();
        }
    }
}
