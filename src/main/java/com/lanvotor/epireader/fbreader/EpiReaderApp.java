/*
 * Owns everything about the open book in the reader: it builds the BookModel, opens the file in
 * the native reader through AdobeJniInterface, moves to a saved or bookmarked place, and shows the
 * Adobe view. The interface is created lazily by initAdobe, and almost every method after that
 * calls it without a null check, so initAdobe must have run first; openBookAt does this. Model is
 * replaced only after a file has opened, and is read into a local copy wherever it is tested and
 * then used. Long native work goes through a single-thread executor.
 */
package com.lanvotor.epireader.fbreader;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.TextView.AdobeTextView;
import com.adobe.readerinterface.AdobeJniInterface;
import com.adobe.readerinterface.AdobeJniUtil;
import com.adobe.readerinterface.AdobeLocation;
import com.adobe.readerinterface.AdobeRMLinkInfo;
import com.adobe.readerinterface.AdobeRangeInfo;
import com.adobe.readerinterface.AdobeSearchResult;
import com.adobe.readerinterface.DRMActivationRecord;
import com.adobe.readerinterface.DRMProcessorClientAdapter;
import com.adobe.readerinterface.DRMProcessorClientListener;
import com.welvanex.epireader.R;
import com.welvanex.epireader.concurrent.ThumbnailExecutor;
import com.welvanex.epireader.dropbox.DropboxServiceBackup;
import com.lanvotor.android.epireader.EpiReadingActivity;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.application.ZLApplication;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.core.options.ZLBooleanOption;
import com.lanvotor.epilibrary.core.options.ZLIntegerRangeOption;
import com.lanvotor.epilibrary.core.options.ZLStringOption;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;
import com.lanvotor.epilibrary.text.view.style.ZLTextBaseStyle;
import com.lanvotor.epilibrary.text.view.style.ZLTextStyleCollection;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidLibrary;
import com.lanvotor.epilibrary.ui.android.view.AndroidFontUtil;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.book.IBookCollection;
import com.lanvotor.epireader.bookmodel.BookModel;
import com.lanvotor.epireader.bookmodel.BookReadingException;
import com.lanvotor.epireader.bookmodel.TOCTree;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The reader application, one per process: the open book's model, the book collection, the
 * reading options, and the native reader library that draws every book through the Adobe view.
 * Besides the actions the reading screen registers, it has its own: "increaseFont",
 * "decreaseFont" (with a true parameter, the size of reflowed PDF) and "selectionClear".
 */
public final class EpiReaderApp extends ZLApplication {
	// font size in pixels, reflowed PDF text size in percent
	private static final int FONT_SIZE_STEP = 2;
	private static final int REFLOW_SIZE_STEP = 10;
	/**
	 * Length in milliseconds of the buzz made by vibrateDevice.
	 */
	private static final long VIBRATION_MILLIS = 50;

	/**
	 * The last search pattern, empty by default.
	 */
	public final ZLStringOption TextSearchPatternOption =
		new ZLStringOption("TextSearch", "Pattern", "");

	/**
	 * isReadingOnInkCase reads both options, and initAdobe uses the result to size the pages.
	 */
	public final ZLBooleanOption InkCaseOption =
		new ZLBooleanOption("InkCase", "Enabled", false);
	public final ZLBooleanOption InkCaseReadDeviceOption =
		new ZLBooleanOption("InkCase", "ReadOnDevice", false);

	public final ZLBooleanOption AllowScreenBrightnessAdjustmentOption =
		new ZLBooleanOption("LookNFeel", "AllowScreenBrightnessAdjustment", true);
	public final ZLBooleanOption EnableDoubleTapOption =
		new ZLBooleanOption("Options", "EnableDoubleTap", false);

	/**
	 * Each margin ranges from 0 to 100 with a default of 10; setRMSDKBookMargins passes them to
	 * the native reader in the order top, bottom, left, right.
	 */
	public final ZLIntegerRangeOption LeftMarginOption =
		new ZLIntegerRangeOption("Options", "LeftMargin", 0, 100, 10);
	public final ZLIntegerRangeOption RightMarginOption =
		new ZLIntegerRangeOption("Options", "RightMargin", 0, 100, 10);
	public final ZLIntegerRangeOption TopMarginOption =
		new ZLIntegerRangeOption("Options", "TopMargin", 0, 100, 10);
	public final ZLIntegerRangeOption BottomMarginOption =
		new ZLIntegerRangeOption("Options", "BottomMargin", 0, 100, 10);

