/*
 * Runs the reading screen. It reuses the shared EpiReaderApp or creates one, registers named
 * actions on it, binds the book collection service, and opens the book from the launching intent
 * once the binding is ready. Lifecycle callbacks switch the wake lock, brightness, broadcast
 * receivers and popups, while hideBars and showBars move between full-screen reading and the
 * action bar with its menu popup. InkCase key broadcasts turn pages or start page sharing.
 * Send-result broadcasts drain an insertion-ordered job queue keyed by file name and drive a
 * single progress dialog, whose dismissal is timed through the app's timer.
 */
package com.lanvotor.android.epireader;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.welvanex.epireader.BookInfoActivity;
import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.StorageUtil;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.welvanex.inkcaseLib.InkCase;
import com.lanvotor.android.epireader.api.ApiServerImplementation;
import com.lanvotor.android.epireader.api.PluginApi;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.application.ZLApplication;
import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epilibrary.ui.android.application.ZLAndroidApplicationWindow;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidApplication;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidLibrary;
import com.lanvotor.epilibrary.ui.android.view.AndroidFontUtil;
import com.lanvotor.epilibrary.ui.android.view.ZLAndroidWidget;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.book.SerializerUtil;
import com.lanvotor.epireader.bookmodel.BookModel;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public final class EpiReader extends EpiReadingActivity implements ShowTOCFragment.TOCCallBacks
{

	/**
	 * Book and bookmark travel as serialized strings in the extras, and openBook deserializes them
	 * again. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing EpiReader in the
	 * task. An instance that gets this intent in onNewIntent treats ACTION_OPEN_BOOK as a forced
	 * reopen.
	 */
	public static void openBookActivity(Context context, Book book, Bookmark bookmark)
	{
		context.startActivity(new Intent(context, EpiReader.class).setAction(ACTION_OPEN_BOOK).putExtra(BOOK_KEY, SerializerUtil.serialize(book)).putExtra(BOOKMARK_KEY, SerializerUtil.serialize(bookmark))
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * This is the process-wide application object. onCreate takes it from EpiReaderApp.Instance()
	 * when one exists and builds a new one only otherwise. Actions, popups, the collection and the
	 * timer used for dialog dismissal all hang off it.
	 */
	private EpiReaderApp myEpiReaderApp;
	private ZLAndroidWidget myMainView;

	private MenuItem searchMenuItem;
	private MenuItem bookmarkMenuItem;
	private MenuItem reflowMenuItem;
	/**
	 * These are snapshots of the status bar and action bar options taken in onCreate. onStart
	 * compares them with the current option values and restarts the activity when they differ,
	 * because the action bar overlay feature is requested only in onCreate.
	 */
	private boolean myShowStatusBarFlag;
	private boolean myShowActionBarFlag;
	/**
	 * addMenuItem passes this to the main window. showBars sets it to true, and hideBars sets it
	 * to false when it actually hides the action bar.
	 */
	private boolean myActionBarIsVisible;
	/**
	 * Non-null only while the reading menu opened by showBars is up. barsAreShown, refresh,
	 * hideBars and hideMenuPopup all key off it.
	 */
	private EpiReadingMenuPopup mEpiReadingMenuPopup;
	private RelativeLayout myRootView;

	// Pages share to InkCase variables
	private SharePageToInkCasePopup mSharePageToInkCasePopup;

	/**
	 * Holds the most recently built error or confirm dialog. onPause dismisses it and clears the
	 * field.
	 */
	private QustomDialogBuilder alertDialog;

	/**
	 * Guarded by its own monitor. initPluginActions removes one app action per entry, named
	 * PLUGIN_ACTION_PREFIX plus the entry's index.
	 */
	private final List<PluginApi.ActionInfo> myPluginActions = new LinkedList<PluginApi.ActionInfo>();

	/**
	 * Registered in onResume and unregistered in onPause, so it only runs while the activity is in
	 * the foreground.
	 */
	private BroadcastReceiver myIntentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The filter from onResume holds only SHOW_ERROR_BOX and ACTION_BATTERY_CHANGED, so
			// every other action reaching this branch is a battery update.
			if (intent.getAction().equalsIgnoreCase(SHOW_ERROR_BOX))
			{
				String title = intent.getStringExtra(SHOW_ERROR_BOX_TITLE);
				String msg = intent.getStringExtra(SHOW_ERROR_BOX_MSG);
				showErrorDialog(title, msg, intent.getBooleanExtra(SHOW_ERROR_BOX_EXIT, false));
			} else
			{
				// The level defaults to 100 when the extra is missing. While reading on the case
				// the wake lock is always held. Otherwise it is held only with window focus and a
				// level above the turn-off threshold. For example, with a threshold of 50 and a
				// level of 40, 50 < 40 is false and the lock is released.
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
				ZLAndroidApplication application = (ZLAndroidApplication) getApplication();
				application.myMainWindow.setBatteryLevel(level);
				if (myEpiReaderApp.isReadingOnInkCase())
				{
					switchWakeLock(true);
				} else
				{
					switchWakeLock(
							hasWindowFocus() && getZLibrary().BatteryLevelToTurnScreenOffOption.getValue() < level);
				}
			}
		}
	};

	/**
	 * Registered in onCreate and unregistered only in doCleanUp from onDestroy. It therefore keeps
	 * handling case keys and send results while the activity is paused or stopped.
	 */
	private BroadcastReceiver inkCaseKeyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(InkCase.KEY_EVENTS))
			{
				// A missing key code defaults to -1, and the keyCode > -1 check skips it.
				int keyCode = intent.getIntExtra(InkCase.EXTRA_KEYCODE, -1);
				LogUtil.e("ZLAndroidActvity", "Inkcase broadcast recieved " + keyCode);
				if (keyCode > -1)
				{
					// InkCase device key codes
					switch (keyCode)
					{
					case InkCase.KeyCode.LEFT:

						// The page turns even when the phone screen is off. In that case the new
						// position is stored right away.
						myEpiReaderApp.runAction("previousPage", false);
						PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
						if (!powerManager.isScreenOn())
						{
							myEpiReaderApp.storePosition();
						}
						break;

					case InkCase.KeyCode.RIGHT:
						myEpiReaderApp.runAction("nextPage", false);
						PowerManager powerManager2 = (PowerManager) getSystemService(Context.POWER_SERVICE);
						if (!powerManager2.isScreenOn())
						{
							myEpiReaderApp.storePosition();
						}

						break;
					// Requests are served only while the sharePage action is enabled. The progress
					// text change is posted through runOnUiThread. Title, position and request
					// index are passed to sharePage in that order.
					case InkCase.Function.REQUEST_DATA:
						if (myEpiReaderApp.isActionEnabled("sharePage"))
						{
							if (progressDialog != null)
							{
								runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										progressDialog.setMessage(getString(R.string.sending));

									}
								});
							}
							String pos = intent.getStringExtra(InkCase.EXTRA_CURRENT_PAGE_POS);
							String index = intent.getStringExtra(InkCase.EXTRA_REQUEST_INDEX);
							String title = intent.getStringExtra(InkCase.EXTRA_BOOK_TITLE);
							LogUtil.i("request data", "index " + index);
							myEpiReaderApp.runAction("sharePage", title, pos, index);
						} else
						{
							LogUtil.i("ZLAndroidActvity", "ignore broadcast");
						}
						break;

					}
				}
			} else if (intent.getAction().equals(InkCase.ACTION_SEND_RESULT))
			{
				canSend = true;
				if (progressDialog != null) scheduleDismiss(2000);
				inkcaseJobsQueue.remove(intent.getStringExtra(InkCase.EXTRA_FILENAME));
				int error = intent.getIntExtra(InkCase.EXTRA_SEND_RESULT, InkCase.RESULT_SEND_FAIL);
				switch (error)
				{
				case InkCase.RESULT_SEND_SUCCESS:
					// run next job in the queue.
					Runnable job = dequeueInkCaseJob();
					if (job != null)
					{
						job.run();
					}
					break;
				case InkCase.RESULT_SEND_FAIL:
				case InkCase.RESULT_OPP_ERROR:
				case InkCase.RESULT_LIMIT_SEND:
				case InkCase.RESULT_VERIFY_FAILED:
					// Every listed failure closes the progress dialog at once and shows an error
					// whose dismissal finishes the activity.
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					showErrorDialog(getString(R.string.general_error), getString(R.string.inkcase_send_error), true);
					break;
				}

				LogUtil.i("EpiReader", "Received broadcast from companion: com.Inkcase.SEND_RESULT");
				LogUtil.i("EpiReader", "file name: " + intent.getStringExtra(InkCase.EXTRA_FILENAME));
			}
		}
	};

	/**
	 * Volatile because it is written by the send-result receiver and read by dismissRunnable when
	 * the timer fires.
	 */
	public volatile boolean canSend = true;

	/**
	 * A LinkedHashMap keeps insertion order. Putting a file name that is already present replaces
	 * its job but keeps its original place in the queue.
	 */
	private LinkedHashMap<String, Runnable> inkcaseJobsQueue = new LinkedHashMap<String, Runnable>();

	/**
	 * At most one progress dialog is kept. showFirstSendingDialog replaces any earlier one, and
	 * each dismissal path sets the field back to null.
	 */
	ProgressDialog progressDialog;

	/**
	 * Volatile because openBook writes it on the background thread started in onStart, and
	 * onConfigurationChanged reads it on the UI thread.
	 */
	private volatile Book myBook;

	/**
	 * Run by the app timer after scheduleDismiss. It closes the progress dialog only when canSend
	 * is true; otherwise the dialog stays until the next scheduled run or a failure result.
	 */
	Runnable dismissRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			LogUtil.i("EpiReader", "running " + dismissRunnable);
			if (canSend && progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}

		}
	};

	/**
	 * Synchronized because the onStart thread and the onNewIntent binding callback can both call
	 * it. Without force it does nothing once a book is set, so later starts of the same instance
	 * keep the open book. The serialized book extra wins; the intent's data path is used only when
	 * that extra yields nothing. The bookmark may be null. When no book can be made, an error
	 * dialog naming the path appears and finishes the activity on dismiss.
	 */
	private synchronized void openBook(Intent intent, final Runnable postAction, boolean force)
	{
		LogUtil.e("openBook", "mybook is " + myBook + " force " + force);
		LogUtil.i("intent ", "intent is " + intent);
		if (force || myBook == null)
		{

			final Bookmark bookmark;
			String debugMsg = null;
			myBook = SerializerUtil.deserializeBook(intent.getStringExtra(BOOK_KEY));
			bookmark = SerializerUtil.deserializeBookmark(intent.getStringExtra(BOOKMARK_KEY));

			if (myBook == null)
			{
				final Uri data = intent.getData();
				if (data != null)
				{
					debugMsg = data.getPath();
					myBook = createBookForFile(ZLFile.createFileByPath(data.getPath()), myEpiReaderApp);
				}
			}
			if (myBook != null)
			{
				myEpiReaderApp.openBook(myBook, bookmark, postAction);
			} else
			{
				showErrorDialog(getString(R.string.general_error), getString(R.string.file_error) + debugMsg, true);
			}
		}
	}

	/**
	 * onStart passes this as the postAction to openBook. Whatever thread invokes it, the
	 * dictionary setup and hideBars are posted to the UI thread.
	 */
	@Override
	protected Runnable getPostponedInitAction()
	{
		return new Runnable()
		{

			@Override
			public void run()
			{

				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						DictionaryUtil.init(EpiReader.this);
						hideBars();

					}
				});

			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LogUtil.e("EpiReader", "onCreate");
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, which comes a few lines
		// later.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		ZLAndroidLibrary zlibrary = getZLibrary();

		// When the action bar is not kept shown, it is requested as an overlay so that it appears
		// over the page instead of resizing it.
		if (!zlibrary.ShowActionBarOption.getValue())
		{
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}

		setContentView(R.layout.main);
		myRootView = (RelativeLayout) findViewById(R.id.root_view);
		myMainView = (ZLAndroidWidget) findViewById(R.id.main_view);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		// The root stays fully transparent for three seconds after creation. onResume checks the
		// alpha to skip hideBars during that window.
		myRootView.setAlpha(0f);
		Handler h = new Handler();
		h.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				myRootView.setAlpha(1f);

			}
		}, 3000);
		zlibrary.setActivity(this);
		myEpiReaderApp = (EpiReaderApp) EpiReaderApp.Instance();
		// A new app is built only when no instance exists. onCreate always passes a
		// BookCollectionShadow, which getCollection later casts back to.
		if (myEpiReaderApp == null)
		{
			myEpiReaderApp = new EpiReaderApp(this, new BookCollectionShadow());
		}

		getCollection().bindToService(this, null);

		// Clearing the book makes the non-forced openBook in onStart open this intent's book for
		// the new instance.
		myBook = null;

		final ZLAndroidApplication androidApplication = (ZLAndroidApplication) getApplication();
		// The main window is created once per process, and initWindow runs only with that first
		// creation.
		if (androidApplication.myMainWindow == null)
		{
			androidApplication.myMainWindow = new ZLAndroidApplicationWindow(myEpiReaderApp);
			myEpiReaderApp.initWindow();
		}

		myShowStatusBarFlag = zlibrary.ShowStatusBarOption.getValue();
		myShowActionBarFlag = zlibrary.ShowActionBarOption.getValue();
		myActionBarIsVisible = myShowActionBarFlag;

		ActionBar actionBar = getSupportActionBar();
		// The mask covers both flags while the value sets only DISPLAY_SHOW_CUSTOM. The custom
		// title view is shown and the default title is turned off.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			actionBar.setDisplayUseLogoEnabled(false);
		}
		TextView abTitle = (TextView) getLayoutInflater().inflate(R.layout.title_view, null);
		abTitle.setTextColor(Color.WHITE);

		abTitle.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				myEpiReaderApp.runAction("bookInfo");
			}
		});

		actionBar.setCustomView(abTitle);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));

		// The action bar starts hidden; showBars brings it up.
		actionBar.hide();
		setTitle(myEpiReaderApp.getTitle());
		// Each popup is created only when the app has none with that ID. onStart fetches both by
		// ID and casts them without a null check.
		if (myEpiReaderApp.getPopupById(TextSearchPopup.ID) == null)
		{
			new TextSearchPopup(myEpiReaderApp);
		}
		if (myEpiReaderApp.getPopupById(SelectionPopup.ID) == null)
		{
			new SelectionPopup(myEpiReaderApp);
		}

		// These ids are the strings that runAction and the menu use throughout this class, such as
		// "nextPage", "previousPage", "sharePage" and "bookInfo".
		myEpiReaderApp.addAction("library", new ShowLibraryAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("preferences", new ShowPreferencesAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("bookInfo", new ShowBookInfoAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("toc", new ShowTOCAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("bookmarks", new BookmarksAction(this, myEpiReaderApp));

		myEpiReaderApp.addAction("networkLibrary", new ShowNetworkLibraryAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("toggleBars", new ToggleBarsAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("search", new SearchAction(this, myEpiReaderApp));

		myEpiReaderApp.addAction("shareBook", new ShareBookAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("sharePage", new SharePageToInkCaseAction(this, myEpiReaderApp));

		myEpiReaderApp.addAction("selectionShowPanel", new SelectionShowPanelAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("selectionHidePanel", new SelectionHidePanelAction(this, myEpiReaderApp));

		myEpiReaderApp.addAction("selectionCopyToClipboard",
				new SelectionCopyAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("selectionShare", new SelectionShareAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("selectionTranslate", new SelectionTranslateAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("selectionBookmark", new SelectionBookmarkAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("deletHighlight", new SelectionDeleteAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("editHighlight", new SelectionDeleteAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("deletHighlight", new SelectionDeleteAction(this, myEpiReaderApp));

		myEpiReaderApp.addAction("processHyperlink", new ProcessHyperlinkAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("adobeHyperlink", new AdobeHyperlinkAction(this, myEpiReaderApp));

		myEpiReaderApp.addAction("cancelMenu", new ShowCancelMenuAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("screenOrientationSystem",
				new SetScreenOrientationAction(this, myEpiReaderApp, "system"));
		myEpiReaderApp.addAction("screenOrientationSensor",
				new SetScreenOrientationAction(this, myEpiReaderApp, "sensor"));
		myEpiReaderApp.addAction("screenOrientationPortrait",
				new SetScreenOrientationAction(this, myEpiReaderApp, "portrait"));
		myEpiReaderApp.addAction("screenOrientationLandscape",
				new SetScreenOrientationAction(this, myEpiReaderApp, "landscape"));
		myEpiReaderApp.addAction("showDownloadFontPage", new ShowFontDownloadAction(this, myEpiReaderApp));

		myEpiReaderApp.addAction("reflowPDF", new PDFReflowAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("hideMenuPopup", new HideMenuPopupAction(this, myEpiReaderApp));

		myEpiReaderApp.addAction("exit", new ExitAction(this, myEpiReaderApp));

		myEpiReaderApp.addAction("nextPage", new TurnPageAction(this, myEpiReaderApp, true));
		myEpiReaderApp.addAction("previousPage", new TurnPageAction(this, myEpiReaderApp, false));
		myEpiReaderApp.addAction("showErrorDialog", new ShowErrorDialogAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("inkCaseClearCache", new InkCaseClearCacheAction(this, myEpiReaderApp));
		myEpiReaderApp.addAction("inkcaseConfirm", new SharePageToInkCaseConfirmAction(this, myEpiReaderApp));
		// The reverse orientations are registered only where supported. setRelevantOrientation
		// checks the same condition before running them.
		if (ZLibrary.Instance().supportsAllOrientations())
		{
			myEpiReaderApp.addAction("screenOrientationReversePortrait",
					new SetScreenOrientationAction(this, myEpiReaderApp,
							"reversePortrait"));
			myEpiReaderApp.addAction("screenOrientationReverseLandscape",
					new SetScreenOrientationAction(this, myEpiReaderApp,
							"reverseLandscape"));
		}
		myEpiReaderApp.addAction("toggleMainWindow", new ToggleMainWindowAction(this, myEpiReaderApp));
		// Unlike myIntentReceiver, this receiver stays registered for the whole life of the
		// activity.
		IntentFilter f = new IntentFilter();
		f.addAction(InkCase.KEY_EVENTS);
		f.addAction(InkCase.ACTION_SEND_RESULT);
		registerReceiver(inkCaseKeyReceiver, f);

		// Paints an empty page while the book is still loading in onStart.
		myEpiReaderApp.getViewWidget().paintBlank();
	}

	public ZLAndroidWidget getMainView()
	{
		return myMainView;
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		final String action = intent.getAction();
		final Uri data = intent.getData();
		// An intent relaunched from history is not treated as a request to open a book again.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
		{
			super.onNewIntent(intent);
		} else if (Intent.ACTION_VIEW.equals(action) && data != null && "EpiReader-action".equals(data.getScheme()))
		{
			myEpiReaderApp.runAction(data.getEncodedSchemeSpecificPart(), data.getFragment());
		} else if (Intent.ACTION_VIEW.equals(action) || ACTION_OPEN_BOOK.equals(action))
		{
			// Opening waits for the collection binding and uses force, so it replaces whatever
			// book is currently open.
			getCollection().bindToService(this, new Runnable()
			{
				@Override
				public void run()
				{
					openBook(intent, null, true);
				}
			});
		} else if (Intent.ACTION_SEARCH.equals(action))
		{
			final String pattern = intent.getStringExtra(SearchManager.QUERY);

			// The search runs inside UIUtil.wait, and every UI change is posted back with
			// runOnUiThread. initPosition is called before searching. A search result of 0 means
			// no match. In that case StartPosition is cleared after the error message.
			final Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					final TextSearchPopup popup = (TextSearchPopup) myEpiReaderApp
							.getPopupById(TextSearchPopup.ID);
					popup.initPosition();
					myEpiReaderApp.TextSearchPatternOption.setValue(pattern);
					final boolean found = myEpiReaderApp.getTextView().search(pattern, true, false, false, false) != 0;
					if (found)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								myEpiReaderApp.showPopup(popup.getId());
								hideBars();
							}
						});
					} else
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								UIUtil.showErrorMessage(EpiReader.this, "textNotFound");
								popup.StartPosition = null;
							}
						});
					}
				}
			};
			UIUtil.wait("search", runnable, this);
		} else
		{
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onStart()
	{
		LogUtil.e("EpiReader", "onStart");
		super.onStart();

		// The book is opened on a new thread after the binding completes, so loading does not
		// block the UI thread. The view is repainted once right away and again after openBook
		// returns.
		getCollection().bindToService(this, new Runnable()
		{
			@Override
			public void run()
			{
				new Thread()
				{
					@Override
					public void run()
					{
						openBook(getIntent(), getPostponedInitAction(), false);
						myEpiReaderApp.getViewWidget().repaint();
					}
				}.start();
				myEpiReaderApp.getViewWidget().repaint();
			}
		});
		initPluginActions();

		final ZLAndroidLibrary zlibrary = (ZLAndroidLibrary) ZLibrary.Instance();
		// Changing either bar option since onCreate restarts the activity with a copy of its
		// intent, so that the window features are requested again.
		if (zlibrary.ShowStatusBarOption.getValue() != myShowStatusBarFlag
				|| zlibrary.ShowActionBarOption.getValue() != myShowActionBarFlag)
		{
			finish();
			startActivity(new Intent(getIntent()).setClass(this, this.getClass()));
		}
		setRelevantOrientation();
		((PopupPanel) myEpiReaderApp.getPopupById(TextSearchPopup.ID)).setPanelInfo(this, myRootView);
		((PopupPanel) myEpiReaderApp.getPopupById(SelectionPopup.ID)).setPanelInfo(this, myRootView);
	}

	/**
	 * Uses the same wake-lock rule as the battery branch of myIntentReceiver, but with the app's
	 * stored battery level.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (myEpiReaderApp.isReadingOnInkCase())
		{
			switchWakeLock(hasFocus);
		} else
		{
			switchWakeLock(hasFocus && (getZLibrary().BatteryLevelToTurnScreenOffOption.getValue() < myEpiReaderApp
					.getBatteryLevel()));
		}
	}

	/**
	 * With two entries, for example, this removes PLUGIN_ACTION_PREFIX + 0 and
	 * PLUGIN_ACTION_PREFIX + 1, clears the list and rebuilds the options menu. An empty list
	 * returns early without touching the menu.
	 */
	protected void initPluginActions()
	{
		synchronized (myPluginActions)
		{
			if (myPluginActions.isEmpty())
			{
				return;
			}
			int index = 0;
			while (index < myPluginActions.size())
			{
				myEpiReaderApp.removeAction(PLUGIN_ACTION_PREFIX + index++);
			}
			myPluginActions.clear();
			invalidateOptionsMenu();
		}
	}

	@Override
	protected void onResume()
	{
		LogUtil.e("EpiReader", "onResume");
		super.onResume();

		myStartTimer = true;
		// A stored level of 0 means automatic brightness. setScreenBrightness never stores 0
		// because it clamps to at least 1.
		final int brightnessLevel = getZLibrary().ScreenBrightnessLevelOption.getValue();
		if (brightnessLevel != 0)
		{
			setScreenBrightness(brightnessLevel);
		} else
		{
			setScreenBrightnessAuto();
		}
		if (getZLibrary().DisableButtonLightsOption.getValue())
		{
			setButtonLight(false);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(SHOW_ERROR_BOX);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so it arrives as soon as the receiver is
		// registered and the wake lock is recomputed right away.
		registerReceiver(myIntentReceiver, filter);

		PopupPanel.restoreVisibilities(myEpiReaderApp);
		// The alpha is still 0 during the first three seconds after onCreate, so hideBars is
		// skipped on that first resume.
		if (myRootView.getAlpha() > 0)
		{
			hideBars();
		}
		ApiServerImplementation.sendEvent(this, "startReading");

		// After binding, the book is fetched again by id from the collection and reapplied, so
		// changes made while the activity was in the background take effect.
		getCollection().bindToService(this, new Runnable()
		{
			@Override
			public void run()
			{
				final BookModel model = myEpiReaderApp.Model;
				if (model != null && model.Book != null)
				{
					onPreferencesUpdate(myEpiReaderApp.Collection.getBookById(model.Book.getId()));
				}
			}
		});

		showInkCaseMenu();

	}

	@Override
	protected void onPause()
	{
		LogUtil.e("EpiReader", "onPause");

		// The IllegalArgumentException raised when the receiver was not registered is ignored, so
		// pausing never fails on it.
		try
		{
			unregisterReceiver(myIntentReceiver);
		} catch (IllegalArgumentException e)
		{

		}
		myEpiReaderApp.stopTimer();
		if (getZLibrary().DisableButtonLightsOption.getValue())
		{
			setButtonLight(true);
		}
		// The alertDialog is dismissed and cleared so no dialog stays tied to a paused activity.
		myEpiReaderApp.onWindowClosing();
		if (alertDialog != null) alertDialog.dismiss();
		alertDialog = null;
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		LogUtil.e("EpiReader", "onStop");
		ApiServerImplementation.sendEvent(this, "stopReading");
		// The popup windows are removed here; onStart gives them a root view again through
		// setPanelInfo.
		PopupPanel.removeAllWindows(myEpiReaderApp, this);

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		LogUtil.e("EpiReader", "onDestroy");
		getCollection().unbind(this);
		LogUtil.e("Unbinding service", "unbinding service");
		// isFinishing tells a real close apart from a teardown for recreation. Only a real close
		// deletes cached pages and clears the job queue.
		doCleanUp(isFinishing());
		super.onDestroy();

	}

	@Override
	public void onLowMemory()
	{
		// Does the same window-closing work as onPause.
		myEpiReaderApp.onWindowClosing();
		super.onLowMemory();
	}

	@Override
	public boolean onSearchRequested()
	{
		// The active popup is hidden while the system search is up and shown again if the search
		// is cancelled. The listener then removes itself so it fires only once. The search starts
		// prefilled with the last pattern.
		final ZLApplication.PopupPanel popup = myEpiReaderApp.getActivePopup();
		myEpiReaderApp.hideActivePopup();
		final SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
		manager.setOnCancelListener(new SearchManager.OnCancelListener()
		{
			@Override
			public void onCancel()
			{
				if (popup != null)
				{
					myEpiReaderApp.showPopup(popup.getId());
				}
				manager.setOnCancelListener(null);
			}
		});
		startSearch(myEpiReaderApp.TextSearchPatternOption.getValue(), true, null, false);
		return true;
	}

	public void showSelectionPanel()
	{
		// The selection popup is placed relative to the vertical range of the current selection
		// before it is shown.
		final ZLView view = myEpiReaderApp.getCurrentView();
		((SelectionPopup) myEpiReaderApp.getPopupById(SelectionPopup.ID)).move(view.getSelectionStartY(),
				view.getSelectionEndY());
		myEpiReaderApp.showPopup(SelectionPopup.ID);
		hideBars();
	}

	/**
	 * Returns true only when the active popup was the selection popup and this call hid it.
	 */
	public boolean hideSelectionPanel()
	{
		final EpiReaderApp fbreader = (EpiReaderApp) EpiReaderApp.Instance();
		final ZLApplication.PopupPanel popup = fbreader.getActivePopup();
		boolean b = false;
		if (popup != null && popup.getId() == SelectionPopup.ID)
		{
			fbreader.hideActivePopup();
			b = true;
		}

		return b;
	}

	private void onPreferencesUpdate(Book book)
	{
		// The font cache is cleared before the book is updated, so that new font settings are used
		// when it is laid out again.
		AndroidFontUtil.clearFontCache();
		myEpiReaderApp.onBookUpdated(book);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only REQUEST_PREFERENCES results are handled. Request 0 and every unknown request just
		// break.
		switch (requestCode)
		{
		default:
		case 0:
			break;
		case REQUEST_PREFERENCES:
			switch (resultCode)
			{
			// A reload reinitialises the Adobe layer with true and then reloads the book.
			case RESULT_RELOAD_BOOK:
				myEpiReaderApp.initAdobe(true);
				myEpiReaderApp.reloadBook();
				break;
			// An unknown result code falls through to the same path as RESULT_CANCELED and
			// RESULT_REPAINT: the menu is rebuilt, and the book from the returned intent is
			// reapplied once the binding is ready.
			default:
			case RESULT_CANCELED:
			case RESULT_REPAINT:
				invalidateOptionsMenu();
				final Book book = BookInfoActivity.bookByIntent(data);
				if (book != null)
				{
					getCollection().bindToService(this, new Runnable()
					{
						public void run()
						{
							onPreferencesUpdate(book);
						}
					});
				}
				break;
			case RESULT_DO_NOTHING:
				break;
			}
		}
	}

	private void addMenuItem(Menu menu, final String actionId, int iconId)
	{
		ZLAndroidApplication application = (ZLAndroidApplication) getApplication();
		// The main window builds the item and is given the current action-bar visibility.
		application.myMainWindow.addMenuItem(menu, actionId, iconId, null, myActionBarIsVisible);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		this.getSupportMenuInflater().inflate(R.menu.epireader_menu, menu);
		this.searchMenuItem = menu.findItem(R.id.reading_search);

		SearchView mSearchView = (SearchView) this.searchMenuItem.getActionView();

		LogUtil.e("EpiReader mSearchView", mSearchView + "");
		LogUtil.e("EpiReader getActionView", searchMenuItem.getActionView() + "");
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Suggestions and submission use this activity's searchable configuration. When the search
		// field loses focus, the expanded view collapses.
		if (null != searchManager)
			mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					boolean b = searchMenuItem.collapseActionView();
					LogUtil.e("optionmenu search menu item", b + "");
				}
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// A submitted query opens EpiSearchResultActivity with ACTION_SEARCH, not the
				// in-page search handled in onNewIntent.
				Intent intent = new Intent(EpiReader.this, EpiSearchResultActivity.class);
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, query);
				startActivity(intent);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				return false;
			}
		});

		// Reflection reaches private fields of the ActionBarSherlock SearchView to restyle the
		// text box and its container. If a field is missing or has another type, the error is
		// logged and the rest of the menu is still built.
		try
		{
			Field mSearchButtonField = SearchView.class.getDeclaredField("mSearchButton");
			mSearchButtonField.setAccessible(true);

			// mSearchPlate is the box holding the search text field
			Field mSearchPlateField = SearchView.class.getDeclaredField("mSearchPlate");
			mSearchPlateField.setAccessible(true);
			LinearLayout mSearchPlate = (LinearLayout) mSearchPlateField.get(mSearchView);

			AutoCompleteTextView childSearchView = (AutoCompleteTextView) mSearchPlate.getChildAt(0);

			LinearLayout.LayoutParams lareq = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lareq.weight = 1;
			childSearchView.setLayoutParams(lareq);

			mSearchPlate.setBackgroundResource(R.drawable.rect_white_rounded);

			FrameLayout.LayoutParams flayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			flayout.gravity = Gravity.CENTER;
			mSearchView.setLayoutParams(flayout);
			mSearchView.setPadding(20, 3, 20, 3);

		} catch (NoSuchFieldException e)
		{
			LogUtil.printStackTrace(e);
		} catch (IllegalAccessException e)
		{
			LogUtil.printStackTrace(e);
		} catch (ClassCastException e)
		{
			LogUtil.printStackTrace(e);
		}

		addMenuItem(menu, "bookmarks", R.drawable.ic_action_bookmark);
		addMenuItem(menu, "reflowPDF", R.drawable.ic_action_reflow);
		addMenuItem(menu, "shareBook", R.drawable.ic_action_share);
		// The items are found by their icon resource ids, the same values passed to addMenuItem.
		// refresh needs bookmarkMenuItem and searchMenuItem to be non-null before it updates any
		// icons.
		bookmarkMenuItem = menu.findItem(R.drawable.ic_action_bookmark);
		reflowMenuItem = menu.findItem(R.drawable.ic_action_reflow);
		ZLAndroidApplication application = (ZLAndroidApplication) getApplication();
		application.myMainWindow.refresh();
		return true;
	}

	boolean barsAreShown()
	{
		// Returns false whenever the reading menu popup is closed, even if the action bar itself
		// is showing.
		return mEpiReadingMenuPopup != null ? getSupportActionBar().isShowing() : false;
	}

	private void setStatusBarVisibility(boolean visible)
	{
		ZLAndroidLibrary zlibrary = (ZLAndroidLibrary) ZLibrary.Instance();
		// Nothing changes when isKindleFire() is true or when the status bar option keeps the bar
		// shown. Otherwise visible forces non-fullscreen mode, and hidden turns fullscreen back
		// on.
		if (!zlibrary.isKindleFire() && !zlibrary.ShowStatusBarOption.getValue())
		{
			ZLAndroidWidget main = (ZLAndroidWidget) findViewById(R.id.main_view);

			main.setPreserveSize(visible);
			if (visible)
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		}
	}

	@Override
	protected void hideBars()
	{
		// The menu popup is always closed. The action bar is hidden only when the options do not
		// keep it shown and it is currently up.
		if (mEpiReadingMenuPopup != null)
		{
			mEpiReadingMenuPopup.hideEpiMenu();
			mEpiReadingMenuPopup = null;

		}
		final ZLAndroidLibrary zlibrary = (ZLAndroidLibrary) ZLibrary.Instance();
		if (!zlibrary.ShowActionBarOption.getValue() && getSupportActionBar().isShowing())
		{
			getSupportActionBar().hide();

			if (searchMenuItem != null)
			{
				// An expanded search view is collapsed together with the action bar.
				// myActionBarIsVisible is then set to false and the menu rebuilt.
				if (searchMenuItem.isActionViewExpanded())
				{
					searchMenuItem.collapseActionView();
				}

			}
			myActionBarIsVisible = false;
			invalidateOptionsMenu();

		}
		setStatusBarVisibility(false);
	}

	/**
	 * The action bar, the menu flag and the status bar change first. Any active popup is hidden
	 * before a new menu popup opens, so only one panel is on screen. A menu popup that is already
	 * open is kept.
	 */
	void showBars()
	{
		getSupportActionBar().show();
		myActionBarIsVisible = true;
		invalidateOptionsMenu();
		setStatusBarVisibility(true);
		RelativeLayout rootview = (RelativeLayout) findViewById(R.id.root_view);
		rootview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

		if (mEpiReadingMenuPopup == null)
		{
			EpiReaderApp fbreader = (EpiReaderApp) EpiReaderApp.Instance();
			fbreader.hideActivePopup();
			mEpiReadingMenuPopup = new EpiReadingMenuPopup(fbreader);
			mEpiReadingMenuPopup.showEpiMenu(this, rootview);

		}
	}

	/**
	 * Closes only the reading menu and leaves the action bar as it is.
	 */
	void hideMenuPopup()
	{
		if (mEpiReadingMenuPopup != null)
		{
			mEpiReadingMenuPopup.hideEpiMenu();
			mEpiReadingMenuPopup = null;
		}
	}

	@Override
	public void setTitle(CharSequence text)
	{
		super.setTitle(text);
		// The custom title view from onCreate, when present, gets the same text and is redrawn.
		final TextView view = (TextView) getActionBar().getCustomView();
		if (view != null)
		{
			view.setText(text);
			view.postInvalidate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The reading widget gets each key first. The activity's default handling runs only when
		// the widget returns false or does not exist yet.
		return (myMainView != null && myMainView.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return (myMainView != null && myMainView.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
	}

	@Override
	public void refresh()
	{
		LogUtil.i("EpiReader", "refresh is called");
		// The reading menu is updated even before the options menu exists. The icon updates wait
		// until onCreateOptionsMenu has found the items.
		if (mEpiReadingMenuPopup != null) mEpiReadingMenuPopup.update();
		if (searchMenuItem == null || bookmarkMenuItem == null) return;
		try
		{
			// A candidate bookmark for the current position is built and checked against the
			// model. A match shows the filled bookmark icon. Any exception leaves the icons as
			// they were.
			Bookmark bookMark = this.getEpiReaderApp().addBookmark(BookmarksAction.BOOKMARK_TEXT_LENGTH, true);
			final boolean isExist = this.getEpiReaderApp().Model.hasBookmark(bookMark);
			if (!isExist)
			{
				bookmarkMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_bookmark));

			} else
			{
				bookmarkMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_bookmark_exists));
			}
			searchMenuItem.setVisible(this.getEpiReaderApp().isActionVisible("search"));

			// The reflow icon turns red whenever the app is not in standard PDF mode.
			if (!this.getEpiReaderApp().inStandardPDFMode())
				reflowMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_reflow_red));
			else
				reflowMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_reflow));
		} catch (Exception e)
		{

		}

	}

	protected void setScreenBrightnessAuto()
	{
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// BRIGHTNESS_OVERRIDE_NONE drops the window's override, so the system brightness setting
		// applies again.
		attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(attrs);
	}

	@Override
	public void setScreenBrightness(int percent)
	{
		// Values are clamped to 1..100 and then scaled to the window's 0..1 range. For example,
		// 150 becomes 100 and then 1.0f, and 0 becomes 1 and then 0.01f. The clamped value is
		// saved so onResume can apply it again.
		if (percent < 1)
		{
			percent = 1;
		} else if (percent > 100)
		{
			percent = 100;
		}
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.screenBrightness = (float) percent / 100f;
		getWindow().setAttributes(attrs);
		getZLibrary().ScreenBrightnessLevelOption.setValue(percent);
	}

	@Override
	public int getScreenBrightness()
	{
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Without an override, screenBrightness is negative, so the computed level is below 0 and
		// 50 is reported instead. An override of 0.37f reports 37.
		int level = (int) (100 * attrs.screenBrightness);
		if (level < 0)
		{
			level = 50;
		}
		return level;
	}

	protected void setRelevantOrientation()
	{
		EpiReaderApp epiReader = (EpiReaderApp) EpiReaderApp.Instance();

		// Reading on the case always forces portrait. Otherwise the intent extra decides,
		// defaulting to "system". An unknown value, or a reverse orientation the device does not
		// support, runs no action and leaves the orientation unchanged.
		if (epiReader.isReadingOnInkCase())
		{
			epiReader.runAction("screenOrientationPortrait");
		} else
		{
			String orientation = this.getIntent().getStringExtra(RunActivityAction.ORIENTATION_EXTRA);

			if (orientation == null) orientation = "system";
			if (orientation.equals("system"))
			{

				epiReader.runAction("screenOrientationSystem");
			} else
			{
				if (orientation.equals("landscape"))
				{
					epiReader.runAction("screenOrientationLandscape");
				} else if (orientation.equals("portrait"))
				{
					epiReader.runAction("screenOrientationPortrait");
				} else if (orientation.equals("sensor"))
				{
					epiReader.runAction("screenOrientationSensor");
				} else if (orientation.equals("reverseLandscape")
						&& ZLibrary.Instance().supportsAllOrientations())
				{
					epiReader.runAction("screenOrientationReverseLandscape");
				} else if (orientation.equals("reversePortrait")
						&& ZLibrary.Instance().supportsAllOrientations())
				{
					epiReader.runAction("screenOrientationReversePortrait");
				}
			}
		}
	}

	public void showInkCaseMenu()
	{

		EpiReaderApp epiReader = (EpiReaderApp) EpiReaderApp.Instance();

		// The send popup is shown only when InkCaseOption is on and InkCaseReadDeviceOption is
		// off. It is created on first use and reused after that.
		if (epiReader.InkCaseOption.getValue() && !epiReader.InkCaseReadDeviceOption.getValue())
		{
			final RelativeLayout root = (RelativeLayout) findViewById(R.id.root_view);
			if (mSharePageToInkCasePopup == null)
			{
				mSharePageToInkCasePopup = new SharePageToInkCasePopup(epiReader);
			}
			mSharePageToInkCasePopup.showSendToInkCasePopup(this, root);
		} else
		{
			hideInkCaseMenu();
		}
	}

	private void hideInkCaseMenu()
	{
		if (mSharePageToInkCasePopup != null)
		{
			mSharePageToInkCasePopup.hideSendToInkCasePopup();
		}
	}

	private BookCollectionShadow getCollection()
	{
		// The cast holds for an app built in onCreate, which always gets a BookCollectionShadow.
		return (BookCollectionShadow) myEpiReaderApp.Collection;
	}

	@Override
	public EpiReaderApp getEpiReaderApp()
	{
		return myEpiReaderApp;
	}

	@Override
	public void showErrorDialog(final String title, final String msg, final boolean exitOnDismiss)
	{
		// A null message shows nothing. The builder is made on the calling thread and shown on the
		// UI thread. It replaces alertDialog without closing an earlier dialog.
		if (msg != null)
		{

			alertDialog = new QustomDialogBuilder(this).setTitle(title).setMessage(msg)
					.setPositiveButton("OK", null).setDialogOnDismissListener(new DialogInterface.OnDismissListener()
					{

						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// With exitOnDismiss set, every way of closing the dialog finishes the
							// activity, not just the OK button.
							if (exitOnDismiss)
							{
								EpiReader.this.finish();
							}
						}
					});
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					alertDialog.show();

				}

			});

		}
	}

	private void doCleanUp(boolean isFinishing)
	{
		LogUtil.e("ZLAndroidActivity", "doCleanUp and isFinishing " + isFinishing);
		try
		{
			// The receiver may already be unregistered, so any exception here is ignored.
			unregisterReceiver(inkCaseKeyReceiver);
		} catch (Exception e)
		{
		}

		// On a real finish, the book-closing broadcast goes out, the wake lock is released, the
		// cached case pages are deleted and pending send jobs are dropped.
		if (isFinishing)
		{
			myEpiReaderApp.sendBookClosingBroadcast();
			switchWakeLock(false);

			StorageUtil storageUtil = new StorageUtil();
			storageUtil.deleteRecursive(storageUtil.getInkCasePagesFolder());
			this.resetInkCaseJobs();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		try
		{
			// Only Adobe-plugin books are re-laid out on a configuration change. The position is
			// stored first so the reload comes back to the same place. Any failure is logged and
			// the book stays as it was.
			if (this.myBook != null && this.myBook.getPlugin().isAdobePlugin())
			{
				myEpiReaderApp.storePosition();
				myEpiReaderApp.initAdobe(true);
				myEpiReaderApp.reloadBook();
			}
		} catch (Exception e)
		{
			LogUtil.printStackTrace(e);
		}
	}

	@Override
	public void showConfirmDialog(String title, String msg, String positiveButtonStr, final Runnable okRunner,
			String negativeButtonStr, final Runnable cancelRunner)
	{
		if (msg != null)
		{
			// While the screen is off, the confirm request is dropped and no dialog is built.
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (powerManager.isScreenOn())
			{

				// The dialog shown until now is dismissed, not the one built below, which a call
				// from another thread may have put in alertDialog before this runs.
				final QustomDialogBuilder shownDialog = alertDialog;
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (shownDialog != null)
						{
							shownDialog.dismiss();
						}

					}
				});
				// The positive button dismisses the dialog and then runs okRunner, if there is
				// one. A negative button is added only when a label is given.
				alertDialog = new QustomDialogBuilder(this).setTitle(title).setMessage(msg).setPositiveButton(
						positiveButtonStr, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
								if (okRunner != null) okRunner.run();
							}
						});
				if (negativeButtonStr != null)
				{
					alertDialog.setNegativeButton(negativeButtonStr, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							if (cancelRunner != null) cancelRunner.run();
						}
					});
				}

				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						// This runnable reads alertDialog when it runs, not when it is posted. The
						// dialog cannot be cancelled, so the user has to press one of the buttons.
						alertDialog.setCancelable(false);
						alertDialog.show();

					}
				});

			}
		}
	}

	@Override
	public void showFirstSendingDialog()
	{
		// An existing progress dialog is closed first, so only one is ever kept.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = new ProgressDialog(EpiReader.this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.connecting));
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Dismissing the dialog by any path removes the pending timer task, so a later
				// dismissRunnable run does not act on a replaced dialog.
				myEpiReaderApp.removeTimerTask(dismissRunnable);

			}
		});

		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// The dialog is shown on the UI thread, and its auto-dismiss is scheduled two
				// seconds later. It takes effect only if canSend is true by then.
				progressDialog.show();
				scheduleDismiss(2000);

			}
		});
	}

	private void scheduleDismiss(long time)
	{
		// Removing the task before adding it keeps a single pending dismissal. For example, a show
		// at t=0 followed by a result at t=1.5s moves the dismissal to t=3.5s.
		myEpiReaderApp.removeTimerTask(dismissRunnable);
		myEpiReaderApp.addTimerTask(dismissRunnable, time);
	}

	// jobs are kept in insertion order, so the first queued job runs when the current send is done.
	public void resetInkCaseJobs()
	{
		// doCleanUp calls this on a real finish, so queued jobs never outlive the activity.
		this.inkcaseJobsQueue.clear();
	}

	@Override
	public void queueInkCaseJob(String filename, Runnable job)
	{
		// Queueing a file name that is already present replaces its job without growing the queue.
		// When a fourth distinct file is queued, the size becomes 4 and the error dialog opens.
		// The job stays queued, but dismissing that dialog finishes the activity.
		this.inkcaseJobsQueue.put(filename, job);
		if (this.inkcaseJobsQueue.size() > 3)
		{
			showErrorDialog(getString(R.string.general_error), getString(R.string.inkcase_send_error), true);
		}
	}

	public Runnable dequeueInkCaseJob()
	{
		// Returns null when the queue is empty. Otherwise it removes and returns the job that was
		// queued first.
		if (this.inkcaseJobsQueue.isEmpty())
		{
			return null;
		}
		String key = null;
		Iterator<String> keyIter = this.inkcaseJobsQueue.keySet().iterator();
		if (keyIter.hasNext()) key = keyIter.next();
		return this.inkcaseJobsQueue.remove(key);
	}

	@Override
	public void goToBookmark(Bookmark bm)
	{

		// The jump is delegated to the app, which moves the view to the bookmark's position.
		myEpiReaderApp.gotoBookmark(bm);

	}

}
