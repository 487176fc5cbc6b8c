/*
 * Checks that the hall-plan detail image and a booth row's image in the companies list are fetched
 * over HTTP once, then come from a cache. A local HTTP server answers with the PNG bytes read from
 * the first location row and counts its requests. The test points more-tab row "m-4" and booth
 * "b-1" at that server, then opens the detail screen and the list twice. On the second pass the
 * detail bitmap must be present before any waiting, and the server must have seen two downloads in
 * total.
 */
package com.meldavo.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.AppFixture;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class DetailImageViewFragmentTest {

	/**
	 * Created in the test method and stopped in tearDown, so tearDown relies on the test having
	 * assigned it.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * True only for a non-null view whose drawable is a BitmapDrawable with a bitmap set; a
	 * placeholder of any other drawable type counts as not loaded.
	 */
	private static boolean hasBitmap(ImageView image) {
		return image != null && image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
	}

	/**
	 * Polls up to 3000 rounds of about 10 ms, idling the main looper each round so results posted
	 * by background loads are delivered. The supplier is called again every round because the view
	 * can be replaced or can appear later. Fails if no bitmap has arrived by then.
	 */
	private static void waitForImage(Supplier<ImageView> image) throws InterruptedException {
		for (int i = 0; i < 3000 && !hasBitmap(image.get()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(hasBitmap(image.get()));
	}

	/** The image of Acme's row as the list shows it. */
	private static ImageView acmeRowImage(MainActivity main) {
		// Only rows laid out as children are searched, so this returns null while the row is off
		// screen or not yet bound; waitForImage treats that as not loaded.
		ListView list = (ListView) main.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
			if (title != null && "Acme Robotics".contentEquals(title.getText())) {
				return (ImageView) list.getChildAt(i).findViewById(R.id.image);
			}
		}
		return null;
	}

	@Test
	public void detailAndRowImagesLoadThroughLoadImageManagerAndComeFromItsCacheAfterwards() throws Exception {
		MainActivity main = AppFixture.openEvent("spring_fair");
		// A real PNG: the sample's hall map binary.
		final byte[] png = DatabaseUtils.getFirstRowValues(main, DatabaseEntityAliases.LOCATION, null, null, null)
				.getAsByteArray(EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY);
		final AtomicInteger downloads = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back below to build the URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			downloads.incrementAndGet();
			// Every path gets the same bytes, so the request count is the only way to tell a fresh
			// download from a cache hit.
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ContentValues values = new ContentValues();
		values.put(EntityColumns.MORE_TAB.VALUE, base + "/images/hall_plan.png");
		main.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.MORE_TAB), values, EntityColumns.UUID + " = ?", new String[] { "m-4" });
		values = new ContentValues();
		values.put(EntityColumns.IMAGE_FULL_URL, base + "/images/acme.png");
		main.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.BOOTH), values, EntityColumns.UUID + " = ?", new String[] { "b-1" });

		// Pass 1 downloads both images, which is two requests; pass 2 must take both from the
		// cache, so the total stays at 2.
		for (int pass = 1; pass <= 2; pass++) {
			FragmentLauncher.handleMeglink(main, "Hall Plan", "meglink://more_tab_items/m-4", 0, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DetailImageViewFragment);
			if (pass == 2) {
				// straight from the cache, without waiting
				assertTrue(hasBitmap((ImageView) main.findViewById(R.id.detailImage)));
			}
			waitForImage(() -> (ImageView) main.findViewById(R.id.detailImage));

			// Opening the list replaces the detail screen, so the next pass has to build the
			// detail screen again.
			FragmentLauncher.handleMeglink(main, "", "meglink://companies/collection", 0, null);
			shadowOf(Looper.getMainLooper()).idle();
			waitForImage(() -> acmeRowImage(main));
		}
		assertEquals(2, downloads.get());
	}
}
