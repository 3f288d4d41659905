/*
 * Follows a book from the web store into the library. A local server serves a store page linking
 * to Zeta.epub, and the library's store menu item opens the store screen, whose WebView loads the
 * configured store link. The test fetches that page to read the link. A first attempt is held back
 * and the store screen is cycled through stop and restart, leaving no dialog showing. A second
 * attempt runs inline until the store finishes with RESULT_OK and the saved file's path. The
 * restarted library must then list Zeta.
 */
package com.welvanex.epireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lanvotor.android.epireader.network.NetworkLibraryPrimaryActivity;
import com.lanvotor.epireader.Paths;
import com.welvanex.epireader.Util.SessionStore;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class EpiDownloadActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theStoreDownloadsALinkedEpubIntoTheLibrary() throws Exception {
		File store = folder.newFolder("store");
		FileOutputStream out = new FileOutputStream(new File(store, "index.html"));
		out.write("<html><body><a href=\"http://updates.example/store/Zeta.epub\">Zeta</a></body></html>".getBytes("UTF-8"));
		out.close();
		// The linked book holds just the text "book", so the final Scanner check shows that the
		// saved file is the served one.
		EpiImportActivityTest.book(store, "Zeta.epub");
		LocalFileServer server = new LocalFileServer(folder.getRoot());
		server.proxyHttp();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			// A recorded last version of 1 makes the library start as after its first run, without
			// the tutorial.
			SessionStore.saveLastVersion(1, RuntimeEnvironment.getApplication());
			ActivityController<EpiLibrary> library = Robolectric.buildActivity(EpiLibrary.class).setup();
			LibraryTest.settle();
			// the library's store item starts the store without a URL
			assertTrue(shadowOf(library.get()).clickMenuItem(R.id.book_store));
			ActivityController<NetworkLibraryPrimaryActivity> shopScreen = Robolectric.buildActivity(NetworkLibraryPrimaryActivity.class,
					shadowOf(library.get()).getNextStartedActivity()).setup();
			NetworkLibraryPrimaryActivity shop = shopScreen.get();
			WebView page = (WebView) ((LinearLayout) shop.findViewById(R.id.container)).getChildAt(0);
			assertEquals(shop.getString(R.string.webstore_link), shadowOf(page).getLastLoadedUrl());

			// the user follows the page's book link
			Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new Scanner(new URL(page.getUrl()).openStream(), "UTF-8").useDelimiter("\\A").next());
			assertTrue(link.find());
			library.pause().stop();
			// the screen turns off before the download runs, which cancels it and its dialog
			List<Runnable> held = new ArrayList<Runnable>();
			// From here, started tasks are collected in held instead of running, so the test
			// decides when the download task runs.
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			page.loadUrl(link.group(1));
			shadowOf(page).getWebViewClient().onPageFinished(page, link.group(1));
			// remove(0) takes the first task queued by following the link; if no task was queued,
			// the call throws.
			held.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
			shopScreen.pause().stop().restart().start().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// the user follows the link again
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			shadowOf(page).getWebViewClient().onPageFinished(page, link.group(1));
			// idleUntil returns quietly after its last round, so a download that never finishes
			// shows up as a failure in the result checks below.
			EpiImportActivityTest.idleUntil(() -> shop.isFinishing());

			File book = new File(shadowOf(shop).getResultIntent().getStringExtra("result_book"));
			assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
			assertEquals("book", new Scanner(book, "UTF-8").next());
			assertTrue(book.getPath().startsWith(Paths.mainBookDirectory()));
			// back in the library, the book is listed without a pull
			library.restart().start().resume();
			// The active fragment is read after resume, so it is the page shown on return.
			EpiLibraryFragment shown = (EpiLibraryFragment) library.get().mEpiLibraryPagerAdapter.getActiveFragment();
			EpiImportActivityTest.idleUntil(() -> LibraryTest.titles(shown).contains("Zeta"));
			assertEquals("[Zeta]", LibraryTest.titles(shown));
		} finally {
			server.stop();
		}
	}
}
