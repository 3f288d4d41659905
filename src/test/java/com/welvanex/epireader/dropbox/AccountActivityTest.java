/*
 * Drives the account screen while both the main looper's clock and real threads move on, so that
 * background tasks the screen starts can finish. The static helpers build a book library on disk,
 * start screens, link the account, answer its link request and press dialog buttons. library must
 * run before books are read, because it writes the files and waits for the collection's scan. The
 * tests observe their results through the collection's cloud book list, the screen's views and the
 * account manager's linked state.
 */
package com.welvanex.epireader.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccountManager;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epireader.Paths;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.BookQuery;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.book.BookmarkQuery;
import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.libraryService.BookCollectionShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The account screen: linking the cloud account, unlinking it, the sync on linking, and the DRM
 * activation that the licence stand-in refuses. The helpers serve DbxActivityTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Obtained the same way the helpers and screens obtain it, so hasLinkedAccount shows the link
	 * state they leave behind.
	 */
	private final DbxAccountManager manager = EpiUtil.getAccountManager(app);

	/** Lets background tasks run while the main looper's clock moves on. */
	static void idle(long millis) throws InterruptedException {
		// Runs ceil(millis / 100) rounds of 100 ms; for example idle(200) is 2 rounds, 200 ms of
		// looper time and 10 ms of real sleep.
		for (long t = 0; t < millis; t += 100) {
			// Sleeping first gives background threads time to post their results before the looper
			// runs them.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** As idle, until done (at most 10 s of background work). */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of idle(1000), each 10 looper seconds and 50 ms of real time; it
		// stops as soon as done is true and never fails on its own, so callers assert afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); ++i) {
			idle(1000);
		}
	}

	/**
	 * Each named file holds the bytes of its own name, so different names give different contents,
	 * for example 10 bytes for "Alice.epub".
	 */
	static BookCollectionShadow library(String ... names) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The instance is made only for its construction; no reference to it is kept.
		new ZLibrary(app) {
			public boolean supportsAllOrientations() { return true; }
			public int getScreenBrightness() { return 0; }
			public void setScreenBrightness(int percent) {}
		};
		for (String name : names) {
			FileOutputStream out = new FileOutputStream(new File(Paths.mainBookDirectory(), name));
			out.write(name.getBytes());
			out.close();
		}
		BookCollectionShadow collection = new BookCollectionShadow();
		collection.bindToService(app, null);
		// reset(false) starts a scan of the book folder; the loop below has no time limit and
		// waits for Succeeded.
		collection.reset(false);
		while (collection.status() != BookCollectionShadow.Status.Succeeded) {
			idle(100);
		}
		return collection;
	}

	/**
	 * setup takes the activity through create, start and resume before 200 ms of idling.
	 */
	static <T extends Activity> T start(Class<T> activityClass) throws InterruptedException {
		T activity = Robolectric.buildActivity(activityClass).setup().get();
		idle(200);
		return activity;
	}

	/** Links the cloud account from another screen. */
	static void linked() {
		// A plain Activity hosts the call, so no screen under test takes part; startLink alone
		// leaves the account linked.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		EpiUtil.getAccountManager(screen).startLink(screen, 0);
		// Drains the link intent so it is not taken as a later started activity.
		shadowOf(screen).getNextStartedActivity();
	}

	/** The stand-in's link screen answers at once. */
	static void linkResult(Activity activity) throws InterruptedException {
		// Answers the pending link intent with RESULT_OK and no data, which reaches the screen's
		// onActivityResult.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		idle(200);
	}

	static void clickDialogButton(int id) {
		// Throws a NullPointerException if the latest dialog has no view with this id.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	static List<Book> books(BookCollectionShadow collection) {
		return collection.books(new BookQuery(null, 20));
	}

	@Test
	public void linkingShowsTheAccountClearDataEmptiesTheCloudUnlinkingClearsIt() throws Exception {
		BookCollectionShadow library = library("Alice.epub");
		AccountActivity account = start(AccountActivity.class);
		TextView name = (TextView) account.findViewById(R.id.tvDropboxAccount);
		Button link = (Button) account.findViewById(R.id.btnLinkToDropBox);
		assertEquals(account.getString(R.string.link_to_dropbox_msg), name.getText().toString());
		link.performClick();
		linkResult(account);
		assertEquals("Local user", name.getText().toString());
		assertEquals(account.getString(R.string.unlink_dropbox), link.getText().toString());
		assertEquals(View.VISIBLE, account.findViewById(R.id.btnClearData).getVisibility());
		// Linking starts the backup service, which puts the one library book into the cloud list
		// waited for next.
		assertEquals(DropboxServiceBackup.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		idleUntil(() -> library.getDbxBooks().size() == 1);
		assertEquals(1, library.getDbxBooks().size());
		account.findViewById(R.id.btnClearData).performClick();
		clickDialogButton(R.id.btnPositive);
		assertEquals(0, library.getDbxBooks().size());

		// The same button now reads unlink and asks for confirmation before unlinking.
		link.performClick();
		clickDialogButton(R.id.btnPositive);
		// Unlinking ends in the background, and the account text changing back marks its end.
		idleUntil(() -> name.getText().toString().equals(account.getString(R.string.link_to_dropbox_msg)));
		assertFalse(manager.hasLinkedAccount());
		assertEquals(account.getString(R.string.link_to_dropbox_msg), name.getText().toString());
		assertEquals(View.GONE, account.findViewById(R.id.btnClearData).getVisibility());
	}

	@Test
	public void activationIsRefusedWithItsMessage() throws Exception {
		AccountActivity account = start(AccountActivity.class);
		((EditText) account.findViewById(R.id.etUserName)).setText("reader@example.org");
		((EditText) account.findViewById(R.id.etPassword)).setText("secret");
		account.findViewById(R.id.btnActivate).performClick();
		// The activate button is disabled while the request runs, so its being enabled again marks
		// the end.
		idleUntil(() -> account.findViewById(R.id.btnActivate).isEnabled());
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertEquals(account.getString(R.string.ACTIVATION_REFUSED), message.getText().toString());
		assertEquals(account.getString(R.string.activate), ((Button) account.findViewById(R.id.btnActivate)).getText().toString());
	}

	@Test
	public void aBookmarkAndAPositionReachAnotherCollectionThroughTheDatastore() throws Exception {
		BookCollectionShadow first = library("Book.epub");
		linked();
		Book book = books(first).get(0);
		// A position with -1 for each number and only the "loc#7" location string.
		ZLTextFixedPosition page = new ZLTextFixedPosition(-1, -1, -1, "loc#7");
		first.saveBookmark(new Bookmark(book, "rmsdkbook", page, page, "Page 7", true, "bookmark", 7, book.getSHA256UID()));
		first.storePosition(book.getId(), page, book.getSHA256UID());
		first.unbind(app);

		// another device with the same book: its own collection, not linked yet
		app.deleteDatabase("books.db");
		// Unlinked, so that linking through the screen below triggers the sync.
		manager.unlink();
		// With no names the scan finds the existing file again, so its position and bookmark can
		// only come from the datastore.
		BookCollectionShadow second = library();
		AccountActivity account = start(AccountActivity.class);
		account.findViewById(R.id.btnLinkToDropBox).performClick();
		linkResult(account);
		book = books(second).get(0);
		assertEquals("loc#7", second.getStoredPosition(book.getId(), book.getSHA256UID()).getRMSDKPosition());
		assertEquals("Page 7", second.bookmarks(new BookmarkQuery(book, 20, null)).get(0).getText());
	}
}
