/*
 * Robolectric tests of the font download screen, a pager whose list fragments read fonts.json in
 * the background: page 0 lists free fonts, page 1 premium ones. list() finds a page's fragment by
 * the tag a FragmentPagerAdapter gives it and polls until its adapter differs from the one passed
 * in, so a test passes the previous adapter to wait for a reload. Robolectric's DownloadManager
 * records requests but fetches nothing, so one test does the fetch and the completion broadcast
 * itself, with files served from a temporary folder.
 */
package com.lanvotor.android.epireader.fontDownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotor.epilibrary.ui.android.view.AndroidFontUtil;
import com.welvanex.epireader.R;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class EpiDownloadFontActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The list of the page once the fragment has (re)read fonts.json in the background. */
	private static ListView list(EpiDownloadFontActivity activity, int page, ListAdapter old) throws InterruptedException {
		ListFragment frag = (ListFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.font_pager + ":" + page);
		// Up to 500 rounds of 10 ms; with old null it waits for the first adapter, and on timeout
		// it returns the list as it is.
		for (int i = 0; i < 500 && frag.getListView().getAdapter() == old; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return frag.getListView();
	}

	private static TextView row(ListView list, int position, int id) {
		// A fresh row from getView with no view to recycle, so it shows the adapter's current
		// data.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void aFreeFontDownloadedLandsInTheFontList() throws Exception {
		// The font file served for the download sits under fonts/ in the served folder.
		Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").toPath(),
				new File(folder.newFolder("fonts"), "DejaVuSerif.ttf").toPath());
		LocalFileServer server = new LocalFileServer(folder.getRoot());
		server.proxyHttp();
		try {
			EpiDownloadFontActivity activity = Robolectric.buildActivity(EpiDownloadFontActivity.class).setup().get();
			ListView list = list(activity, 0, null);
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("DejaVu Serif", row(list, 0, R.id.tvName).getText().toString());
			assertEquals("DejaVu Sans Mono", row(list, 1, R.id.tvName).getText().toString());
			row(list, 0, R.id.btnDownload).performClick();

			// the download manager's part, which Robolectric leaves out: fetch the request into its
			// destination, take it off the running downloads and announce it
			DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor running = dm.query(new DownloadManager.Query());
			// The click must have queued a request; its id identifies it for the steps below.
			assertTrue(running.moveToFirst());
			long id = running.getLong(running.getColumnIndex(DownloadManager.COLUMN_ID));
			ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(id));
			File font = new File(request.getDestination().getPath());
			// Fetches the request's URI from the local server into the destination the app asked
			// for.
			Files.copy(new URL(request.getUri().toString()).openStream(), font.toPath());
			// Removed before the completion broadcast, so the download no longer counts as running
			// when the activity handles it.
			dm.remove(id);
			activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

			// Passing the current adapter waits for the list the completion makes the fragment
			// reload.
			list = list(activity, 0, list.getAdapter());
			assertEquals(activity.getString(R.string.delete), row(list, 0, R.id.btnDownload).getText().toString());
			// The exact byte count shows the whole file arrived.
			assertEquals(380660, font.length());
			ArrayList<String> families = new ArrayList<String>();
			AndroidFontUtil.fillFamiliesList(families, true);
			assertTrue(families.contains("DejaVuSerif"));
		} finally {
			// Stopped even when an assertion fails, so the server does not outlive the test.
			server.stop();
		}
	}

	@Test
	public void aFontStillDownloadingAfterAnotherIsNotFetchedTwice() throws Exception {
		EpiDownloadFontActivity activity = Robolectric.buildActivity(EpiDownloadFontActivity.class).setup().get();
		ListView list = list(activity, 0, null);
		row(list, 0, R.id.btnDownload).performClick();
		row(list, 1, R.id.btnDownload).performClick();
		// the second row, drawn again while both fonts download, is tapped once more
		row(list, 1, R.id.btnDownload).performClick();
		// Two requests, not three: the repeated tap only shows the downloading toast instead of
		// fetching the same font again.
		assertEquals(activity.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(2, dm.query(new DownloadManager.Query()).getCount());
	}

	@Test
	public void theFontListTurnedWhileItLoadsIsListedAgain() throws Exception {
		ActivityController<EpiDownloadFontActivity> controller = Robolectric.buildActivity(EpiDownloadFontActivity.class);
		// the catalog is still being read (its asset kept busy) when the screen turns
		synchronized (controller.get().getAssets()) {
			// Both the first setup and the recreation happen inside the lock, so the catalog read
			// started for the first instance can only go on after the activity was recreated.
			controller.setup().recreate();
		}
		ListView list = list(controller.get(), 0, null);
		// list() returns once any adapter is set, which may still be empty, so this waits for both
		// rows.
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); ++i) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void thePremiumListRefusesAnUnpaidUser() throws Exception {
		EpiDownloadFontActivity activity = Robolectric.buildActivity(EpiDownloadFontActivity.class).setup().get();
		ListView list = list(activity, 1, null);
		assertEquals("DejaVu Sans", row(list, 0, R.id.tvName).getText().toString());
		row(list, 0, R.id.btnDownload).performClick();
		// Without a purchase the tap shows the purchase message and queues no download.
		assertEquals(activity.getString(R.string.purchase_premium_msg), ShadowToast.getTextOfLatestToast());
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertFalse(dm.query(new DownloadManager.Query()).moveToFirst());
	}
}
