/*
 * Abstract base for reading activities. It holds intent keys and request and result codes, plus
 * shared helpers to find a book for a file, set screen and button brightness, and manage a wake
 * lock. The wake lock is made in two steps: switchWakeLock(true) only raises a flag, and a later
 * createWakeLock builds and acquires the lock, while switchWakeLock(false) releases it. Subclasses
 * supply the dialogs, refresh, ink-case job queuing and bar hiding.
 */
package com.lanvotor.android.epireader;

import android.graphics.Color;
import android.os.PowerManager;
import android.view.WindowManager;

import com.welvanex.epireader.EpiTrackedFragmentActivity;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidLibrary;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

public abstract class EpiReadingActivity extends EpiTrackedFragmentActivity {

	public static final String ACTION_OPEN_BOOK = "android.epiReader.action.VIEW";
	public static final String BOOK_KEY = "epiReader.book";
	public static final String BOOKMARK_KEY = "epiReader.bookmark";

	public static final String SHOW_ERROR_BOX = "showErrorBox";
	public static final String SHOW_ERROR_BOX_TITLE = "showErrorBoxTitle";
	public static final String SHOW_ERROR_BOX_MSG = "showErrorBoxMSG";
	public static final String SHOW_ERROR_BOX_EXIT = "showErrorBoxdismiss";

	public static final int TOC_REQUEST = 3;
	public static final int REQUEST_PREFERENCES = 1;
	public static final int REQUEST_CANCEL_MENU = 2;

	public static final int RESULT_DO_NOTHING = RESULT_FIRST_USER;
	public static final int RESULT_REPAINT = RESULT_FIRST_USER + 1;
	public static final int RESULT_RELOAD_BOOK = RESULT_FIRST_USER + 2;

	protected static final String PLUGIN_ACTION_PREFIX = "___";
	protected static final int ACTION_BAR_COLOR = Color.DKGRAY;
	public volatile boolean canSend = true;

	private PowerManager.WakeLock myWakeLock;
	private boolean myWakeLockToCreate;
	protected boolean myStartTimer;


	/**
	 * Tries the file itself in the collection first. For an archive with no direct match, it
	 * returns the book of the first child entry the collection knows, and otherwise returns null.
	 */
	protected Book createBookForFile(ZLFile file, EpiReaderApp epiReader) {

		LogUtil.i("createBookForFile :  ",""+file);

		if (file == null) {
			return null;
		}
		Book book = epiReader.Collection.getBookByFile(file);

		LogUtil.i("createBookForFile :  ",""+book);
		if (book != null) {
			return book;
		}
		if (file.isArchive()) {
			for (ZLFile entry : file.children()) {
				book = epiReader.Collection.getBookByFile(entry);
				if (book != null) {
					return book;
				}
			}
		}
		return null;
	}

	protected static ZLAndroidLibrary getZLibrary() {
		return (ZLAndroidLibrary) ZLAndroidLibrary.Instance();
	}

	/**
	 * Whichever thread runs the returned runnable, dictionary set-up and hideBars are posted to
	 * the UI thread.
	 */
	protected Runnable getPostponedInitAction() {
		return new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {

						DictionaryUtil.init(EpiReadingActivity.this);
						hideBars();

					}
				});
			}
		};
	}

	/**
	 * Clamps to 1..100, so the window never gets 0.0f brightness; for example 150 becomes 100 and
	 * sets 1.0f. The clamped value is also stored in the library option.
	 */
	public void setScreenBrightness(int percent) {
		if (percent < 1) {
			percent = 1;
		} else if (percent > 100) {
			percent = 100;
		}
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.screenBrightness = percent / 100.0f;
		getWindow().setAttributes(attrs);
		getZLibrary().ScreenBrightnessLevelOption.setValue(percent);
	}

	public int getScreenBrightness() {
		int level = (int) (100 * getWindow().getAttributes().screenBrightness);
		// A negative window value, meaning no override is set, reads as 50; for example 0.42f
		// reads back as 42.
		return (level < 0) ? 50 : level;
	}

	protected void setButtonLight(boolean enabled) {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// -1.0f leaves button lights to the system, and 0.0f turns them off.
		attrs.buttonBrightness = enabled ? -1.0f : 0.0f;
		getWindow().setAttributes(attrs);
	}

	public final void createWakeLock(EpiReaderApp epiReader) {
		// The flag is checked again inside the monitor, so two concurrent callers cannot both
		// create and acquire a lock.
		if (myWakeLockToCreate) {
			synchronized (this) {
				if (myWakeLockToCreate) {
					myWakeLockToCreate = false;
					// Ink-case reading takes a partial lock, which keeps the CPU awake without
					// forcing the screen on.
					if(epiReader.isReadingOnInkCase()){
						myWakeLock =
							((PowerManager)getSystemService(POWER_SERVICE))
							.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EpiReader");

					}
					else{
						myWakeLock =
							((PowerManager)getSystemService(POWER_SERVICE))
							.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "EpiReader");
					}
					myWakeLock.acquire();
				}
			}
		}
		// This is a one-shot request: the timer starts once, and the flag clears.
		if (myStartTimer) {
			epiReader.startTimer();
			myStartTimer = false;
		}
	}

	protected final void switchWakeLock(boolean on) {
		if (on) {
			if (myWakeLock == null) {
				myWakeLockToCreate = true;
			}
		} else {
			// Releasing and nulling happen under the monitor, so a later switch on followed by
			// createWakeLock builds a fresh lock.
			if (myWakeLock != null) {
				synchronized (this) {
					if (myWakeLock != null) {
						myWakeLock.release();
						myWakeLock = null;
					}
				}
			}
		}
	}
	public abstract void showErrorDialog(
			String title, String message, boolean exitOnDismiss);
	
	public abstract void refresh();
	
	public abstract void queueInkCaseJob(String jobID, Runnable runnable);

	public abstract void showFirstSendingDialog();
	public abstract void showConfirmDialog(String title, String message, String btn1text, Runnable action1, String btn2text, Runnable action2);

	protected abstract void hideBars();
}
