/*
 * Drives the real EpiLibrary activity under Robolectric over EPUB files written into the books
 * folder. Helpers build books, drain the main looper and background threads, read the shown page's
 * titles, and press popup rows and dialog buttons. The tests cover the first-run tutorial and
 * samples, and metadata and covers from the thumbnail pass. They also cover shelf creation, rename
 * and deletion across a rotation, and grid and sort settings kept over a restart. The rest cover
 * search, moving a book between shelves, sharing and deleting, rescanning on a pull, and opening
 * the reader.
 */
package com.welvanex.epireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.welvanex.epireader.Util.SessionStore;
import com.lanvotor.android.epireader.EpiReader;
import com.lanvotor.epireader.Paths;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.SerializerUtil;
import com.lanvotor.epireader.library.LibraryTree;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The library as a user drives it: the real EpiLibrary over its books folder.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Set by start, or by a test that builds the activity itself. It is kept so tests can drive
	 * lifecycle steps, configuration changes and new intents.
	 */
	private ActivityController<EpiLibrary> myController;
	private EpiLibrary myLibrary;

	/** An EPUB in the books folder, with its title and author in its package file. */
	static File epub(String name, String title, String author) throws Exception {
		// The file goes straight into Paths.mainBookDirectory, so the library's own scan finds it
		// without an import.
		File file = new File(Paths.mainBookDirectory(), name + ".epub");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// The minimal EPUB layout has a mimetype, a container pointing at content.opf, a package
		// with dc:title and dc:creator, and one spine chapter that repeats the title. Title and
		// author are concatenated without escaping, so they must not contain XML markup
		// characters.
		entry(zip, "mimetype", "application/epub+zip");
		entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
		entry(zip, "content.opf", "<package><metadata><dc:title>" + title + "</dc:title><dc:creator>" + author
				+ "</dc:creator></metadata><manifest><item id=\"c\" href=\"c.xhtml\"/></manifest><spine><itemref idref=\"c\"/></spine></package>");
		entry(zip, "c.xhtml", "<html><body><p>" + title + "</p></body></html>");
		zip.close();
		return file;
	}

	/**
	 * closeEntry ends each entry before the next putNextEntry, and zip.close then writes the
	 * directory.
	 */
	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	/** Runs what the screen posts and what the collection and thumbnail threads hand back. */
	static void settle() throws InterruptedException {
		// Twenty rounds each advance the looper 100 ms and then sleep 20 ms for real: about 2 s of
		// looper time and 0.4 s of wall time. Nothing checks for completion, so slower work is not
		// waited for.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Starts the library after its first run. */
	private void start() throws Exception {
		// A saved last version of 1 skips the first-run tutorial. The first test below omits this
		// call and does get the tutorial.
		SessionStore.saveLastVersion(1, RuntimeEnvironment.getApplication());
		myController = Robolectric.buildActivity(EpiLibrary.class).setup();
		myLibrary = myController.get();
		settle();
	}

	/**
	 * Nothing is cached, so call this again after a page change or a recreation to get the
	 * fragment now shown.
	 */
	private EpiLibraryFragment page() {
		return (EpiLibraryFragment) myLibrary.mEpiLibraryPagerAdapter.getActiveFragment();
	}

	/**
	 * Titles come out in adapter order, formatted by List.toString, so an empty page gives "[]"
	 * and two books give "[Beta, Alpha]".
	 */
	static String titles(EpiLibraryFragment page) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < page.getAdapter().getCount(); i++) {
			titles.add(((LibraryTree) page.getAdapter().getItem(i)).getBook().getTitle());
		}
		return titles.toString();
	}

	private static View popupRow(int row) {
		return ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(row);
	}

	private TextView shelfTitle() {
		return (TextView) myLibrary.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
	}

	/** Types a name into a row of the shelf popup (the add row, or a shelf row after its edit button) and saves it. */
	private void saveShelfName(int row, String name) throws Exception {
		((EditText) ((ViewGroup) popupRow(row)).getChildAt(0)).setText(name);
		((ViewGroup) popupRow(row)).getChildAt(1).performClick();
		settle();
	}

	/**
	 * Acts on the most recently shown dialog, so call it only once the target dialog is up.
	 */
	private static void clickButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/**
	 * Calls the fragment's long-click handler directly, with a null view and the position passed
	 * as both position and id.
	 */
	private void longPress(int position) throws Exception {
		page().onItemLongClick(page().shelveView, null, position, position);
		settle();
	}

	/** Long press, "move to shelf", then the shelf at the given row of the list (0 = none). */
	private void moveTo(int shelfRow) throws Exception {
		// Always acts on the first book of the page that is currently shown.
		longPress(0);
		clickButton(R.id.btnNeutral);
		((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.customPanel)).getChildAt(0))
				.performItemClick(null, shelfRow, shelfRow);
		settle();
	}

	private void showPage(int index) throws Exception {
		// Passing false skips the smooth scroll, so the page changes at once.
		myLibrary.mViewPager.setCurrentItem(index, false);
		settle();
	}

	@Test
	public void firstRunShowsTheTutorialAndTheSamplesLandInTheLibrary() throws Exception {
		// Without saveLastVersion this is a first run, and the library starts the tutorial.
		myController = Robolectric.buildActivity(EpiLibrary.class).setup();
		myLibrary = myController.get();
		Intent tutorial = shadowOf(myLibrary).getNextStartedActivity();
		assertEquals(EpiTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		myController.pause();
		EpiTutorialActivity activity = Robolectric.buildActivity(EpiTutorialActivity.class, tutorial).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// After jumping to the last page, every page the pager holds as a child is checked, and
		// only the one whose start-reading button is visible gets clicked.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		settle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View startReading = pager.getChildAt(i).findViewById(R.id.btnStartReading);
			if (startReading.getVisibility() == View.VISIBLE) {
				startReading.performClick();
			}
		}
		settle();
		clickButton(R.id.btnPositive);
		// The intent the tutorial started is delivered to the existing library as a new intent;
		// after that, the three sample books are listed.
		myController.newIntent(shadowOf(activity).getNextStartedActivity()).resume();
		settle();
		assertEquals("[Sample Book, sample_comic, sample_document]", titles(page()));
	}

	@Test
	public void listsTheBooksFolderWithWhatTheThumbnailPassReads() throws Exception {
		epub("a", "Alpha", "Zed");
		start();
		LibraryTree tree = (LibraryTree) page().getAdapter().getItem(0);
		assertEquals("Alpha", tree.getBook().getTitle());
		assertEquals("Zed", tree.getBook().getFormattedAuthors());
		assertTrue(new File(Uri.parse(tree.getCover().getURI()).getPath()).exists());
	}

	@Test
	public void shelfIsCreatedRenamedAndDeleted() throws Exception {
		start();
		// Tapping the title opens the shelf popup. The add row is row 1 plus the number of
		// shelves, so it is row 1 here, row 2 after Novels and row 3 after Poems.
		shelfTitle().performClick();
		saveShelfName(1, "Novels");
		Configuration turned = new Configuration(myLibrary.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		myController.configurationChange(turned);
		settle();
		shelfTitle().performClick();
		saveShelfName(2, "Poems");
		// There are three pages for two shelves, and the title shows the newest shelf, so saving a
		// new shelf switches to it.
		assertEquals(3, myLibrary.mEpiLibraryPagerAdapter.getCount());
		assertEquals("Poems", shelfTitle().getText().toString());
		shelfTitle().performClick();
		saveShelfName(3, "Tales");

		shelfTitle().performClick();
		((ViewGroup) popupRow(2)).getChildAt(1).performClick();
		saveShelfName(2, "Songs");
		// Pages are the base page, Novels, Songs and Tales, so page 2 is the renamed Poems.
		showPage(2);
		assertEquals("Songs", page().getCurrentFragmentTree().getName());

		// deleting a shelf before the one shown keeps that one shown
		shelfTitle().performClick();
		((ViewGroup) popupRow(1)).getChildAt(2).performClick();
		settle();
		assertEquals(3, myLibrary.mEpiLibraryPagerAdapter.getCount());
		assertEquals("Songs", shelfTitle().getText().toString());
	}

	@Test
	public void gridListToggleAndSortByTitleAndAuthorIsKept() throws Exception {
		epub("a", "Alpha", "Zed");
		epub("b", "Beta", "Adam");
		start();
		myLibrary.cbToggle.performClick();
		settle();
		// More than one column means grid mode; exactly one column means list mode.
		assertTrue(page().shelveView.getNumColumns() > 1);
		myLibrary.cbToggle.performClick();
		settle();
		assertEquals(1, page().shelveView.getNumColumns());

		myLibrary.btnSortBy.performClick();
		// Sort row 1 orders by author, so Beta (Adam) comes before Alpha (Zed); row 0 orders by
		// title.
		popupRow(1).performClick();
		assertEquals("[Beta, Alpha]", titles(page()));
		myLibrary.btnSortBy.performClick();
		popupRow(0).performClick();
		assertEquals("[Alpha, Beta]", titles(page()));
		myLibrary.btnSortBy.performClick();
		popupRow(1).performClick();
		// The activity is destroyed and a new one is started, so the author order seen afterwards
		// must come from a stored setting.
		myController.pause().stop().destroy();
		start();
		assertEquals("[Beta, Alpha]", titles(page()));
	}

	@Test
	public void searchFindsByTitleAndAnUnknownPatternShowsNotFound() throws Exception {
		epub("a", "Alpha", "Zed");
		epub("b", "Beta", "Adam");
		start();
		SearchView search = (SearchView) myLibrary.searchMenuItem.getActionView();
		search.setQuery("Bet", true);
		settle();
		assertEquals("[Beta]", titles(myLibrary.searchResultFragment));
		search.setQuery("Gamma", true);
		settle();
		assertEquals("Book not found", ShadowToast.getTextOfLatestToast());

		// leaving the results leaves no results page among the shelves
		myLibrary.onBackPressed();
		settle();
		shelfTitle().performClick();
		saveShelfName(1, "Novels");
		// Two pages, the base page and Novels, so leaving the results added no extra page.
		assertEquals(2, myLibrary.mEpiLibraryPagerAdapter.getCount());

		// the system search, through its activity
		EpiLibrarySearchActivity systemSearch = Robolectric.buildActivity(EpiLibrarySearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Alp")).setup().get();
		// The search activity's started intent is delivered to the paused library as a new intent
		// before it resumes.
		myController.pause().newIntent(shadowOf(systemSearch).getNextStartedActivity()).resume();
		settle();
		assertEquals("[Alpha]", titles(myLibrary.searchResultFragment));
	}

	@Test
	public void bookMovesToAShelfAndBack() throws Exception {
		epub("a", "Alpha", "Zed");
		start();
		shelfTitle().performClick();
		saveShelfName(1, "Novels");
		showPage(0);
		// moveTo(1) puts page 0's first book on Novels. Then moveTo(0), from Novels' page, picks
		// no shelf and empties that page.
		moveTo(1);
		showPage(1);
		assertEquals("[Alpha]", titles(page()));
		moveTo(0);
		assertEquals("[]", titles(page()));
	}

	@Test
	public void bookInfoSharesTheBookAndDeletesItWithItsFile() throws Exception {
		File file = epub("a", "Alpha", "Zed");
		start();
		longPress(0);
		// In the info dialog, the positive button shares the book. The chooser wraps an
		// ACTION_SEND whose stream is the book file's canonical path.
		clickButton(R.id.btnPositive);
		Intent share = shadowOf(myLibrary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(file.getCanonicalPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		longPress(0);
		// The negative button asks to delete, and the next dialog's positive button confirms it;
		// the file itself must be gone afterwards.
		clickButton(R.id.btnNegative);
		clickButton(R.id.btnPositive);
		settle();
		assertFalse(file.exists());
		assertEquals("[]", titles(page()));
	}

	@Test
	public void pullingTheListRescansTheBooksFolder() throws Exception {
		start();
		// The book is written after start, so only the pull below can make the library see it.
		epub("a", "Alpha", "Zed");
		// the native thread is still busy with other work when the new book is found
		final CountDownLatch busy = new CountDownLatch(1);
		// otherWork blocks for up to ten seconds until busy counts down, occupying
		// executeRMSDKOperation work meanwhile.
		FutureTask<Boolean> otherWork = new FutureTask<Boolean>(() -> busy.await(10, TimeUnit.SECONDS));
		myLibrary.getEpiReaderApp().executeRMSDKOperation(otherWork);
		View grid = page().shelveView;
		// Dragging at x=10 from y=1 down to the grid's full height is the pull that starts the
		// rescan.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 1, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, grid.getHeight(), 0));
		settle();
		// listed at once under its file's name; the screen does not wait for the thumbnail pass
		assertEquals("[a]", titles(page()));
		// otherWork is still running, so the title "a", the file's name, shows the list did not
		// wait for it. After countDown the package's title, Alpha, replaces it.
		assertFalse(otherWork.isDone());
		busy.countDown();
		settle();
		assertEquals("[Alpha]", titles(page()));
	}

	@Test
	public void tappingABookOpensTheReaderOnIt() throws Exception {
		File file = epub("a", "Alpha", "Zed");
		start();
		// Clicking position 0 with its child view must start EpiReader with the custom view action
		// and the book serialised in epiReader.book.
		page().shelveView.performItemClick(page().shelveView.getChildAt(0), 0, 0);
		settle();
		Intent intent = shadowOf(myLibrary).getNextStartedActivity();
		assertEquals(EpiReader.class.getName(), intent.getComponent().getClassName());
		assertEquals("android.epiReader.action.VIEW", intent.getAction());
		assertEquals(file.getCanonicalPath(), SerializerUtil.deserializeBook(intent.getStringExtra("epiReader.book")).File.getPath());
	}
}
