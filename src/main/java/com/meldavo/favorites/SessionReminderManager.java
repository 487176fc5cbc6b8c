package com.meldavo.favorites;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.receiver.BeaconsNotificationReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Reminds of favourited sessions: an alarm shortly before the session starts makes
 * {@link ReminderReceiver} send "sessionReminderMessageReceived", which EventsListActivity shows, or post a notification.
 * The uuids with a pending reminder are kept in the event preferences.
 */
public class SessionReminderManager {

	/**
	 * 15 minutes, so a session starting at 10:00 gets its alarm at 9:45.
	 */
	public static final long REMINDER_TIME_BEFORE_SESSION = 15 * DateUtils.MINUTE_IN_MILLIS;
	private static final String SESSION_REMINDERS = "SESSION_REMINDERS";
	/**
	 * Created lazily by getInstance without synchronisation, so the first call fixes the context
	 * for the process.
	 */
	private static SessionReminderManager instance;
	private final Context context;

	private SessionReminderManager(Context context) {
		// Holding the application context rather than an activity keeps the singleton from pinning
		// an activity.
		this.context = context.getApplicationContext();
	}

	public static SessionReminderManager getInstance(Context context) {
		if (instance == null) {
			instance = new SessionReminderManager(context);
		}
		return instance;
	}

	/** Schedules the reminder of a session of the current event that has not started yet. */
	public void addSessionReminder(String sessionUuid) {
		// The cursor columns are read by index below: 0 id, 1 title, 2 start time in epoch
		// milliseconds.
		Cursor c = context.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.SESSION),
				new String[] { EntityColumns._ID, EntityColumns.TITLE, EntityColumns.SESSION.START_TIME_EPOCH }, EntityColumns.UUID + "=?",
				new String[] { sessionUuid }, null);
		if (c == null) {
			return;
		}
		// The reminder is skipped when the uuid is unknown, the start time is null, or the session
		// has already started. A session starting within the next 15 minutes still qualifies, and
		// its alarm time lies in the past, which AlarmManager fires at once.
		if (c.moveToFirst() && !c.isNull(2) && c.getLong(2) > System.currentTimeMillis()) {
			long start = c.getLong(2);
			Event event = EventsManager.getInstance().getCurrentEvent();
			Intent intent = getReminderIntent(sessionUuid)
					.putExtra(Intent.EXTRA_TEXT, c.getString(1) + ", " + DateFormat.getTimeFormat(context).format(new Date(start)))
					.putExtra("NOTIFICATION_SESSION_UUID", sessionUuid)
					.putExtra("NOTIFICATION_SESSION_EVENT_NAME", CurrentEventConfigurationProvider.getEventDisplayName())
					.putExtra("NOTIFICATION_SESSION_EVENT_ICON", getEventIconFile(event).getAbsolutePath())
					.putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER", event.getIdentifier());
			// FLAG_UPDATE_CURRENT in getPendingIntent means adding the same session again replaces
			// the earlier alarm and its extras rather than adding a second one.
			getAlarmManager().set(AlarmManager.RTC_WAKEUP, start - REMINDER_TIME_BEFORE_SESSION, getPendingIntent(intent));
			// The uuid is recorded only when an alarm was actually set, so the stored set matches
			// the scheduled alarms.
			Set<String> uuids = getReminderUuids();
			uuids.add(sessionUuid);
			storeReminderUuids(uuids);
		}
		c.close();
	}

	/** The event's icon as a file, for the reminder dialog. */
	private File getEventIconFile(Event event) {
		// The icon is rewritten to the cache on every reminder, so the path passed in the extras
		// always points at a current PNG.
		File iconFile = new File(context.getCacheDir(), event.getIdentifier() + "_icon.png");
		try (FileOutputStream out = new FileOutputStream(iconFile)) {
			event.getIcon().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iconFile;
	}

	public void removeSessionReminder(String sessionUuid) {
		// The intent is rebuilt from the uuid alone; extras play no part in PendingIntent
		// matching, so the data URI is enough to find and cancel the alarm.
		getAlarmManager().cancel(getPendingIntent(getReminderIntent(sessionUuid)));
		Set<String> uuids = getReminderUuids();
		uuids.remove(sessionUuid);
		storeReminderUuids(uuids);
	}

	/** Cancels every reminder of the current event. */
	public void deleteSessionReminders() {
		// The URI is built with the event that is current now, so only alarms set for that event
		// are matched.
		for (String uuid : getReminderUuids()) {
			getAlarmManager().cancel(getPendingIntent(getReminderIntent(uuid)));
		}
		// An empty set is stored after the loop, because the loop iterates over a copy of the
		// stored uuids.
		storeReminderUuids(new HashSet<String>());
	}

	private Intent getReminderIntent(String sessionUuid) {
		String eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
		// The data URI makes each event and session pair a distinct PendingIntent, even though all
		// of them share request code 0.
		return new Intent(context, ReminderReceiver.class).setData(Uri.parse("reminder://" + eventIdentifier + "/" + sessionUuid));
	}

	private PendingIntent getPendingIntent(Intent intent) {
		// FLAG_IMMUTABLE stops receivers of the PendingIntent from changing its contents.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private Set<String> getReminderUuids() {
		// The stored set is copied, because SharedPreferences forbids modifying the set returned
		// by getStringSet.
		return new HashSet<String>(EventsManager.getEventSharedPreferences(context).getStringSet(SESSION_REMINDERS, new HashSet<String>()));
	}

	private void storeReminderUuids(Set<String> uuids) {
		// commit writes the set synchronously, so it is on disk before the caller continues.
		EventsManager.getEventSharedPreferences(context).edit().putStringSet(SESSION_REMINDERS, uuids).commit();
	}

	/**
	 * Receives a due reminder alarm: hands its message to the visible events list as "sessionReminderMessageReceived",
	 * otherwise posts it as a notification that opens the session through EventsListActivity.
	 */
	public static class ReminderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a visible events list the reminder becomes a notification, and a tap on it
			// opens EventsListActivity with a meglink URI for the session.
			if (!MultiEventsApplication.getInstance().isEventsListActivityVisible()) {
				Uri session = Uri.parse("meglink://events/" + intent.getStringExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER") + "/SESSION/"
						+ intent.getStringExtra("NOTIFICATION_SESSION_UUID"));
				// The notification id is the hash of the reminder URI, so a repeated reminder for
				// the same session replaces its notification instead of stacking a second one.
				BeaconsNotificationReceiver.postNotification(context, "Reminders", intent.getDataString().hashCode(),
						intent.getStringExtra("NOTIFICATION_SESSION_EVENT_NAME"), intent.getStringExtra(Intent.EXTRA_TEXT),
						new Intent(Intent.ACTION_VIEW, session, context, EventsListActivity.class));
				return;
			}
			// setPackage keeps the broadcast inside this app. Every extra of the alarm intent is
			// copied so the activity gets the text, event name, icon path and identifiers.
			Intent message = new Intent("sessionReminderMessageReceived").setPackage(context.getPackageName());
			message.putExtras(intent);
			context.sendBroadcast(message);
		}
	}
}
