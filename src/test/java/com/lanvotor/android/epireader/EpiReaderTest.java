/*
 * Robolectric tests that build small books in a temporary folder, a three-chapter EPUB zipped
 * entry by entry and a three-page PDF written as text, then drive the reader through the inputs a
 * user gives: taps, keys, slider touches, options-panel actions, selection buttons and a pinch.
 * open() starts the activity on a view intent and waits for a fresh model; each input helper ends
 * with frames() so posted work and redraws finish before a test reads page numbers. Page numbers
 * come from pagePosition and count from 1.
 */
package com.lanvotor.android.epireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.actionbarsherlock.widget.SearchView;
import com.adobe.readerinterface.AdobeSearchResult;
import com.lanvotor.epilibrary.ui.android.view.ZLAndroidWidget;
import com.lanvotor.epireader.Paths;
import com.lanvotor.epireader.bookmodel.BookModel;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.welvanex.epireader.EpiLibrary;
import com.welvanex.epireader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The reading screen's jobs, each run as its user runs it on an EPUB or a PDF made here, drawn by
 * the native stand-in. Robolectric draws no frames, so frames() draws the page view as a screen
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class EpiReaderTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private ActivityController<EpiReader> controller;
	private EpiReader reader;
	private EpiReaderApp app;

	private static String repeat(String text, int times) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < times; i++) {
			builder.append(text);
		}
		return builder.toString();
	}

	/** Three chapters: One, Two and Three. */
	private File epub() throws Exception {
		// Pairs of entry name and content: container.xml points at book.opf, whose spine orders a,
		// b and c. Each chapter repeats its words 300 times so it spans several pages, and the
		// search test counts on Omega appearing exactly 300 times.
		final String[] entries = {
			"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"book.opf\"/></rootfiles></container>",
			"book.opf", "<package><manifest><item id=\"a\" href=\"a.xhtml\"/><item id=\"b\" href=\"b.xhtml\"/><item id=\"c\" href=\"c.xhtml\"/>"
				+ "</manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/><itemref idref=\"c\"/></spine></package>",
			"a.xhtml", "<html><head><title>One</title></head><body><p>" + repeat("Alpha beta ", 300) + "</p></body></html>",
			"b.xhtml", "<html><head><title>Two</title></head><body><p>" + repeat("Gamma delta ", 300) + "</p></body></html>",
			"c.xhtml", "<html><head><title>Three</title></head><body><p>" + repeat("Omega ", 300) + "</p></body></html>"
		};
		final File file = new File(dir.getRoot(), "book.epub");
		final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// Steps by two, writing entries[i + 1] as the content of the entry named entries[i].
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	/** Three pages. */
	private File pdf() throws Exception {
		final File file = new File(dir.getRoot(), "book.pdf");
		final FileOutputStream out = new FileOutputStream(file);
		// The page tree, object 2, lists three kids and declares Count 3, which the PDF test reads
		// back as pages().
		out.write(("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3>> endobj\n"
			+ repeat("<</Type /Page /Parent 2 0 R>>\n", 3) + "%%EOF\n").getBytes("US-ASCII"));
		out.close();
		return file;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 100 rounds of 50 ms; on timeout it returns quietly and the following assertions
		// report the failure.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the book as another app hands it in; the book opens on a thread of its own. */
	private void open(File book) throws Exception {
		final EpiReaderApp running = (EpiReaderApp) EpiReaderApp.Instance();
		// The model of an instance left by an earlier open, so the wait below ends only on the
		// newly loaded model; the reopen test depends on this.
		final BookModel before = running != null ? running.Model : null;
		controller = Robolectric.buildActivity(EpiReader.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup();
		reader = controller.get();
		app = reader.getEpiReaderApp();
		waitFor(() -> app.Model != null && app.Model != before);
		// the opening, which holds the app, goes on after the model is set
		synchronized (app) {
			// Taking the same lock means frames() draws only once that opening has let go of the
			// app.
			frames();
		}
	}

	private void frames() {
		final ZLAndroidWidget view = reader.getMainView();
		// Twenty rounds of drawing into a bitmap of the view's size and draining the looper, so
		// work one draw posts is run and then drawn by the next round.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			view.draw(canvas);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void touch(int action, int x, int y) {
		// Each event is a single pointer at (x, y) with down time 0, sent straight to the page
		// view rather than through the window.
		reader.getMainView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frames();
	}

	private void key(int keyCode) {
		reader.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames();
	}

	private int page() {
		return app.getAdobeTextView().pagePosition().Current;
	}

	private int pages() {
		return app.getAdobeTextView().pagePosition().Total;
	}

	private String pageText() {
		// Text from the current page's start location to the end of the screen, used to check
		// where a jump landed.
		return app.getAdobeJniInterface().getTextAtLocationNative(app.getAdobeTextView().getCurrentPagePosition(),
			app.getAdobeJniInterface().getEndOfCurrentScreenNative());
	}

	/** Clicks the button of the selection panel that shows the drawable. */
	private void selectionButton(int drawable) {
		final ViewGroup panel = ((SelectionPopup) app.getPopupById(SelectionPopup.ID)).myWindow;
		// Clicks every button whose drawable was created from that resource; each child is cast to
		// ImageButton, so the panel must hold nothing else.
		for (int i = 0; i < panel.getChildCount(); i++) {
			final ImageButton button = (ImageButton) panel.getChildAt(i);
			if (shadowOf(button.getDrawable()).getCreatedFromResId() == drawable) {
				button.performClick();
			}
		}
		frames();
	}

	private void menuItem(int id) {
		// The tests pass drawable ids here, so this relies on the reader's options items using
		// those ids.
		reader.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		frames();
	}

	@Test
	public void opensAnEpubHandedInAtItsFirstPage() throws Exception {
		open(epub());
		assertEquals(1, page());
		assertTrue(pages() > 1);
	}

	@Test
	public void pagesTurnByTapAndByKey() throws Exception {
		open(epub());
		// Page 1 becomes 2 by this tap at x 300 and 3 by volume down; the tap at x 10 and
		// DPAD_LEFT then step back to 1. x 160 is what the other tests tap before using the bars.
		tap(300, 200);
		assertEquals(2, page());
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(3, page());
		tap(10, 200);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, page());
	}

	/** Touches the bar of the slider at x and lets go there. */
	private void slide(SeekBar slider, int x) {
		final long time = SystemClock.uptimeMillis();
		// Down and up at the same x with no move in between, half way down the bar.
		slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, slider.getHeight() / 2, 0));
		frames();
	}

	@Test
	public void theSliderTouchedWithoutMovingStaysOnThePageTurnedToAfterADrag() throws Exception {
		open(epub());
		tap(160, 200);
		final SeekBar slider = (SeekBar) reader.findViewById(R.id.navigation_slider);
		// The first touch jumps to the page at the bar's middle, which must be past page 1.
		slide(slider, slider.getWidth() / 2);
		final int dragged = page();
		assertTrue(dragged > 1);
		reader.findViewById(R.id.btnNavigationNext).performClick();
		frames();
		// the thumb, where the page turned to put it
		slide(slider, slider.getPaddingLeft() - slider.getThumbOffset() + slider.getThumb().getBounds().centerX());
		assertEquals(dragged + 1, page());
	}

	@Test
	public void theBookReopensAtThePageItWasLeftAtAndCountsAsRecentlyRead() throws Exception {
		open(epub());
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		final long id = app.Model.Book.getId();
		controller.pause();
		// Recent books are checked right after the pause, before stop and destroy.
		assertEquals(id, app.Collection.recentBooks().get(0).getId());
		controller.stop().destroy();
		// epub() writes the same path again, so the reopened book has to come back at page 3 where
		// it was left.
		open(epub());
		assertEquals(3, page());
	}

	@Test
	public void theContentsJumpToAChapterAndABookmarkIsListedAndToggled() throws Exception {
		open(epub());
		tap(160, 200);
		reader.findViewById(R.id.tvTOC).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ShowTOCFragment toc = (ShowTOCFragment) reader.getFragmentManager().findFragmentByTag("toc");
		waitFor(() -> toc.listView.getCount() == 3);
		// Three rows, one per chapter title; row 2 is chapter Three.
		toc.listView.performItemClick(null, 2, 2);
		frames();
		// the page where the chapter starts
		assertTrue(pageText().contains("Omega"));
		final int chapterPage = page();

		// Adds a bookmark on the chapter's first page; after the step back, the bookmarks tab
		// lists it, its row leads back to that page, and the same item there removes it.
		menuItem(R.drawable.ic_action_bookmark);
		assertEquals(1, app.Model.getBookmarks().size());
		key(KeyEvent.KEYCODE_VOLUME_UP);
		app.runAction("toc");
		shadowOf(Looper.getMainLooper()).idle();
		final ShowTOCFragment list = (ShowTOCFragment) reader.getFragmentManager().findFragmentByTag("toc");
		list.getView().findViewById(R.id.radioBookmarks).performClick();
		assertEquals(1, list.listView.getCount());
		list.listView.performItemClick(null, 0, 0);
		frames();
		assertEquals(chapterPage, page());
		menuItem(R.drawable.ic_action_bookmark);
		assertTrue(app.Model.getBookmarks().isEmpty());
	}

	@Test
	public void aLongPressedWordIsCopiedAndHighlighted() throws Exception {
		open(epub());
		// the first word of the book, at the page's top left margin
		final int x = app.LeftMarginOption.getValue() + 2;
		final int y = app.TopMarginOption.getValue() + 2;
		for (int drawable : new int[] { R.drawable.selection_copy, R.drawable.selection_bookmark }) {
			touch(MotionEvent.ACTION_DOWN, x, y);
			// Advancing the clock by the long-press timeout with the finger down lets the long
			// press fire before the finger lifts; the first round copies the word, the second
			// highlights it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
			touch(MotionEvent.ACTION_UP, x, y);
			selectionButton(drawable);
		}
		final ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Alpha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Alpha", app.Model.getHighlights().get(0).getText());
		// the first tap on the highlight shows its panel
		app.hideActivePopup();
		// With the popup hidden, a tap on the highlighted word must bring back the selection
		// panel.
		tap(x, y);
		assertEquals(app.getPopupById(SelectionPopup.ID), app.getActivePopup());
	}

	@Test
	public void aSearchFromTheActionBarListsItsHitsAndJumpsToOne() throws Exception {
		open(epub());
		tap(160, 200);
		reader.findViewById(R.id.reading_search).performClick();
		((SearchView) ((ViewGroup) reader.findViewById(R.id.reading_search)).getChildAt(0)).setQuery("omega", true);
		// Submitting the query starts the result screen, which is then built from the reader's
		// next started intent.
		final EpiSearchResultActivity results = Robolectric.buildActivity(EpiSearchResultActivity.class,
			shadowOf(reader).getNextStartedActivity()).setup().get();
		final ListView list = results.getListView();
		waitFor(() -> list.getAdapter() != null);
		// a header, then one row a hit
		assertEquals(1 + 300, list.getCount());
		// Row 1 is the first hit; clicking it finishes the result screen and moves the reader to
		// that hit's page.
		list.performItemClick(null, 1, 1);
		frames();
		assertTrue(results.isFinishing());
		assertEquals(((AdobeSearchResult) list.getItemAtPosition(1)).getPageNumber(), page());
	}

	@Test
	public void biggerFontAndMarginsLayOutMorePagesAndADownloadedFamilyIsUsed() throws Exception {
		// Placed in the reader's fonts directory before opening, so the family list built later
		// includes DejaVuSerif.
		Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").toPath(),
			new File(Paths.FontsDirectoryOption().getValue(), "DejaVuSerif.ttf").toPath());
		open(epub());
		tap(160, 200);
		reader.findViewById(R.id.tvTextStyle).performClick();
		final int before = pages();
		// Each step is measured against the last: a bigger font, then bigger margins, each need
		// more pages for the same text.
		reader.findViewById(R.id.btnIncreaseFont).performClick();
		frames();
		final int biggerFont = pages();
		assertTrue(biggerFont > before);
		reader.findViewById(R.id.rMarginBig).performClick();
		frames();
		final int biggerMargins = pages();
		assertTrue(biggerMargins > biggerFont);
		// DejaVu Serif's letters are narrower than the reader library's own
		reader.findViewById(R.id.btnSelectFont).performClick();
		// The font list is the first child of the latest dialog's customPanel; its items are
		// family names as strings.
		final ListView fonts = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.customPanel)).getChildAt(0);
		for (int i = 0; i < fonts.getCount(); i++) {
			if ("DejaVuSerif".equals(fonts.getItemAtPosition(i))) {
				fonts.performItemClick(null, i, i);
			}
		}
		frames();
		assertTrue(pages() < biggerMargins);
	}

	@Test
	public void theReaderLeftAndResumedWithTheFontListOpenClosesTheList() throws Exception {
		open(epub());
		tap(160, 200);
		reader.findViewById(R.id.tvTextStyle).performClick();
		reader.findViewById(R.id.btnSelectFont).performClick();
		// Three seconds of looper time pass with the font list open before the pause and resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rotatingLaysThePageOutForTheNewSizeAtTheSamePlace() throws Exception {
		open(epub());
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		final String place = app.getAdobeTextView().getCurrentPagePosition();
		tap(160, 200);
		reader.findViewById(R.id.tvOrientation).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		// the system turns the screen as asked
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		frames();
		// The layout engine's screen width must follow the view's new width.
		assertEquals(reader.getMainView().getWidth(), app.getAdobeJniInterface().getScreenWidth());
		// compareLocations orders locations: the new screen starts at or before the old place and
		// ends after it, so the old place is still on screen.
		assertTrue(app.compareLocations(app.getAdobeTextView().getCurrentPagePosition(), place) <= 0);
		assertTrue(app.compareLocations(place, app.getAdobeJniInterface().getEndOfCurrentScreenNative()) < 0);
	}

	@Test
	public void aPdfZoomsByPinchUntilItIsReflowed() throws Exception {
		open(pdf());
		assertEquals(3, pages());
		pinch();
		assertTrue(reader.getMainView().getZoomFactor() > 1);
		app.runAction("reflowPDF");
		frames();
		assertTrue(app.Model.Book.isReflowed());
		assertEquals(1, reader.getMainView().getZoomFactor(), 0);
		assertEquals(1, page());
	}

	/** Two fingers spread apart over the page. */
	private void pinch() {
		final MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		final long time = SystemClock.uptimeMillis();
		// Finger 0 goes down at x 140; at i = 0 finger 1 joins at x 180, then the pair spreads 35
		// pixels a step each way, to x 0 and 320 at i = 4.
		touch(MotionEvent.ACTION_DOWN, 140, 200);
		for (int i = 0; i < 5; i++) {
			final MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = 140 - 35 * i;
			at[1].x = 180 + 35 * i;
			at[0].y = at[1].y = 200;
			// ACTION_POINTER_DOWN carries the index of the finger that joined, 1, in its
			// pointer-index bits.
			final int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
			reader.getMainView().dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// Lifts at x 0, where finger 0 ended.
		touch(MotionEvent.ACTION_UP, 0, 200);
	}

	@Test
	public void theBookIsSharedFromTheActionBar() throws Exception {
		open(epub());
		menuItem(R.drawable.ic_action_share);
		// The started activity is a chooser; the send intent is its EXTRA_INTENT.
		final Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.Model.Book.File.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void anActionIntentShowsTheLibrary() throws Exception {
		open(epub());
		// A view intent with the reader's action scheme, delivered to the running activity as a
		// new intent.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("EpiReader-action:library")));
		assertEquals(EpiLibrary.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());
	}

	@Test
	public void exitFirstHidesTheBarsThenClosesTheReader() throws Exception {
		open(epub());
		tap(160, 200);
		// With the bars shown, the first exit only hides them; the second finishes the reader.
		app.runAction("exit");
		assertFalse(reader.barsAreShown() || reader.isFinishing());
		app.runAction("exit");
		assertTrue(reader.isFinishing());
	}
}
