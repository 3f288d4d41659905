/*
 * Exercises the import screen over files written to Robolectric's external storage directory. Two
 * picked files from a folder are imported onto a shelf given in the intent. A scan finds a nested
 * book and hides the up button until manual browsing. A view intent for an .epub offers to read
 * it, even across a stop and restart. A view intent for an .acsm file sends the user to the
 * account screen and reports failed activation when it comes back cancelled.
 */
package com.welvanex.epireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotor.android.epireader.EpiReader;
import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epireader.Paths;
import com.welvanex.epireader.dropbox.AccountActivity;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.libraryService.EpiShelveDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EpiImportActivityTest {
	/**
	 * Robolectric's external storage directory, where each test writes the files the importer
	 * lists and scans.
	 */
	private final File card = Environment.getExternalStorageDirectory();

	@Before
	public void runTasksInlineInTheStartedApp() {
		// Runs before each test, so every AsyncTask the screens start executes inline on the
		// calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the library made its books folder when it started
		Paths.mainBookDirectory();
	}

	/**
	 * Creates any missing parents, then writes the four bytes "book" to name, overwriting an
	 * existing file. Callers rely only on the file's name, place and content, not on a valid book
	 * format.
	 */
	static File book(File folder, String name) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write("book".getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** Lets the main looper and the collection's builder run until done, or five seconds. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Each of at most 100 rounds advances the main looper clock by 200 ms and runs what is
		// due, then sleeps 50 ms for real so other threads can post back. That gives 100 × 50 ms,
		// about five seconds of wall time. It never fails by itself when done stays false.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// done is checked only after idling, so even a condition that is already true costs
			// one 200 ms idle.
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Setup alone is not enough: the tests treat the screen as ready only once its epiReader field
	 * is set.
	 */
	private static EpiImportActivity start(Intent intent) throws InterruptedException {
		EpiImportActivity importer = Robolectric.buildActivity(EpiImportActivity.class, intent).setup().get();
		idleUntil(() -> importer.epiReader != null);
		return importer;
	}

	/**
	 * Clicks the first row whose short name equals name, then drains the looper so the click takes
	 * effect. It fails the test when no row matches.
	 */
	private static void pick(EpiImportActivity importer, String name) {
		ListView list = importer.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((EpiImportFile) list.getAdapter().getItem(i)).getShortName().equals(name)) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(name + " is not listed");
	}

	/**
	 * Checks the message text of the latest AlertDialog, then returns it so callers can press its
	 * buttons or test isShowing.
	 */
	private static AlertDialog latestBox(String message) {
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, ((TextView) box.findViewById(R.id.message)).getText().toString());
		return box;
	}

	@Test
	public void importsTwoPickedBooksOfAFolderOntoTheShelf() throws Exception {
		book(new File(card, "Download"), "Alpha.epub");
		book(new File(card, "Download"), "Beta.pdf");
		// The shelf is created through the database directly, and its id is turned into the tree
		// key that the importer reads from the ShelveTreeKey extra.
		EpiShelveDatabase shelves = new EpiShelveDatabase(RuntimeEnvironment.getApplication());
		shelves.open();
		final long shelf = shelves.addBookShelve("Fiction");
		EpiImportActivity importer = start(new Intent().putExtra("ShelveTreeKey", new EpiShelve(shelf, "Fiction").getShelveTreeId()));
		pick(importer, "Download");

		// Importing before any file is picked only shows the no-file toast.
		importer.btnImport.performClick();
		assertEquals(importer.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());

		pick(importer, "Alpha.epub");
		pick(importer, "Beta.pdf");
		importer.btnImport.performClick();
		final BookCollectionShadow collection = importer.myCollection;
		final ZLFile alpha = ZLFile.createFileByPath(Paths.mainBookDirectory() + "/Alpha.epub");
		final ZLFile beta = ZLFile.createFileByPath(Paths.mainBookDirectory() + "/Beta.pdf");
		// The wait ends once Beta is both in the library and on the shelf; Alpha is checked
		// afterwards without a wait of its own.
		idleUntil(() -> collection.isBookInLibrary(beta.getPath()) && collection.getBookByFile(beta).getShelveId() == shelf);
		latestBox(importer.getString(R.string.import_success));
		assertEquals(shelf, collection.getBookByFile(alpha).getShelveId());
		assertEquals(shelf, collection.getBookByFile(beta).getShelveId());
	}

	@Test
	public void scanFindsABookInASubfolderAndBrowsingBringsUpBack() throws Exception {
		book(new File(card, "Books/Old"), "Gamma.epub");
		EpiImportActivity importer = start(new Intent());

		shadowOf(importer).clickMenuItem(R.id.bookimport_scan);
		shadowOf(Looper.getMainLooper()).idle();
		// The scan lists exactly one item, Gamma.epub, with its full path under Books/Old.
		assertEquals(1, importer.getListView().getAdapter().getCount());
		assertEquals(new File(card, "Books/Old/Gamma.epub").getPath(), ((EpiImportFile) importer.getListView().getAdapter().getItem(0)).getPath());
		assertEquals(View.GONE, importer.btnUp.getVisibility());

		shadowOf(importer).clickMenuItem(R.id.bookimport_manual_browse);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, importer.btnUp.getVisibility());
	}

	@Test
	public void viewOfAnEpubFileOffersToReadIt() throws Exception {
		File epub = book(new File(card, "Download"), "Delta.epub");
		// Unlike start, this keeps the controller so the screen can go through pause, stop,
		// restart, start and resume.
		ActivityController<EpiImportActivity> screen = Robolectric.buildActivity(EpiImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(epub))).setup();
		EpiImportActivity importer = screen.get();
		idleUntil(() -> importer.epiReader != null);

		// the screen turns off and on again: the choice is still offered
		AlertDialog choice = latestBox("Delta");
		screen.pause().stop().restart().start().resume();
		assertTrue(choice.isShowing());
		choice.findViewById(R.id.btnPositive).performClick();
		Intent read = shadowOf(importer).getNextStartedActivity();
		assertEquals(EpiReader.class.getName(), read.getComponent().getClassName());
		assertTrue(read.getStringExtra("epiReader.book").contains("Delta.epub"));
	}

	@Test
	public void acsmFileOnAnInactiveDeviceGoesToTheAccountScreenWhichRefuses() throws Exception {
		File acsm = book(new File(card, "Download"), "Epsilon.acsm");
		EpiImportActivity importer = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(acsm)));
		// The importer starts the account screen for a result and passes the .acsm file's absolute
		// path in acsm_file_path.
		Intent account = shadowOf(importer).getNextStartedActivityForResult().intent;
		assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
		assertEquals(acsm.getAbsolutePath(), account.getStringExtra("acsm_file_path"));

		// the account screen: the licence stand-in refuses the activation
		AccountActivity screen = Robolectric.buildActivity(AccountActivity.class, account).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.etUserName)).setText("reader@mail.example");
		((EditText) screen.findViewById(R.id.etPassword)).setText("secret");
		screen.findViewById(R.id.btnActivate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.general_error), ((TextView) refusal.findViewById(R.id.alertTitle)).getText().toString());
		assertTrue(((TextView) refusal.findViewById(R.id.message)).getText().length() > 0);
		// After the refusal the account screen stays open. The importer's failure box comes only
		// from the cancelled result it is handed below.
		assertFalse(screen.isFinishing());

		shadowOf(importer).receiveResult(account, Activity.RESULT_CANCELED, null);
		latestBox(importer.getString(R.string.device_activation_failed));
	}
}