	/**
	 * Ranges from 0 to 3, with the default taken from the Adobe view's footer constant.
	 */
	public final ZLIntegerRangeOption ScrollbarTypeOption =
		new ZLIntegerRangeOption("Options", "ScrollbarType", 0, 3, AdobeTextView.SCROLLBAR_SHOW_AS_FOOTER);
	public final ZLIntegerRangeOption FooterHeightOption =
		new ZLIntegerRangeOption("Options", "FooterHeight", 8, 20, 12);
	public final ZLStringOption FooterFontOption =
		new ZLStringOption("Options", "FooterFont", "sans-serif");
	public final ZLBooleanOption FooterShowProgressOption =
		new ZLBooleanOption("Options", "FooterShowProgress", true);

	/**
	 * Volatile because it is swapped by the synchronized openBookAt while other threads read it;
	 * readers copy it to a local so that a null check and the use that follows see the same model.
	 */
	public volatile BookModel Model;
	public final IBookCollection Collection;

	// no book is laid out in Java, so there is no text view: every book shows in the Adobe view
	public FBView BookTextView;
	public final AdobeTextView adobeView;

	private final Context myContext;
	/**
	 * Stays null until the first initAdobe call.
	 */
	private AdobeJniInterface myAdobeJniInterface;

	// every native operation that may take long (activation, covers) runs on this one thread
	private final ThreadPoolExecutor myRMSDKExecutor =
		new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Also runs one task at a time; it can be paused and resumed through the two NonVital methods
	 * at the end of the class.
	 */
	private final ThumbnailExecutor myThumbnailExecutor =
		new ThumbnailExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), myRMSDKExecutor);

	// the errors of the last book opened by openBook
	private volatile Set<String> myLoadErrors;
	/**
	 * Native load errors arrive here during openDocJni, and openBookAt reads them once the open
	 * has failed.
	 */
	private final DRMProcessorClientListener myLoadListener = new DRMProcessorClientAdapter() {
		@Override
		public void onBookLoadError(Set<String> errors) {
			myLoadErrors = errors;
		}
	};

	public EpiReaderApp(Context context, IBookCollection collection) {
		// Keeps the application context, so this long-lived object does not hold on to an
		// activity.
		myContext = context.getApplicationContext();
		Collection = collection;
		adobeView = new AdobeTextView(this);

		// The sign picks the direction; the step size is chosen when the action runs.
		addAction("increaseFont", new ChangeFontSizeAction(this, 1));
		addAction("decreaseFont", new ChangeFontSizeAction(this, -1));
		addAction("selectionClear", new SelectionClearAction(this));
	}

	private static final class ChangeFontSizeAction extends FBAction {
		private final int mySign;

		ChangeFontSizeAction(EpiReaderApp fbreader, int sign) {
			super(fbreader);
			mySign = sign;
		}

		@Override
		protected void run(Object ... params) {
			final ZLTextBaseStyle style = ZLTextStyleCollection.Instance().getBaseStyle();
			// Reflowed PDF is picked only when exactly one parameter equal to Boolean.TRUE is
			// passed. For example, run(true) on "decreaseFont" takes a reflow size of 100 down to
			// 90, while run() or run(false) on "increaseFont" takes a font size of 18 up to 20.
			final boolean reflowedPDF = params.length == 1 && Boolean.TRUE.equals(params[0]);
			final ZLIntegerRangeOption option = reflowedPDF ? style.PDFReflowSizeOption : style.FontSizeOption;
			option.setValue(option.getValue() + mySign * (reflowedPDF ? REFLOW_SIZE_STEP : FONT_SIZE_STEP));
			// The caches are cleared before the repaint, so the page is laid out again at the new
			// size and not redrawn from old output.
			Reader.clearTextCaches();
			Reader.getViewWidget().repaint();
		}
	}

	private static final class SelectionClearAction extends FBAction {
		SelectionClearAction(EpiReaderApp fbreader) {
			super(fbreader);
		}

		@Override
		protected void run(Object ... params) {
			Reader.getCurrentView().clearSelection();
		}
	}

	// ---------- the open book ----------

	/**
	 * Opens the book at the bookmark, or where it was left; postAction runs once it is open.
	 */
	public void openBook(Book book, Bookmark bookmark, Runnable postAction) {
		String location = null;
		// A bookmark wins over the stored position; when neither gives a location, the book opens
		// wherever the native reader places it.
		if (bookmark != null) {
			location = bookmark.getStartPosition().getRMSDKPosition();
		} else {
			// The stored position is looked up by both id and SHA-256 UID, the same key that
			// storePosition writes.
			final ZLTextPosition position = Collection.getStoredPosition(book.getId(), book.getSHA256UID());
			if (position != null) {
				location = position.getRMSDKPosition();
			}
		}
		openBookAt(book, location, postAction);
	}

	public void reloadBook() {
		reloadBook(null);
	}

	/**
	 * Opens the open book again, at the page it shows; postAction runs once it is open.
	 */
	public void reloadBook(Runnable postAction) {
		// Reopens the current book at currentLocation(), so it returns to the page on screen, for
		// example after a layout change.
		final BookModel model = Model;
		if (model != null && model.Book != null) {
			openBookAt(model.Book, currentLocation(), postAction);
		}
	}

	/**
	 * Synchronized together with initAdobe, so two opens cannot interleave their close and open
	 * calls on the single native document.
	 */
	private synchronized void openBookAt(Book book, String location, Runnable postAction) {
		final BookModel model;
		try {
			// The model is built first, so a file with no plugin is reported before the document
			// that is currently open gets closed.
			model = BookModel.createModel(book, Collection);
		} catch (BookReadingException e) {
			showOpeningError(e.getMessage());
			return;
		}
		// With false, the native reader is initialised only if no interface exists yet; a reader
		// that is already running is left as it is.
		initAdobe(false);
		closeDocJni();
		// Cleared before opening, so that only errors from this open are reported and not those of
		// an earlier book.
		myLoadErrors = null;
		if (!openDocJni(book.File.getPath(), myLoadListener)) {
			// Uses the text of the most severe error when the listener reported any; otherwise
			// null, which showOpeningError replaces with a generic message.
			showOpeningError(myLoadErrors != null
				? AdobeJniUtil.formatErrorMessage(AdobeJniUtil.getMostSevereError(myLoadErrors), myContext)
				: null
			);
			return;
		}
		// Model is replaced only after the native open succeeds; on any failure above, it still
		// points at the previous book.
		Model = model;
		if (isBookPDF()) {
			reflowPDF(book.isReflowed());
		}
		// Comes after the reflow mode is set, so the jump happens in the layout the book will be
		// shown in.
		if (location != null) {
			goToRMSDKBookmark(location);
		}
		// the comic screen shows its pages itself, with no text view
		if (!isComicBook()) {
			// pages zoom by pinch only in the fixed layout of a PDF
			getViewWidget().setScaleEnable(inStandardPDFMode());
			adobeView.clearCaches();
			showAdobeTextView();
		}
		// showTitle and postAction run for comics too, even though the Adobe view is not shown for
		// them.
		showTitle();
		if (postAction != null) {
			postAction.run();
		}
	}

	/**
	 * Tells why the book did not open, and closes the reader.
	 */
	private void showOpeningError(String message) {
		// Calls the action registered as "showErrorDialog" with a title, a message and the flag
		// true.
		runAction("showErrorDialog",
			myContext.getString(R.string.general_error),
			message != null ? message : myContext.getString(R.string.DL_BOOK_COULD_NOT_BE_OPENED),
			true
		);
	}

	/**
	 * The place of the page on screen: the page the Adobe view shows, or for a comic the reader
	 * library's current page.
	 */
	private String currentLocation() {
		// A comic's location comes from the native reader, because its pages are not in the Adobe
		// view.
		return isComicBook() ? getRMSDKCurrentPageLocation() : adobeView.getCurrentPagePosition();
	}

	public void storePosition() {
		final BookModel model = Model;
		if (model != null && model.Book != null && myAdobeJniInterface != null) {
			final String location = currentLocation();
			if (location != null) {
				// The three indices are -1 because only the native location string is meaningful
				// here; when there is no location, nothing is written and the previously stored
				// position stays.
				Collection.storePosition(model.Book.getId(), new ZLTextFixedPosition(-1, -1, -1, location), model.Book.getSHA256UID());
			}
		}
	}

	/**
	 * Keeps the place of the open book and counts it as read now, as the comic screen does.
	 */
	@Override
	public void onWindowClosing() {
		// The position is stored before the last-read time is set; each step is skipped on its own
		// when there is no open book.
		storePosition();
		final BookModel model = Model;
		if (model != null && model.Book != null) {
			Collection.setLastReadTime(model.Book.getId(), System.currentTimeMillis());
		}
	}

	/**
	 * Takes the title and language of the open book from its new state.
	 */
	public void onBookUpdated(Book book) {
		final BookModel model = Model;
		// Matching is by id, and only the title and language are copied into the open book's
		// object.
		if (book != null && model != null && model.Book.getId() == book.getId()) {
			model.Book.setTitle(book.getTitle());
			model.Book.setLanguage(book.getLanguage());
			showTitle();
		}
	}

	private void showTitle() {
		// The title is posted to the activity's UI thread, because openBookAt may run on another
		// thread; if there is no reading activity, nothing happens.
		final EpiReadingActivity activity = ((ZLAndroidLibrary)ZLibrary.Instance()).getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.setTitle(getTitle());
				}
			});
		}
	}

	public String getTitle() {
		final BookModel model = Model;
		return model != null && model.Book != null ? model.Book.getTitle() : "";
	}

	/**
	 * Returns a bookmark of the page on screen, named by up to maxLength characters of its text;
	 * it is not stored.
	 */
	public Bookmark addBookmark(int maxLength, boolean visible) {
		final String start = adobeView.getCurrentPagePosition();
		// Takes the text from the start of the page to the end of the current screen. Model and
		// the native interface must already be set.
		String text = myAdobeJniInterface.getTextAtLocationNative(start, myAdobeJniInterface.getEndOfCurrentScreenNative());
		if (text == null) {
			text = "";
		} else if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
		}
		// Start and end are the same position, so the bookmark marks a point rather than a range.
		final ZLTextFixedPosition position = new ZLTextFixedPosition(-1, -1, -1, start);
		return new Bookmark(
			Model.Book, "rmsdkbook", position, position,
			text.trim(), visible, "bookmark",
			adobeView.getPageNumber(ZLView.PageIndex.current),
			Model.Book.getSHA256UID()
		);
	}

	public void gotoBookmark(Bookmark bookmark) {
		// Only the start position is used, so a bookmark made by addBookmark leads back to the
		// page start it recorded.
		adobeView.gotoPageLocation(bookmark.getStartPosition().getRMSDKPosition());
	}

	public void loadTOC(TOCTree tree) {
		myAdobeJniInterface.loadTOC(tree);
	}

	/**
	 * The last entry of the table of contents that starts at or before the page on screen.
	 */
	public TOCTree getCurrentTOCElement() {
		// Later matches overwrite earlier ones, so the result is the last entry, in the tree's
		// iteration order, whose location compares at or before the current one. It is null when
		// no entry qualifies or no book is open.
		final BookModel model = Model;
		if (model == null) {
			return null;
		}
		final String location = currentLocation();
		TOCTree current = null;
		for (TOCTree tree : model.TOCTree) {
			final TOCTree.Reference reference = tree.getReference();
			// The root is skipped because it stands for the whole table and has no location of its
			// own.
			if (tree != model.TOCTree && reference != null && compareLocations(reference.RMSDK_Location, location) <= 0) {
				current = tree;
			}
		}
		return current;
	}

	public FBView getTextView() {
		final ZLView view = getCurrentView();
		// Null unless the current view is an FBView.
		return view instanceof FBView ? (FBView)view : null;
	}

	public AdobeTextView getAdobeTextView() {
		return adobeView;
	}

	public void showBookTextView() {
		setView(BookTextView);
	}

	public void showAdobeTextView() {
		setView(adobeView);
	}

	public void clearTextCaches() {
		adobeView.clearCaches();
	}

	public ColorProfile getColorProfile() {
		// Every caller gets the shared "Classic" profile.
		return ColorProfile.get("Classic");
	}

	private String fileType() {
		// Any failure, including a null Model, gives null, so the type checks below return false
		// instead of throwing.
		try {
			return Model.Book.getPlugin().supportedFileType();
		} catch (Exception e) {
			return null;
		}
	}

	private boolean isComicBook() {
		// A comic is recognised by the plugin reporting "cbr".
		return "cbr".equals(fileType());
	}

	public boolean isBookPDF() {
		return "pdf".equals(fileType());
	}

	public boolean inStandardPDFMode() {
		// Standard and reflowed PDF mode are mutually exclusive, and both are false for a file
		// that is not a PDF.
		return isBookPDF() && !Model.Book.isReflowed();
	}

	public boolean inReflowedPDFMode() {
		return isBookPDF() && Model.Book.isReflowed();
	}

	/**
	 * True while the pages go to the InkCase rather than to this device's screen.
	 */
	public boolean isReadingOnInkCase() {
		// True only when InkCase is enabled and reading on the device is off; with both options
		// on, pages stay on the device.
		return InkCaseOption.getValue() && !InkCaseReadDeviceOption.getValue();
	}

	public void vibrateDevice() {
		((Vibrator)myContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_MILLIS);
	}

	public void playPageFlipSound() {
		((AudioManager)myContext.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
	}

	public void sendBookClosingBroadcast() {
		LocalBroadcastManager.getInstance(myContext).sendBroadcast(new Intent(DropboxServiceBackup.CLOSE_BOOK_ACTION));
	}

	// ---------- the native reader library ----------

	/**
	 * Starts the reader library for pages of the screen's size, or of the InkCase's while reading
	 * on it; with reinit it restarts the running library, after a turn of the screen or a switch
	 * of device.
	 */
	public synchronized void initAdobe(boolean reinit) {
		// The very first call always initialises the reader, even when reinit is false.
		if (myAdobeJniInterface == null) {
			myAdobeJniInterface = new AdobeJniInterface(myContext);
			reinit = true;
		}
		if (reinit) {
			final int width = ZLibrary.Instance().getPixelWidth();
			final int height = ZLibrary.Instance().getPixelHeight();
			if (isReadingOnInkCase()) {
				// The result holds the width at index 0 and the height at index 1, derived from
				// the screen's pixel size.
				final int[] size = UIUtil.calculateDimensionForInkCase(myContext, width, height);
				myAdobeJniInterface.InitReader(size[0], size[1]);
			} else {
				myAdobeJniInterface.InitReader(width, height);
			}
		}
	}

	public AdobeJniInterface getAdobeJniInterface() {
		return myAdobeJniInterface;
	}

	public boolean openDocJni(String path, DRMProcessorClientListener listener) {
		// Passes the display DPI so the native reader can lay out the pages.
		return myAdobeJniInterface.openFileWithErrorListener(path, ZLibrary.Instance().getDisplayDPI(), listener);
	}

	public void closeDocJni() {
		myAdobeJniInterface.closeDoc();
	}

	public int getPageData(int type, int arg) {
		return myAdobeJniInterface.JNIGetPageData(type, arg);
	}

	public String getRMSDKCurrentPageLocation() {
		return myAdobeJniInterface.getCurrentBookmark();
	}

	public int getJNICurrentPageNum() {
		return myAdobeJniInterface.getCurrentPageNum();
	}

	public int getJNITotalPageNum() {
		return myAdobeJniInterface.getTotalPageNum();
	}

	public boolean goToRMSDKBookmark(String location) {
		return myAdobeJniInterface.gotoBookmark(location);
	}

	public boolean isBookAtBegin() {
		return myAdobeJniInterface.JNIisBookAtBegin();
	}

	public boolean isBookAtEnd() {
		return myAdobeJniInterface.JNIisBookAtEnd();
	}

	@Override
	public int compareLocations(String first, String second) {
		// The result is compared with 0; getCurrentTOCElement treats a result of 0 or less as
		// "first is at or before second".
		return myAdobeJniInterface.compareLocationsNative(first, second);
	}

	@Override
	public AdobeLocation getLocationFromBookmark(String bookmark) {
		try {
			// Any failure of the native lookup becomes an IllegalArgumentException that names the
			// string which could not be read.
			return new AdobeLocation(myAdobeJniInterface.getLocationFromBookmarkNative(bookmark));
		} catch (Exception e) {
			throw new IllegalArgumentException("not a location: " + bookmark, e);
		}
	}

	@Override
	public AdobeRangeInfo getRangeInfo(AdobeLocation start, AdobeLocation end) {
		return new AdobeRangeInfo(myAdobeJniInterface.getRangeInfoNative(start.getHandle(), end.getHandle()));
	}

	public float getViewWidgetMovePosX() {
		return getViewWidget().getMovePosX();
	}

	public float getViewWidgetMovePosY() {
		return getViewWidget().getMovePosY();
	}

	public String hitTest(float x, float y, int type) {
		return myAdobeJniInterface.hitTestNative(x, y, type);
	}

	/**
	 * The links of the reader library's current page, the ones into the book first.
	 */
	public AdobeRMLinkInfo[] getPageLinks() {
		final AdobeRMLinkInfo[] internal = myAdobeJniInterface.getInternalLinksNative();
		final AdobeRMLinkInfo[] external = myAdobeJniInterface.getExternalLinksNative();
		// When one list is null the other is returned as it is, possibly null as well. With 2
		// internal and 3 external links the result has 5 entries, with the internal ones at
		// indices 0 and 1.
		if (internal == null) {
			return external;
		} else if (external == null) {
			return internal;
		}
		final AdobeRMLinkInfo[] links = new AdobeRMLinkInfo[internal.length + external.length];
		System.arraycopy(internal, 0, links, 0, internal.length);
		System.arraycopy(external, 0, links, internal.length, external.length);
		return links;
	}

	/**
	 * Searches the whole book from its start; null when nothing is found.
	 */
	public AdobeSearchResult[] searchText(String text, boolean caseSensitive, boolean wholeWord) {
		return myAdobeJniInterface.searchText(text, true, true);
	}

	/**
	 * Sets the text size, with the file of the chosen family when it is a downloaded one; a system
	 * family goes as null, the reader library's own font.
	 */
	public void setEPUBFontSize(int size) {
		// The size is passed as a string, together with the font file path or null.
		final File font = AndroidFontUtil.fontFile(ZLTextStyleCollection.Instance().getBaseStyle().getFontFamily());
		myAdobeJniInterface.JNISetFont(String.valueOf(size), font != null ? font.getPath() : null);
	}

	/**
	 * Sets the text size of reflowed PDF, in percent of the base font size.
	 */
	public void zoomReflowPDF(int percent) {
		// The multiplication comes before the division, so only the final result is truncated: a
		// base size of 15 at 90 percent gives 1350 / 100 = 13.
		setEPUBFontSize(ZLTextStyleCollection.Instance().getBaseStyle().getFontSize() * percent / 100);
	}

	public boolean zoomPDF(float zoom) {
		return myAdobeJniInterface.zoom(zoom);
	}

	public void reflowPDF(boolean reflow) {
		myAdobeJniInterface.setReflow(reflow);
	}

	public void setRMSDKBookMargins() {
		// The argument order is top, bottom, left, right, which differs from the order the fields
		// are declared in.
		myAdobeJniInterface.JNISetMargins(
			TopMarginOption.getValue(), BottomMarginOption.getValue(),
			LeftMarginOption.getValue(), RightMarginOption.getValue()
		);
	}

	public String[] getAdobeBookInfoCover(String bookPath, String coverPath) {
		return myAdobeJniInterface.JNIGetBookCoverAndInfo(bookPath, coverPath);
	}

	// ---------- the DRM of the reader library ----------

	public boolean isDeviceActivated() {
		return myAdobeJniInterface.isActivated();
	}

	public int activateDevice(String user, String password, DRMProcessorClientListener listener, String authProvider) {
		// Returns the native reader's result code unchanged; progress and outcome also arrive
		// through the listener.
		return myAdobeJniInterface.activate(user, password, listener, authProvider);
	}

	public void deActivateDevice() {
		myAdobeJniInterface.deactivate();
	}

	public DRMActivationRecord[] getListOfActivations() {
		return myAdobeJniInterface.JNIGetListOfActivations();
	}

	public int fulfillAcsm(String acsmPath, DRMProcessorClientListener listener) {
		// Returns the native reader's result code unchanged; the listener receives the events of
		// the download.
		return myAdobeJniInterface.downloadFileFromAcsm(acsmPath, listener);
	}

	public boolean unRegisterListenerFromJNIInterface(DRMProcessorClientListener listener) {
		return myAdobeJniInterface.unRegisterListener(listener);
	}

	// ---------- background work of the reader library ----------

	public void executeRMSDKOperation(FutureTask<?> task) {
		// Tasks run one at a time in the order they are submitted, on the single thread, and the
		// queue has no limit.
		myRMSDKExecutor.execute(task);
	}

	public Future<String> submitThumbnailOperation(Callable<String> operation) {
		// Returns the Future that the executor creates for the operation, from which the caller
		// can later collect the String result.
		return myThumbnailExecutor.submit(operation);
	}

	/**
	 * Pauses the cover pool while the library is not shown. The covers themselves run on the
	 * native thread and are not held.
	 */
	public void pauseNonVitalExecutors() {
		myThumbnailExecutor.pause();
	}

	public void resumeNonVitalExecutors() {
		// Undoes pauseNonVitalExecutors, so the thumbnail executor takes its queued work up again.
		myThumbnailExecutor.resume();
	}
}
