/*
 * Shows a comic book one page per screen. Page images come from the Adobe JNI engine through
 * `EpiReaderApp`, and a `HackyViewPager` with a `PagerStateAdapter` displays them. The book comes
 * from the launching intent after the book-collection service binds. It opens at the stored
 * position, and on exit the engine location of the current page is written back. Fragments call
 * `registerFragment` and `getBitmapForPage`, which move the engine to the pager's current page and
 * then decode the current, next or previous page into cached bitmaps and location strings. InkCase
 * broadcasts turn pages, request page data and report send results, which drive a first-in,
 * first-out queue of send jobs and a progress dialog.
 */
package com.welvanex.epireader.epiReading;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.adobe.readerinterface.AdobeJniInterface;
import com.adobe.readerinterface.AdobeJniUtil;
import com.adobe.readerinterface.DRMProcessorClientAdapter;
import com.welvanex.epireader.BookInfoActivity;
import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.StorageUtil;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.welvanex.inkcaseLib.InkCase;
import com.lanvotor.android.epireader.EpiReadingActivity;
import com.lanvotor.android.epireader.ShowTOCFragment;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.core.view.ZLView.PageIndex;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;
import com.lanvotor.epilibrary.ui.android.application.ZLAndroidApplicationWindow;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidApplication;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidLibrary;
import com.lanvotor.epilibrary.ui.android.util.EpiImageUtil;
import com.lanvotor.epireader.book.Author;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.book.SerializerUtil;
import com.lanvotor.epireader.bookmodel.BookModel;
import com.lanvotor.epireader.bookmodel.BookReadingException;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ViewPagerActivity extends EpiReadingActivity implements HackyViewPager.OnTurnPageListener,
        ComicFragment.IPageChanger, ShowTOCFragment.TOCCallBacks {

    private static final String TAG = "ViewPagerActivity";
    private HackyViewPager mViewPager;
    private TextView tvIndicator;
    private PagerStateAdapter mAdapter;
    /**
     * Cached decoded pages around the pager's current item. They are volatile because fragment
     * callbacks, loader runnables and broadcast receivers all read and write them.
     */
    private volatile Bitmap myCurrentBitmap = null;
    private volatile Bitmap myPreviousBitmap = null;
    private volatile Bitmap myNextBitmap = null;
    private volatile int currentPageNum = 0;
    /**
     * Engine location strings recorded by `getCurrentPage` for each page kind.
     * `myCurrentPagePosition` is what `onPause` stores and what `addBookmark` wraps as the
     * bookmark position.
     */
    private volatile String myCurrentPagePosition = null;
    private volatile String myPreviousPagePosition = null;
    private volatile String myNextPagePosition = null;
    private volatile int previousPageNum = 0;
    private volatile int nextPageNum = 0;
    /**
     * Total page count reported by the engine. It is set when the book opens and refreshed after
     * every `getCurrentPage` call, and `canScroll`, `scrollTo` and the indicator text use it as
     * the upper bound.
     */
    private volatile int myTotalPage = 0;

    /**
     * Three slots indexed 0, 1 and 2 for the previous, current and next `PageIndex`. They are only
     * touched through the synchronized `setInkcasePosition` and `getInkcasePosition`.
     */
    private ZLTextPosition[] inkcasePositions = new ZLTextPosition[3];

    /**
     * Maps pager positions to live fragments. It is recreated each time a book opens in
     * `openJNIBook`, so `registerFragment` must not run before that.
     */
    private SparseArray<ComicFragment> myFragments;

    private volatile Book myBook;
    private EpiReaderApp myEpiReaderApp;
    private BookCollectionShadow collection;
    private QustomDialogBuilder alertDialog;
    ProgressDialog progressDialog;
    String bookLoadingError;
    /**
     * Request kinds passed to `getPageData` and switched on in `getCurrentPage`. `PAGE_SPEC` takes
     * an explicit 1-based page number; the others pass -1.
     */
    public static final int PAGE_NEXT = 0;
    public static final int PAGE_PRE = 1;
    public static final int PAGE_SPEC = 2;
    public static final int PAGE_CURRENT = 3;

    private ComicReadingMenu mComicReadingMenu;
    RelativeLayout root;

    /**
     * Listens for two kinds of broadcast, both registered in `onResume` and unregistered in
     * `onPause`: error-box requests that open a dialog, and battery changes that decide whether
     * the wake lock is held.
     */
    private BroadcastReceiver myIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(SHOW_ERROR_BOX)) {
                String title = intent.getStringExtra(SHOW_ERROR_BOX_TITLE);
                String msg = intent.getStringExtra(SHOW_ERROR_BOX_MSG);
                boolean dismiss = intent.getBooleanExtra(SHOW_ERROR_BOX_EXIT, false);
                showErrorDialog(title, msg, dismiss);
            } else {
                // A missing level extra defaults to 100, which keeps the wake lock whenever the
                // threshold option is below 100.
                int batLevel = intent.getIntExtra("level", 100);
                if (hasWindowFocus()) {
                    // The lock is kept only while the window has focus and the battery is above
                    // the turn-screen-off threshold. For example, with a threshold of 50 and a
                    // level of 30 the comparison 50 < 30 is false, so the lock is released.
                    switchWakeLock(getZLibrary().BatteryLevelToTurnScreenOffOption.getValue() < batLevel);
                } else {
                    switchWakeLock(false);
                }

            }

        }
    };

    /**
     * Handles InkCase broadcasts. Key events turn pages or request page data, and send results
     * advance or abort the job queue. It is registered in `onCreate` and unregistered in
     * `doCleanUp`, so it stays active while the activity is paused.
     */
    private BroadcastReceiver inkCaseKeyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(InkCase.KEY_EVENTS)) {
                int keyCode = intent.getIntExtra(InkCase.EXTRA_KEYCODE, -1);
                LogUtil.e("ZLAndroidActvity", "Inkcase broadcast recieved " + keyCode);

                // A keycode of -1 means the extra was missing, and such events are dropped.
                if (keyCode > -1) {
                    switch (keyCode) {
                        case InkCase.KeyCode.LEFT: // previous page
                            myEpiReaderApp.runAction("previousPage", false);
                            // When the screen is off, the turn happened without the user seeing
                            // the phone, so the new position is persisted at once.
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            if (!pm.isScreenOn()) {
                                myEpiReaderApp.storePosition();
                            }
                            break;
                        case InkCase.KeyCode.RIGHT: // next page
                            myEpiReaderApp.runAction("nextPage", false);
                            PowerManager pm1 = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            if (!pm1.isScreenOn()) {
                                myEpiReaderApp.storePosition();
                            }
                            break;
                        // Page data is sent only when the `sharePage` action is enabled. The
                        // progress message update is posted to the UI thread before the action
                        // runs.
                        case InkCase.Function.REQUEST_DATA:

                            if (myEpiReaderApp.isActionEnabled("sharePage")) {
                                if (progressDialog != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.setMessage(getString(R.string.sending));
                                        }
                                    });
                                }

                                String currentPagePos = intent.getStringExtra(InkCase.EXTRA_CURRENT_PAGE_POS);
                                String request_index = intent.getStringExtra(InkCase.EXTRA_REQUEST_INDEX);
                                String book_title = intent.getStringExtra(InkCase.EXTRA_BOOK_TITLE);
                                LogUtil.i("request data", "index " + request_index);

                                myEpiReaderApp.runAction("sharePage", book_title, currentPagePos,
                                        request_index);
                            } else {
                                LogUtil.i("ZLAndroidActvity", "ignore broadcast");
                            }
                            break;
                    }
                }
            } else if (intent.getAction().equals(InkCase.ACTION_SEND_RESULT)) {
                // Any send result, success or failure, clears the sending flag so that the pending
                // `dismissRunnable` is allowed to close the progress dialog.
                canSend = true;
                if (progressDialog != null) {
                    LogUtil.e("EpiReader", "Scheduling dismiss with delay 2000");
                    scheduleDismiss(2000);
                }

                // The finished job is removed by its file name, which is the key it was queued
                // under in `queueInkCaseJob`.
                inkcaseJobsQueue.remove(intent.getStringExtra(InkCase.EXTRA_FILENAME));
                int notificationResult = intent.getIntExtra(InkCase.EXTRA_SEND_RESULT, InkCase.RESULT_SEND_FAIL);

                // A missing result extra counts as `RESULT_SEND_FAIL`. Success runs the oldest
                // queued job, so sends happen one at a time in insertion order.
                switch (notificationResult) {
                    case InkCase.RESULT_SEND_SUCCESS: // run the next queued job
                        Runnable nextRunnable = dequeueInkCaseJob();
                        if (nextRunnable != null)
                            nextRunnable.run();
                        break;
                    case InkCase.RESULT_SEND_FAIL:
                    case InkCase.RESULT_OPP_ERROR:
                    case InkCase.RESULT_LIMIT_SEND:
                    case InkCase.RESULT_VERIFY_FAILED:

                        // Every failure kind closes the progress dialog right away and opens an
                        // error dialog whose dismissal finishes the activity.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        showErrorDialog(getString(R.string.general_error),
                                getString(R.string.inkcase_send_error), true);
                        break;
                }

                LogUtil.i("EpiReader", "Received broadcast from companion: com.Inkcase.SEND_RESULT");

                LogUtil.i("EpiReader", "file name: " + intent.getStringExtra(InkCase.EXTRA_FILENAME));
            }
        }
    };

    private SharePageToInkCasePopup mSharePageToInkCasePopup;
    /**
     * Gates `dismissRunnable`. The dialog is closed only when this is true, and the send-result
     * receiver sets it back to true.
     */
    public volatile boolean canSend = true;

    // Runnable queue to execute InkCase jobs in serial.
    private LinkedHashMap<String, Runnable> inkcaseJobsQueue = new LinkedHashMap<String, Runnable>();

    /**
     * Posted by `scheduleDismiss` after a delay. It closes and clears the progress dialog unless
     * sending is still flagged. Its `OnDismissListener` asks the app to drop this runnable from
     * its timer tasks.
     */
    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i("EpiReader", "running " + dismissRunnable);
            if (canSend) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    };

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before `setContentView`, which is why this comes
        // first.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        ZLAndroidLibrary zlibrary = getZLibrary();
        if (!zlibrary.ShowActionBarOption.getValue()) {
            // When the action bar is configured hidden, an overlay bar is requested so that
            // showing it later draws over the pages instead of resizing them.
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        myStartTimer = true;

        setContentView(R.layout.epi_reading_view);
        mViewPager = (HackyViewPager) findViewById(R.id.pager);
        root = (RelativeLayout) findViewById(R.id.root_view);

        mViewPager.setOnTurnPageListener(this);

        tvIndicator = (TextView) findViewById(R.id.indicator);

        root.setAlpha(1);

        zlibrary.setActivity(this);

        collection = new BookCollectionShadow();
        myEpiReaderApp = (EpiReaderApp) EpiReaderApp.Instance();
        // The app object is shared across activities through `Instance()`, and a new one is built
        // here only when none exists yet.
        if (myEpiReaderApp == null)
            myEpiReaderApp = new EpiReaderApp(ViewPagerActivity.this, collection);
        myEpiReaderApp.initAdobe(false);

        ZLAndroidApplication androidApplication = ((ZLAndroidApplication) getApplication());
        // The application-level main window is created lazily and kept on the `Application`, so
        // later activities reuse it.
        if (androidApplication.myMainWindow == null)
            androidApplication.myMainWindow = new ZLAndroidApplicationWindow(myEpiReaderApp);

        final ActionBar bar = getSupportActionBar();
        // Only the custom view is shown; the title flag is in the mask so the default title is
        // turned off.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            bar.setDisplayUseLogoEnabled(false);
        }
        TextView mTitleTextView = (TextView) getLayoutInflater().inflate(R.layout.title_view, null);
        mTitleTextView.setTextColor(Color.WHITE);
        mTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title opens book details with the serialized book. This uses
                // `myBook`, which stays null until `processIntent` has loaded it.
                startActivityForResult(new Intent(ViewPagerActivity.this, BookInfoActivity.class).putExtra(BOOK_KEY, SerializerUtil.serialize(myBook)), REQUEST_PREFERENCES);
            }
        });
        bar.setCustomView(mTitleTextView);

        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));

        // The bar starts hidden, and `toggleBars` shows it on demand.
        bar.hide();
        // These registrations bind action names to handlers. Calls like `runAction("nextPage")` in
        // the InkCase receiver and `runAction("bookmarks")` in the menu look them up by these
        // exact strings.
        myEpiReaderApp.addAction("screenOrientationSystem", new SetScreenOrientationAction(this,
                myEpiReaderApp, "system"));
        myEpiReaderApp.addAction("screenOrientationSensor", new SetScreenOrientationAction(this,
                myEpiReaderApp, "sensor"));
        myEpiReaderApp.addAction("screenOrientationPortrait", new SetScreenOrientationAction(this,
                myEpiReaderApp, "portrait"));
        myEpiReaderApp.addAction("screenOrientationLandscape", new SetScreenOrientationAction(this,
                myEpiReaderApp, "landscape"));

        myEpiReaderApp.addAction("nextPage", new TurnPageAction(this, myEpiReaderApp,
                true));
        myEpiReaderApp.addAction("previousPage", new TurnPageAction(this, myEpiReaderApp,
                false));

        myEpiReaderApp.addAction("bookmarks", new BookmarksAction(this, myEpiReaderApp));

        myEpiReaderApp.addAction("inkcaseConfirm",
                new SharePageToInkCaseConfirmAction(this, myEpiReaderApp));
        myEpiReaderApp.addAction("sharePage", new SharePageToInkCaseAction(
                this, myEpiReaderApp));

        // This filter covers only InkCase key events and send results. Battery and error-box
        // broadcasts go to `myIntentReceiver`, which is registered in `onResume`.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(InkCase.KEY_EVENTS);
        filter.addAction(InkCase.ACTION_SEND_RESULT);
        registerReceiver(inkCaseKeyReceiver, filter);
    }

    @Override
    protected void onResume() {
        LogUtil.e("ViewPagerActivity", "onResume");
        super.onResume();
        // This registration is paired with the `unregisterReceiver` in `onPause`, so error boxes
        // and battery updates are handled only while the activity is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SHOW_ERROR_BOX);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(myIntentReceiver, filter);
        // The InkCase popup is refreshed on every resume, so option changes made in other screens
        // take effect here.
        showInkCaseMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This must mirror the registration in `onResume`; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(myIntentReceiver);
        myEpiReaderApp.stopTimer();
        if (getZLibrary().DisableButtonLightsOption.getValue()) {
            setButtonLight(true);
        }
        myEpiReaderApp.onWindowClosing();
        LogUtil.i("ViewPagerActivity", "isFinishing " + isFinishing());
        // Only on a real exit is the last-read time saved and the position stored. The stored
        // position has -1 paragraph, element and char indexes, and only the engine location string
        // carries meaning.
        if (isFinishing()) {
            if (myBook != null) {
                collection.setLastReadTime(myBook.getId(), Calendar.getInstance().getTimeInMillis());
                collection.storePosition(myBook.getId(), new ZLTextFixedPosition(-1, -1, -1,
                        myCurrentPagePosition), myBook.getSHA256UID());
            }
            myEpiReaderApp.closeWindow();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides the bars, and a second one leaves.
        if (isBarShowing()) {
            toggleBars(false);
        } else {
            // When reading on an InkCase, the device vibrates and the user must confirm before the
            // activity finishes; cancelling does nothing.
            if (!myEpiReaderApp.isReadingOnInkCase()) {
                LogUtil.E("this is called. Exit action");
                finish();
            } else {
                myEpiReaderApp.vibrateDevice();
                showConfirmDialog(getString(R.string.exit),
                        getString(R.string.inkcase_close_msg), getString(R.string.confirm),
                        new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, getString(R.string.cancel), null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        collection.unbind(this);
        LogUtil.e("Unbinding service", "unbinding service");
        // Cleanup is told whether the activity is finishing, so a configuration restart does not
        // delete InkCase pages or clear the job queue.
        doCleanUp(isFinishing());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents relaunched from recents keep the current book. `ACTION_VIEW` and
        // `ACTION_OPEN_BOOK` replace the stored intent and force a reload.
        final String action = intent.getAction();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // if activity is launched from history, don't reload book
            super.onNewIntent(intent);
        } else if (Intent.ACTION_VIEW.equals(action)
                || ACTION_OPEN_BOOK.equals(action)) {
            setIntent(intent);

            // Loading waits for the collection service to bind, because `processIntent` reads
            // stored positions and builds the model through `collection`.
            collection.bindToService(this, new Runnable() {
                public void run() {
                    myEpiReaderApp.runWithMessage("loadingBook", new Runnable() {
                        public void run() {
                            processIntent(getIntent(), true);
                        }
                    }, null);
                }
            });
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        LogUtil.e("viewpager activity", "onStart");
        super.onStart();
        // Runs on every start. It passes `forceReload` false, so a book already loaded is kept,
        // and only a first start or a null book triggers loading.
        collection.bindToService(this, new Runnable() {
            public void run() {
                myEpiReaderApp.runWithMessage("loadingBook", new Runnable() {
                    public void run() {
                        processIntent(getIntent(), false);
                    }
                }, getPostponedInitAction());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.epireader_comic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than the bookmark fall through to the superclass handler, and its return
        // value is passed on.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.reading_bookmark:
                myEpiReaderApp.runAction("bookmarks");

                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.reading_bookmark);

        try {
            // A throwaway bookmark for the current page is built only to ask the model whether one
            // already exists there, which selects the icon. Failures, such as having no book or
            // model yet, are logged and leave the icon unchanged.
            Bookmark bookmark = addBookmark(BookmarksAction.BOOKMARK_TEXT_LENGTH, true);
            if (!myEpiReaderApp.Model.hasBookmark(bookmark)) {
                item.setIcon(getResources().getDrawable(R.drawable.ic_action_bookmark));
            } else {
                item.setIcon(getResources().getDrawable(R.drawable.ic_action_bookmark_exists));
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Synchronized so that overlapping `onStart` and `onNewIntent` loads cannot open two documents
     * at once. The previous JNI document is closed before a new one is opened.
     */
    private synchronized void processIntent(Intent intent, boolean forceReload) {
        LogUtil.e("processIntent", "mybook is " + myBook + " force " + forceReload);
        LogUtil.d("intent ", "intent is " + intent);
        if (forceReload || myBook == null) {
            myEpiReaderApp.closeDocJni();
            // The book comes first from the serialized extra and then from the intent's data path.
            // If neither yields a book, `myBook` stays null and the `NullPointerException` branch
            // below reports it.
            myBook = SerializerUtil.deserializeBook(intent
                    .getStringExtra(BOOK_KEY));
            if (myBook == null) {
                final Uri data = intent.getData();
                if (data != null) {
                    myBook = createBookForFile(ZLFile.createFileByPath(data.getPath()),
                            myEpiReaderApp);
                }
            }
            LogUtil.e("after processing intent", "mybook is " + myBook);

            try {
                // Only books whose plugin reports the `cbr` type are opened. Any other type shows
                // a toast and finishes the activity.
                if (myBook.getPlugin().supportedFileType().equals("cbr")) {
                    myEpiReaderApp.Model = BookModel.createModel(myBook, collection);
                    openJNIBook(myBook.File.getPath());
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ViewPagerActivity.this, "Only comic books(cbr/cbz) is supported",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    finish();
                }
            } catch (final BookReadingException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ViewPagerActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                finish();
            } catch (NullPointerException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ViewPagerActivity.this, getString(R.string.DL_BOOK_COULD_NOT_BE_OPENED),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                finish();
            }
        }
    }

    /**
     * Reinitializes the Adobe engine and reopens the same file behind the loading message. It
     * assumes `myBook` is already set.
     */
    public void reloadBook() {
        myEpiReaderApp.initAdobe(true);
        myEpiReaderApp.runWithMessage("loadingBook", new Runnable() {
            public void run() {
                openJNIBook(myBook.File.getPath());
            }
        }, null);
    }

    private void openJNIBook(String path) {
        // On a load failure the engine reports result codes. The most severe one is formatted into
        // `bookLoadingError`, which the failure branch below shows.
        DRMProcessorClientAdapter dpca = new DRMProcessorClientAdapter() {
            public void onBookLoadError(Set<String> resultCodes) {
                LogUtil.e(this.getClass().toString(), resultCodes.toString());
                bookLoadingError = AdobeJniUtil.formatErrorMessage(
                        AdobeJniUtil.getMostSevereError(resultCodes), ViewPagerActivity.this);
                LogUtil.e(this.getClass().toString(), bookLoadingError);
            }
        };
        if (myEpiReaderApp.openDocJni(path, dpca)) {
            // The stored position is looked up by both book id and SHA-256 id. When there is none,
            // the engine's default page is used.
            ZLTextPosition pos = collection.getStoredPosition(myBook.getId(),
                    myBook.getSHA256UID());
            myTotalPage = myEpiReaderApp.getJNITotalPageNum();
            LogUtil.e("ViewpagerActivity", "last read pos" + pos);

            if (pos != null) {
                myEpiReaderApp.goToRMSDKBookmark(pos.getRMSDKPosition());
            }
            // Engine page numbers are 1-based and pager items are 0-based; page 7, for example,
            // becomes item 6 below.
            final int currentPage = myEpiReaderApp.getJNICurrentPageNum();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myFragments = new SparseArray<ComicFragment>();
                    // Adapter and fragment map are created on the UI thread with the pager's
                    // measured size and the page count, so old fragments from an earlier book are
                    // not reused.
                    mAdapter = new PagerStateAdapter(getSupportFragmentManager(),
                            mViewPager.viewWidth, mViewPager.viewHeight, myTotalPage);
                    mViewPager.setAdapter(mAdapter);
                    mViewPager.setCurrentItem(currentPage - 1, false);
                    tvIndicator.setText((mViewPager.getCurrentItem() + 1) + "/" + myTotalPage);
                    LogUtil.e("ViewpagerActivity", "opened book successfully");
                    LogUtil.e("ViewpagerActivity", "total " + myTotalPage);
                    LogUtil.e("ViewpagerActivity", "current " + currentPage);

                    // The title is built as "Title (A, B)". For example, a book with authors A and
                    // B gets " (A" and then ", B" appended and a closing parenthesis. With no
                    // authors it is just the title.
                    final StringBuilder title = new StringBuilder(myBook.getTitle());
                    if (!myBook.authors().isEmpty()) {
                        boolean first = true;
                        for (final Author author : myBook.authors()) {
                            title.append(first ? " (" : ", ");
                            title.append(author.DisplayName);
                            first = false;
                        }
                        title.append(")");
                    }
                    setTitle(title.toString());
                }
            });

        } else {
            LogUtil.e("ViewpagerActivity", "fail to open book");
            // `bookLoadingError` may still be null if the error callback never ran, and
            // `showErrorDialog` shows nothing for a null message.
            showErrorDialog(getString(R.string.general_error), bookLoadingError, true);
        }
    }

    @Override
    public void onTurnPage(PageIndex direction) {
        // After a swipe the engine is moved to the new page (1-based, without decoding), so that
        // `myCurrentPagePosition` matches the visible page. The menu is invalidated so the
        // bookmark icon is recomputed.
        getCurrentPage(PAGE_SPEC, mViewPager.getCurrentItem() + 1, false);
        tvIndicator.setText((mViewPager.getCurrentItem() + 1) + "/" + myTotalPage);
        invalidateOptionsMenu();
        if (mComicReadingMenu != null)
            mComicReadingMenu.update();
    }

    @Override
    public Map.Entry<Bitmap, String> getBitmapForPage(int request) {
        AbstractMap.SimpleEntry<Bitmap, String> entry;

        // The request is a 0-based pager position compared with the current item. For example,
        // with current item 4, request 5 is next, 3 is previous and 4 is current. Any other
        // request returns null.
        if (request == mViewPager.getCurrentItem() + 1) { // next page
            LogUtil.e(TAG, " next page request");

            // Each branch first moves the engine to the current page, because `PAGE_NEXT`,
            // `PAGE_PRE` and `PAGE_CURRENT` are taken relative to the engine's position, not the
            // pager's.
            getCurrentPage(PAGE_SPEC, mViewPager.getCurrentItem() + 1, false);

            // The cached bitmap is filled only when empty. The entry below always carries a
            // freshly decoded bitmap together with the location string recorded by that decode.
            if (myNextBitmap == null) {
                myNextBitmap = getCurrentPage(PAGE_NEXT, -1, true);
            }

            entry = new AbstractMap.SimpleEntry<Bitmap, String>(getCurrentPage(PAGE_NEXT, -1,
                    true), myNextPagePosition);

        } else if (request == mViewPager.getCurrentItem() - 1) { // previous page
            LogUtil.e(TAG, " previous page request");

            getCurrentPage(PAGE_SPEC, mViewPager.getCurrentItem() + 1, false);

            if (myPreviousBitmap == null) {
                myPreviousBitmap = getCurrentPage(PAGE_PRE, -1, true);
            }

            entry = new AbstractMap.SimpleEntry<Bitmap, String>(getCurrentPage(PAGE_PRE, -1,
                    true), myPreviousPagePosition);
        } else if (request == mViewPager.getCurrentItem()) { // current page

            getCurrentPage(PAGE_SPEC, mViewPager.getCurrentItem() + 1, false);
            if (myCurrentBitmap == null) {
                myCurrentBitmap = getCurrentPage(PAGE_CURRENT, -1, true);
            }

            entry = new AbstractMap.SimpleEntry<Bitmap, String>(getCurrentPage(PAGE_CURRENT, -1,
                    true), myCurrentPagePosition);
        } else {
            // Requests more than one page away from the current item are ignored, so callers must
            // handle a null entry.
            LogUtil.e(TAG, "Out of order request .. ignore .. Request " + request
                    + " current Item " + mViewPager.getCurrentItem());
            entry = null;
        }

        return entry;
    }

    @Override
    public int width() {
        return mViewPager.viewWidth;
    }

    @Override
    public int height() {
        return mViewPager.viewHeight;
    }

    /**
     * Synchronized because `getPageData` writes the shared JNI byte buffer. Decoding and the
     * position reads must happen before another request overwrites the buffer or moves the engine.
     */
    private synchronized Bitmap getCurrentPage(int type, int pageNum, boolean isGetBitmap) {
        Bitmap bitmap = null;
        // The return value is the number of valid bytes in the JNI buffer. Only the first
        // `buflength` bytes are decoded, since the backing array can be larger.
        int buflength = myEpiReaderApp.getPageData(type, pageNum);
        if (isGetBitmap) {
            byte[] buf = AdobeJniInterface.byteBuffer.array();
            LogUtil.i(TAG, "getPageData android buflength " + buflength);
            if (buflength > 0 && buf.length > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the image bounds. They let `calculateInSampleSize`
                // pick a reduction against the pager's width and height before the real decode
                // allocates pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buf, 0, buflength, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = EpiImageUtil.calculateInSampleSize(options, width(),
                        height());
                options.inPurgeable = true;
                bitmap = BitmapFactory.decodeByteArray(buf, 0, buflength, options);
            }
        }

        // After the request, the engine's current location and page number are recorded into the
        // field set for that kind. `PAGE_SPEC` and `PAGE_CURRENT` both update the current-page
        // fields.
        switch (type) {
            case PAGE_NEXT:
                myNextPagePosition = myEpiReaderApp.getRMSDKCurrentPageLocation();
                nextPageNum = myEpiReaderApp.getJNICurrentPageNum();
                LogUtil.e(TAG, "myNextPagePosition is set to " + myNextPagePosition + " "
                        + nextPageNum);
                break;
            case PAGE_PRE:
                myPreviousPagePosition = myEpiReaderApp.getRMSDKCurrentPageLocation();
                previousPageNum = myEpiReaderApp.getJNICurrentPageNum();
                LogUtil.e(TAG, "myPreviousPagePosition is set to " + myPreviousPagePosition + " "
                        + previousPageNum);
                break;
            case PAGE_SPEC:
            case PAGE_CURRENT:
                myCurrentPagePosition = myEpiReaderApp.getRMSDKCurrentPageLocation();
                currentPageNum = myEpiReaderApp.getJNICurrentPageNum();
                LogUtil.e(TAG, "myCurrentPagePosition is set to " + myCurrentPagePosition + " "
                        + currentPageNum);
                break;
            default:
                break;
        }

        // The total is re-read on every call, so `canScroll` and the indicator follow any change
        // the engine reports.
        myTotalPage = myEpiReaderApp.getJNITotalPageNum();
        LogUtil.e(TAG, "bitmap is set to " + bitmap);
        return bitmap;
    }

    @Override
    @SuppressLint("InlinedApi")
    public void toggleBars(boolean visible) {
        // Showing the bars also creates the comic menu once, after hiding any other active popup.
        // Hiding them tears the menu down and sets it to null, so the next show builds a fresh
        // one.
        if (visible) {
            getSupportActionBar().show();
            invalidateOptionsMenu();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            if (mComicReadingMenu == null) {
                myEpiReaderApp.hideActivePopup();
                mComicReadingMenu = new ComicReadingMenu(myEpiReaderApp);
                mComicReadingMenu.showEpiMenu(ViewPagerActivity.this, root);
            }
        } else {

            if (mComicReadingMenu != null) {
                mComicReadingMenu.hideEpiMenu();
                mComicReadingMenu = null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            getSupportActionBar().hide();
        }
    }

    @Override
    public boolean isBarShowing() {
        return getSupportActionBar().isShowing();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Only Adobe-plugin books are reflowed on rotation. The position is stored first so
            // that the reload returns to the same page, and errors are logged and ignored.
            if (myBook != null && myBook.getPlugin().isAdobePlugin()) {
                myEpiReaderApp.storePosition();
                myEpiReaderApp.initAdobe(true);
                // reload the book
                myEpiReaderApp.reloadBook();
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }

    }

    @Override
    public void hideBars() {
        toggleBars(false);
    }

    public void showBars() {
        toggleBars(true);
    }

    /**
     * For example, with 10 pages, next is allowed only while the current item is below 9, and
     * previous only while it is above 0. The current page can always be scrolled to.
     */
    public boolean canScroll(PageIndex direction) {
        boolean result;
        switch (direction) {
            case previous:
                result = mViewPager.getCurrentItem() > 0;
                break;
            case current:
                result = true;
                break;
            case next:
                result = mViewPager.getCurrentItem() + 1 < myTotalPage;
                break;
            default:
                result = false;
        }
        return result;
    }

    public void scrollTo(PageIndex direction) {
        switch (direction) {
            case previous:
                // set current view by index $(mViewPager.getCurrentItem() - 1)
                if (canScroll(direction))
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                break;
            case next:
                // set current view by index $(mViewPager.getCurrentItem() + 1)
                if (canScroll(direction))
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                break;
        }
    }

    /**
     * Takes a 1-based page number and converts it to a pager item. Numbers above the total are
     * ignored.
     */
    public void scrollTo(int rmsdkPos) {
        if (rmsdkPos <= myTotalPage)
            mViewPager.setCurrentItem(rmsdkPos - 1);
    }

    public int getPageCount() {
        return myTotalPage;
    }

    public int getCurrentPageNum() {
        return mViewPager.getCurrentItem() + 1;
    }

    /**
     * The bookmark holds the current engine location as both start and end, with the text "Page N"
     * from the 1-based page number. The `bookmarkTextLength` argument is not read.
     */
    public Bookmark addBookmark(int bookmarkTextLength, boolean visible) {
        String bookmarkText = "Page " + (mViewPager.getCurrentItem() + 1);
        return new Bookmark(myBook, "rmsdkbook",
                new ZLTextFixedPosition(-1, -1, -1, myCurrentPagePosition),
                new ZLTextFixedPosition(-1, -1, -1, myCurrentPagePosition), bookmarkText,
                visible, "bookmark", mViewPager.getCurrentItem() + 1,
                myBook.getSHA256UID());
    }

    @Override
    public void goToBookmark(Bookmark bmk) {
        myEpiReaderApp.goToRMSDKBookmark(bmk.getRMSDKPosition());
        final int currentPage = myEpiReaderApp.getJNICurrentPageNum();
        mViewPager.setCurrentItem(currentPage - 1);
    }

    /**
     * Returns false and leaves the pager alone when the engine rejects the location. On success
     * the pager jumps to the page the engine now reports.
     */
    public boolean goToBookmark(String rmsdkBmk) {
        boolean result = false;
        if (myEpiReaderApp.goToRMSDKBookmark(rmsdkBmk)){
            final int currentPage = myEpiReaderApp.getJNICurrentPageNum();
            mViewPager.setCurrentItem(currentPage - 1);
            result = true;
        }
        return result;

    }

    /**
     * Returns 1-based page numbers as strings, not engine locations. With current item 4 it
     * returns "4", "5" and "6". There is no range check, so previous on the first page gives "0".
     */
    public String getRMSDKPosition(PageIndex index) {
        int curPageNum = mViewPager.getCurrentItem() + 1;
        switch (index) {
            case previous:
                return "" + (curPageNum - 1);
            case current:
                return "" + curPageNum;
            case next:
                return "" + (curPageNum + 1);
        }

        return null;
    }

    /**
     * Each case passes a pager position within one page of the current item, so `getBitmapForPage`
     * always returns an entry here and `getKey()` gets the decoded bitmap, which may be null.
     */
    public Bitmap getPageBitmap(PageIndex index) {
        LogUtil.i(TAG + "@ getPageBitmap " + index, "getPageBitmap:" + myCurrentBitmap);

        Bitmap result;
        switch (index) {
            case previous:
                result = getBitmapForPage(mViewPager.getCurrentItem() - 1).getKey();
                break;
            case current:
                result = getBitmapForPage(mViewPager.getCurrentItem()).getKey();
                break;
            case next:
                result = getBitmapForPage(mViewPager.getCurrentItem() + 1).getKey();
                break;
            default:
                result = null;
                break;
        }

        return result;

    }

    @Override
    public EpiReaderApp getEpiReaderApp() {
        return myEpiReaderApp;
    }

    public void showInkCaseMenu() {
        final EpiReaderApp epiReaderApp = (EpiReaderApp) EpiReaderApp.Instance();
        // The popup is shown only when InkCase support is on and reading is not set to the InkCase
        // device itself; otherwise any existing popup is hidden.
        if (!epiReaderApp.InkCaseOption.getValue() || epiReaderApp.InkCaseReadDeviceOption.getValue()) {
            hideInkCaseMenu();
        } else {
            RelativeLayout root = (RelativeLayout) findViewById(R.id.root_view);
            if (mSharePageToInkCasePopup == null)
                mSharePageToInkCasePopup = new SharePageToInkCasePopup(epiReaderApp);
            mSharePageToInkCasePopup.showSendToInkCasePopup(this, root);
        }
    }

    private void hideInkCaseMenu() {
        if (mSharePageToInkCasePopup != null)
            mSharePageToInkCasePopup.hideSendToInkCasePopup();
    }

    /**
     * Slot order matches `PageIndex`: previous is 0, current is 1 and next is 2. Other indexes are
     * ignored.
     */
    public synchronized void setInkcasePosition(ZLTextPosition position, PageIndex index) {
        switch (index) {
            case previous:
                inkcasePositions[0] = position;
                break;
            case current:
                inkcasePositions[1] = position;
                break;
            case next:
                inkcasePositions[2] = position;
                break;
        }
    }

    public synchronized ZLTextPosition getInkcasePosition(PageIndex index) {
        ZLTextPosition pos = null;
        switch (index) {
            case previous:
                pos = inkcasePositions[0];
                break;
            case current:
                pos = inkcasePositions[1];
                break;
            case next:
                pos = inkcasePositions[2];
                break;
        }
        return pos;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void showErrorDialog(String title, String msg, final boolean dismiss) {
        // A null message shows nothing. When `dismiss` is true, closing the dialog by any means
        // finishes the activity. The dialog is built on the calling thread and shown on the UI
        // thread.
        if (msg != null) {
            alertDialog = new QustomDialogBuilder(this).setTitle(title).setMessage(msg)
                    .setPositiveButton("OK", null)
                    .setDialogOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                            if (dismiss)
                                finish();
                        }
                    });
            // Posted to the UI thread because broadcast and loader callbacks may call this from a
            // background thread.
            runOnUiThread(new Runnable() {
            public void run() {
                    alertDialog.show();
            }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        switchWakeLock(hasFocus
                && getZLibrary().BatteryLevelToTurnScreenOffOption.getValue() < myEpiReaderApp
                        .getBatteryLevel());
    }

    /**
     * The InkCase receiver is unregistered in a try block, because this may run when it is no
     * longer registered and the platform throws in that case.
     */
    private void doCleanUp(boolean finishing) {

        LogUtil.e("ZLAndroidActivity", "doCleanUp and isFinishing " + finishing);
        try {
            unregisterReceiver(inkCaseKeyReceiver);
        } catch (Exception e) {
        }

        // Only on a real exit is book closing announced, the wake lock released, the temporary
        // InkCase pages folder deleted and any pending send jobs dropped.
        if (finishing) {
            myEpiReaderApp.sendBookClosingBroadcast();
            switchWakeLock(false);

            StorageUtil storageUtil = new StorageUtil();
            storageUtil.deleteRecursive(storageUtil.getInkCasePagesFolder());

            resetInkCaseJobs();
        }
    }

    @Override
    public void showConfirmDialog(String title, String msg, String positive, final Runnable okRun,
            String negative, final Runnable cancelRun) {
        // Nothing is shown for a null message or while the screen is off. Any previous dialog is
        // dismissed on the UI thread before the new one is built.
        if (msg != null) {
            if (((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                            alertDialog = null;
                        }
                    }
                });

                // Each button closes the dialog before running its optional callback. The negative
                // button is added only when a label is given.
                alertDialog = new QustomDialogBuilder(this).setTitle(title).setMessage(msg)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            if (okRun != null) {
                                    okRun.run();
                            }
                        }
                        });
                if (negative != null) {
                    alertDialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            if (cancelRun != null) {
                                    cancelRun.run();
                                }
                            }
                        });
                }

            runOnUiThread(new Runnable() {
                public void run() {
                        // Not cancelable, so the dialog can be closed only with its buttons.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void showFirstSendingDialog() {
        // Any earlier progress dialog is closed first, so only one is shown at a time.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.connecting));
        // When the dialog closes early, the pending auto-dismiss is withdrawn from the app's timer
        // tasks.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                myEpiReaderApp.removeTimerTask(dismissRunnable);
            }
        });
            // `show` and `scheduleDismiss` both run on the UI thread, so the `Handler` created in
            // `scheduleDismiss` binds to the main looper.
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.show();
                    scheduleDismiss(2000);
                }

            });

    }

    private void scheduleDismiss(long time) {
        // The `Handler` attaches to the calling thread's looper, so callers must be on a looper
        // thread such as the main thread. Callers here are broadcast receivers and a UI-thread
        // runnable.
        new Handler().postDelayed(dismissRunnable, time);

    }

    public void resetInkCaseJobs() {
        inkcaseJobsQueue.clear();
    }

    @Override
    public void queueInkCaseJob(String filename, Runnable job) {
        inkcaseJobsQueue.put(filename, job);
        // More than three pending sends, that is a fourth distinct file name, opens an error
        // dialog that finishes the activity. Putting an existing file name again replaces its job
        // without adding an entry.
        if (inkcaseJobsQueue.size() > 3) {
            showErrorDialog(getString(R.string.general_error),
                    getString(R.string.inkcase_send_error), true);
        }
    }

    /**
     * The `LinkedHashMap` keeps insertion order, so the first key from the iterator is the oldest
     * queued job. An empty queue returns null.
     */
    public Runnable dequeueInkCaseJob() {
        Runnable job = null;

        if (inkcaseJobsQueue.isEmpty()) {
            job = null;
        } else {
            String acceptedKey = null;
            Iterator<String> iterator = inkcaseJobsQueue.keySet().iterator();
            if (iterator.hasNext()) {
                acceptedKey = iterator.next();
            }
            job = inkcaseJobsQueue.remove(acceptedKey);
        }

        return job;
    }

    /**
     * The fragment's position relative to the current item decides which page is decoded. The same
     * position loads the current page, current+1 loads the next page and current-1 loads the
     * previous page. For the neighbours, the engine is first moved to the current page.
     */
    @Override
    public synchronized void registerFragment(int position, ComicFragment comicFragment) {
        myFragments.put(position, comicFragment);
        int index = mViewPager.getCurrentItem();
        if (index == position) {
            myCurrentBitmap = getCurrentPage(PAGE_CURRENT, -1, true);
        } else if (index == position - 1) {
            getCurrentPage(PAGE_SPEC, mViewPager.getCurrentItem() + 1, false);
            myNextBitmap = getCurrentPage(PAGE_NEXT, -1, true);
        } else if (index == position + 1) {
            getCurrentPage(PAGE_SPEC, mViewPager.getCurrentItem() + 1, false);
            myPreviousBitmap = getCurrentPage(PAGE_PRE, -1, true);
        } else
            LogUtil.e(TAG, "unexcepted view registered");
    }

    @Override
    public synchronized void deregisterFragment(int position, ComicFragment comicFragment) {
        myFragments.remove(position);
    }

    @Override
    public void createWakeLock() {
        super.createWakeLock(myEpiReaderApp);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Updates the custom title `TextView` installed on the bar in `onCreate`. When no custom
        // view is present, only the superclass title changes.
        TextView tv = (TextView) getActionBar().getCustomView();
        if (tv != null) {
            tv.setText(title);
            tv.postInvalidate();
        }
    }
}
