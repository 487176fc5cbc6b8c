/*
 * Checks document downloads. A local server answers every path with the same PDF-like bytes and
 * counts requests. Each test starts a download from a list row, a link, a more-tab row or the
 * email helper, then inspects the activity that gets started. setUp starts the server, maps pdf to
 * its MIME type, clears FileProvider's root cache and opens the event, draining the activities
 * that opening started so that started() sees only the ones under test. The request counts show
 * that a document already stored is reused and not fetched again.
 */
package com.meldavo.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.FragmentUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DocumentDownloadProgressFragmentTest {

	/**
	 * The body served for every path; the tests compare each opened file with it byte for byte.
	 */
	private static final byte[] PDF = "%PDF-1.4 sample".getBytes();
	private final AtomicInteger downloads = new AtomicInteger();
	private HttpServer server;
	private String base;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			downloads.incrementAndGet();
			exchange.sendResponseHeaders(200, PDF.length);
			exchange.getResponseBody().write(PDF);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Maps the pdf extension so the MIME lookup yields application/pdf, the type the view
		// intents are checked against.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// FileProvider keeps its roots in a static cache, which would still hold an earlier test's files dir.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// The field is private and static, so setAccessible is needed before get(null) can read
		// it.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		main = AppFixture.openEvent("spring_fair");
		// The loop body is empty because the condition itself takes and discards each queued
		// activity.
		while (shadowOf(main).getNextStartedActivity() != null) { // screens the first open starts
		}
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void setUrl(DatabaseEntityAliases entity, String column, String uuid, String url) {
		ContentValues values = new ContentValues();
		values.put(column, url);
		main.getContentResolver().update(DatabaseUtils.getContentUri(entity), values, EntityColumns.UUID + " = ?", new String[] { uuid });
	}

	/** The next activity started, once the download (if any) has ended. */
	private Intent started() throws InterruptedException {
		Intent intent = null;
		// Idles, polls and sleeps for up to 3000 rounds, about 30 seconds. The started activity
		// only shows up after the background download ends and its result reaches the main thread.
		// Fails if nothing is started.
		for (int i = 0; i < 3000 && intent == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(main).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertNotNull(intent);
		return intent;
	}

	/** The file a FileProvider uri stands for (document_paths.xml maps "events" to files/events/). */
	private byte[] read(Uri uri) throws Exception {
		// Also checks that the uri belongs to the app's document provider authority and is not
		// some other kind of uri.
		assertEquals(DocumentDownloadProgressFragment.FILE_PROVIDER_AUTHORITY, uri.getAuthority());
		// The uri path, such as /events/spring_fair/assets/..., is resolved against the external
		// files dir, following the mapping named in the javadoc.
		return Files.readAllBytes(new File(main.getExternalFilesDir(null), uri.getPath()).toPath());
	}

	@Test
	public void documentsListRowDownloadsIntoEventAssetsOpensAndReusesTheStoredFile() throws Exception {
		setUrl(DatabaseEntityAliases.DOCUMENT, EntityColumns.FILE_FULL_URL, "d-3", base + "/documents/exhibitor_manual.pdf");
		EventsManager.getEventSharedPreferences(main).edit().putBoolean("DOCUMENT_authenticated", true).commit();
		FragmentLauncher.handleMeglink(main, "", "meglink://documents/collection", 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter builds each row on request, so rows outside the visible area are
			// searched too. The click passes a null view together with the found position.
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
			if (title != null && "Exhibitor Manual".contentEquals(title.getText())) {
				list.performItemClick(null, i, 0);
				break;
			}
		}

		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertArrayEquals(PDF, read(view.getData()));
		// The download is stored under the event's assets folder.
		assertTrue(view.getData().getPath().startsWith("/events/spring_fair/assets/"));

		// Opening the same document again must start a viewer without a new request, so downloads
		// stays at 1.
		FragmentUtils.downloadDocument(main, "d-3");
		assertEquals(Intent.ACTION_VIEW, started().getAction());
		assertEquals(1, downloads.get());
	}

	@Test
	public void pdfLinkAndMoreRowOpenAndTheEmailFormSends() throws Exception {
		// A plain http link ending in .pdf is downloaded and then viewed.
		FragmentLauncher.handleMeglink(main, "", base + "/guide.pdf", 0, null);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertArrayEquals(PDF, read(view.getData()));

		setUrl(DatabaseEntityAliases.MORE_TAB, EntityColumns.MORE_TAB.VALUE, "m-2", base + "/programme.pdf");
		FragmentLauncher.handleMeglink(main, "", "meglink://more_tab_items/m-2", 0, null);
		assertEquals(Intent.ACTION_VIEW, started().getAction());

		setUrl(DatabaseEntityAliases.DOCUMENT, EntityColumns.FILE_FULL_URL, "d-2", base + "/documents/fair_guide.pdf");
		FragmentUtils.downloadDocumentAndAttachToEmail(main, "d-2", true);
		Intent send = started();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Fair Guide", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(PDF, read((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
		// One request for each distinct URL: guide, programme and fair guide.
		assertEquals(3, downloads.get());
	}
}
