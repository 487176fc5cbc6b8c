/*
 * Downloads the news RSS feed in the background and merges its items into EVENT_NEWS through the
 * content resolver. doInBackground takes the feed URL from the MORE_TAB row titled "news_feed" and
 * copies the feed into a cache file. parseItems turns each <item> into ContentValues keyed by
 * EVENT_NEWS columns, and each item is then updated by uuid or inserted. The result is true only
 * if at least one row was inserted, and onPostExecute then broadcasts
 * BROADCAST_UPDATE_MENU_ADAPTER on the main thread. The cache file is deleted whether the run
 * succeeds or fails.
 */
package com.meldavo.news;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.service.HttpsNetworkManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the RSS 2.0 feed of the "news_feed" MORE_TAB row into EVENT_NEWS. Items are matched by
 * uuid (guid, else link, else title), so a known item keeps its READ mark. The menu is asked to
 * update only when a new item arrived.
 */
public class NewsRSSDownloadManagerTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Maps RSS element names to EVENT_NEWS columns; any other element inside an item is skipped.
	 */
	private static final Map<String, String> ITEM_TAGS = new HashMap<String, String>();
	static {
		ITEM_TAGS.put("title", EntityColumns.EVENT_NEWS.TITLE);
		ITEM_TAGS.put("link", EntityColumns.EVENT_NEWS.LINK);
		ITEM_TAGS.put("description", EntityColumns.EVENT_NEWS.DESCRIPTION);
		ITEM_TAGS.put("guid", EntityColumns.EVENT_NEWS.UUID);
		ITEM_TAGS.put("pubDate", EntityColumns.EVENT_NEWS.PUB_DATE);
	}

	private final Context context;

	public NewsRSSDownloadManagerTask(Context context) {
		// Keeps the application context, so the task holds no reference to a caller activity while
		// it runs.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		ContentResolver resolver = context.getContentResolver();
		File feedFile = new File(context.getCacheDir(), "news_feed.xml");
		try {
			String url = null;
			Cursor cursor = resolver.query(DatabaseUtils.getContentUri(DatabaseEntityAliases.MORE_TAB),
					new String[] { EntityColumns.VALUE }, EntityColumns.TITLE + " = ?", new String[] { "news_feed" }, null);
			if (cursor != null) {
				// Only the first matching row's VALUE is used.
				if (cursor.moveToFirst()) {
					url = cursor.getString(0);
				}
				cursor.close();
			}
			// With no configured feed there is nothing to fetch, so the task returns false without
			// touching the network.
			if (TextUtils.isEmpty(url)) {
				return false;
			}
			HttpsNetworkManager.copyUrlToFile(url, feedFile);
			List<ContentValues> items = parseItems(feedFile);

			boolean newItems = false;
			Uri newsUri = DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS);
			// News are listed by _id descending and a feed lists the newest first, so the oldest is
			// inserted first.
			for (int i = items.size() - 1; i >= 0; i--) {
				ContentValues item = items.get(i);
				// The uuid is always set by parseItems, from guid, else link, else title.
				String[] uuid = { item.getAsString(EntityColumns.EVENT_NEWS.UUID) };
				// An update rewrites title, link, description and date but carries no READ, so a
				// known item keeps its read mark; only when no row matched is the item inserted as
				// unread. Example: a three-item feed whose middle item is already stored gives two
				// inserts and returns true.
				if (resolver.update(newsUri, item, EntityColumns.EVENT_NEWS.UUID + " = ?", uuid) == 0) {
					item.put(EntityColumns.EVENT_NEWS.READ, 0);
					resolver.insert(newsUri, item);
					newItems = true;
				}
			}
			return newItems;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			feedFile.delete();
		}
	}

	@Override
	protected void onPostExecute(Boolean newItems) {
		if (newItems) {
			context.sendBroadcast(new Intent("BROADCAST_UPDATE_MENU_ADAPTER"));
		}
	}

	private static List<ContentValues> parseItems(File feedFile) throws Exception {
		List<ContentValues> items = new ArrayList<ContentValues>();
		InputStream in = new FileInputStream(feedFile);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			ContentValues item = null;
			// item is non-null only between <item> and </item>, so channel-level <title> or <link>
			// elements are ignored.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG && "item".equals(name)) {
					item = new ContentValues();
				} else if (event == XmlPullParser.START_TAG && item != null && ITEM_TAGS.containsKey(name)) {
					// nextText reads the element's text and leaves the parser on its end tag; the
					// loop's next() then continues after it.
					item.put(ITEM_TAGS.get(name), parser.nextText().trim());
				} else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
					// Fallback uuid: an item without a guid uses its link, and one without a link
					// uses its title; if the title is also missing, the uuid stays null.
					if (TextUtils.isEmpty(item.getAsString(EntityColumns.EVENT_NEWS.UUID))) {
						String link = item.getAsString(EntityColumns.EVENT_NEWS.LINK);
						item.put(EntityColumns.EVENT_NEWS.UUID, TextUtils.isEmpty(link)
								? item.getAsString(EntityColumns.EVENT_NEWS.TITLE) : link);
					}
					items.add(item);
					item = null;
				}
			}
		} finally {
			in.close();
		}
		return items;
	}
}
