/*
 * Checks that the news download task stores an RSS feed into the event's news table, keeps
 * existing read marks and refreshes the menu badge only when new items arrive. The test serves the
 * feed from a local HTTP server and points the event's news_feed setting at it. It runs the task
 * with run(), then checks rows with column() and the badge with unreadBadge(). A second run over
 * the same feed must send no further menu update.
 */
package com.meldavo.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.configurations.MenuConfiguration;
import com.meldavo.main.MainActivity;
import com.meldavo.menu.MenuAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NewsRSSDownloadManagerTaskTest {

	/**
	 * The asserts expect n-1 to keep a read mark of 1 and n-4 to arrive unread.
	 */
	private static final String FEED = "<rss version=\"2.0\"><channel><item><title>Late opening</title><guid>n-4</guid></item>"
			+ "<item><title>Doors open at 9</title><guid>n-1</guid></item></channel></rss>";
	private HttpServer server;

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Reads one column of the news row whose UUID equals the given guid, returning null when no
	 * row matches.
	 */
	private static String column(Context context, String uuid, String column) {
		Cursor c = context.getContentResolver().query(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS),
				new String[] { column }, EntityColumns.UUID + " = ?", new String[] { uuid }, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * Inflates the view of the first menu child whose location contains "news" and returns its
	 * badge text, or null when no child matches.
	 */
	private static String unreadBadge(MainActivity main) {
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.menuList);
		MenuAdapter adapter = (MenuAdapter) menu.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int i = 0; i < adapter.getChildrenCount(g); i++) {
				if (((MenuConfiguration.MenuItem) adapter.getChild(g, i)).getLocation().contains("news")) {
					return ((TextView) adapter.getChildView(g, i, false, null, menu).findViewById(R.id.menu_child_badge)).getText().toString();
				}
			}
		}
		return null;
	}

	/**
	 * The main looper is idled by hand every 10 ms so the task's main-thread steps run, until it
	 * reports FINISHED or 3000 rounds (about 30 s) pass.
	 */
	private static void run(NewsRSSDownloadManagerTask task) throws InterruptedException {
		task.execute();
		for (int i = 0; i < 3000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle runs whatever was posted as the task finished, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void feedIsStoredKeepingReadMarksAndOnlyNewItemsUpdateTheMenu() throws Exception {
		MainActivity main = AppFixture.openEvent("spring_fair");
		final byte[] feed = FEED.getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/news.rss", exchange -> {
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.start();
		final AtomicInteger updates = new AtomicInteger();
		main.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates.incrementAndGet();
			}
		}, new IntentFilter("BROADCAST_UPDATE_MENU_ADAPTER"));
		// The badge shows 2 before the download, and the one new unread item should raise it to 3.
		assertEquals("2", unreadBadge(main));

		ContentValues values = new ContentValues();
		values.put(EntityColumns.VALUE, "http://127.0.0.1:" + server.getAddress().getPort() + "/news.rss");
		main.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.MORE_TAB), values,
				EntityColumns.TITLE + " = ?", new String[] { "news_feed" });
		run(new NewsRSSDownloadManagerTask(main));

		assertEquals("Late opening", column(main, "n-4", EntityColumns.EVENT_NEWS.TITLE));
		assertEquals("0", column(main, "n-4", EntityColumns.EVENT_NEWS.READ));
		assertEquals("1", column(main, "n-1", EntityColumns.EVENT_NEWS.READ));
		assertEquals(1, updates.get());
		// The badge follows the broadcast asynchronously, so this polls it until it reads 3.
		for (int i = 0; i < 3000 && !"3".equals(unreadBadge(main)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("3", unreadBadge(main));

		// The same feed brings nothing new, so the count must stay at 1.
		run(new NewsRSSDownloadManagerTask(main));
		assertEquals(1, updates.get());
	}
}
