package com.meldavo;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.service.EventsManagerService;
import com.meldavo.utils.FragmentUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared test fixture: starts the app as the host would and opens events.
 */
public class AppFixture {

	/** First launch through EventsListActivity: app config and bundled events extracted, looper idle. */
	public static EventsListActivity launchApp() {
		EventsManager.getInstance().setCurrentEvent(null);
		EventsListActivity activity = Robolectric.buildActivity(EventsListActivity.class).setup().get();
		runStartedServices();
		return activity;
	}

	/** Runs the EventsManagerService intents started so far and idles until the extraction has ended. */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (EventsManagerService.class.getName().equals(intent.getComponent().getClassName())) {
				final boolean[] ended = new boolean[1];
				BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent i) {
						ended[0] = true;
					}
				};
				IntentFilter filter = new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED");
				filter.addAction("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED");
				filter.addAction("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED");
				RuntimeEnvironment.getApplication().registerReceiver(receiver, filter);
				Robolectric.buildService(EventsManagerService.class, intent).create().startCommand(0, 1);
				for (int i = 0; i < 1000 && !ended[0]; i++) {
					shadowOf(Looper.getMainLooper()).idle();
					try { Thread.sleep(10); } catch (InterruptedException e) { break; }
				}
				RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the app, opens the event through FragmentUtils.launchEvent and creates MainActivity from the started intent. */
	public static MainActivity openEvent(String eventId) {
		EventsListActivity list = launchApp();
		FragmentUtils.launchEvent(EventsManager.getInstance().getEventWithIdentifier(eventId), list, null);
		Intent intent = null;
		for (Intent next; (next = shadowOf(list).getNextStartedActivity()) != null; ) {
			intent = next;
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}
