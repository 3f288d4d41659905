/*
 * Reuses the library, link and idle helpers of AccountActivityTest, so each test builds a fresh
 * on-disk library and links through the same account manager. The usual order is: add books, link,
 * push them to the datastore with syncDataStore, remove the local books, then open the cloud
 * screen and act on its grid. Two tests control when work runs: one holds AsyncTask runnables
 * until the screen is destroyed, the other lets the screen's fragment be collected before the
 * looper runs again.
 */
package com.welvanex.epireader.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.welvanex.epireader.dropbox.AccountActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.lanvotor.android.epireader.EpiReader;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.UID;
import com.welvanex.epireader.R;
import com.welvanex.epireader.libraryService.BookCollectionShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The cloud screen: a library book backed up on linking and listed, a cloud book downloaded into
 * the library, another deleted; a download or a redraw that ends after the screen is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class DbxActivityTest {
	@Test
	public void aLibraryBookIsBackedUpAndListedOnTheCloudScreen() throws Exception {
		library("Alice.epub");
		DbxActivity cloud = start(DbxActivity.class);
		assertEquals(View.VISIBLE, cloud.findViewById(R.id.unlinked_view).getVisibility());
		cloud.findViewById(R.id.btnLink).performClick();
		linkResult(cloud);
		// 70 rounds: 7 s of looper time and 350 ms of real sleep, for the backup to finish and the
		// grid to refresh.
		idle(7000);
		GridView grid = (GridView) cloud.findViewById(R.id.listDbRecords);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Alice", ((DbxSerializableBook) grid.getAdapter().getItem(0)).title);
	}

	@Test
	public void aCloudBookIsDownloadedIntoTheLibraryAndAnotherDeleted() throws Exception {
		BookCollectionShadow library = library("Alice.epub", "Bob.pdf");
		linked();
		// Pushes the library's records while linked, so both books stay listed in the cloud after
		// their removal below.
		library.syncDataStore();
		for (Book book : books(library)) {
			library.removeBook(book, true);
		}
		DbxActivity cloud = start(DbxActivity.class);
		idle(300);
		GridView grid = (GridView) cloud.findViewById(R.id.listDbRecords);
		assertEquals(2, grid.getAdapter().getCount());
		// The grid's order is not fixed, so Alice's index is found first; the other book is at 1 -
		// alice.
		int alice = "Alice".equals(((DbxSerializableBook) grid.getAdapter().getItem(0)).title) ? 0 : 1;

		grid.performItemClick(null, alice, alice);
		clickDialogButton(R.id.btnPositive);
		// A finished download starts the reader, which serves as the completion signal.
		idleUntil(() -> shadowOf(cloud).peekNextStartedActivity() != null);
		// Finds the downloaded book by the SHA-256 uid recorded in its grid item.
		Book downloaded = library.getBookByUid(new UID("SHA-256", ((DbxSerializableBook) grid.getAdapter().getItem(alice)).sha256UID));
		assertNotNull(downloaded);
		Intent reader = shadowOf(cloud).getNextStartedActivity();
		assertEquals(EpiReader.class.getName(), reader.getComponent().getClassName());
		assertEquals("Alice.epub", reader.getData().getLastPathSegment());

		// getView builds a fresh row for the other book; its menu button opens the popup whose
		// first item deletes it.
		grid.getAdapter().getView(1 - alice, null, grid).findViewById(R.id.btnMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Alice", ((DbxSerializableBook) grid.getAdapter().getItem(0)).title);
	}

	@Test
	public void aDownloadThatEndsAfterTheScreenIsLeftOpensNoReader() throws Exception {
		BookCollectionShadow library = library("Alice.epub");
		linked();
		library.syncDataStore();
		library.removeBook(books(library).get(0), true);
		ActivityController<DbxActivity> controller = Robolectric.buildActivity(DbxActivity.class).setup();
		idle(300);
		GridView grid = (GridView) controller.get().findViewById(R.id.listDbRecords);
		grid.performItemClick(null, 0, 0);
		// the download starts only once the screen is gone
		List<Runnable> held = new ArrayList<Runnable>();
		// Runnables are collected instead of run, so the download started by the positive button
		// waits until the screen has been destroyed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		clickDialogButton(R.id.btnPositive);
		controller.pause().stop().destroy();
		// Runs the held work on the test thread after destroy.
		held.forEach(Runnable::run);
		idleUntil(() -> !books(library).isEmpty());
		// Three more seconds, so a reader start would already have been recorded if one came.
		idle(3000);
		assertEquals(1, books(library).size());
		assertNull(shadowOf(controller.get()).peekNextStartedActivity());
	}

	@Test
	public void aRedrawDueAfterTheScreenIsGoneIsDropped() throws Exception {
		ActivityController<DbxActivity> controller = Robolectric.buildActivity(DbxActivity.class).setup();
		// Only a weak reference, so the fragment can be collected once the activity is destroyed
		// and the controller is dropped.
		WeakReference<Fragment> books = new WeakReference<Fragment>(
				controller.get().getSupportFragmentManager().getFragments().get(0));
		controller.pause().stop().destroy();
		controller = null;
		// Up to 50 collections with short pauses, stopping once the fragment is gone.
		for (int i = 0; i < 50 && books.get() != null; ++i) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(books.get());
		// Runs any redraw still queued for the collected fragment; the test passes if nothing
		// throws.
		idle(300);
	}
}
