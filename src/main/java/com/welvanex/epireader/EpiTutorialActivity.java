/*
 * Runs a first-launch tutorial: a pager of image pages with a circle indicator. Meanwhile, a
 * background task copies the bundled sample books from the assets into the main book directory
 * unless SessionStore records an earlier copy. A bound book collection is reset once the service
 * binds and again when the copy task ends. Without a linked cloud account, the page list gets an
 * extra entry 0. The pages call back through TutorialCallBack to check the copy, start linking or
 * show help. After a successful link, the user may back up existing bookmarks before the
 * collection syncs, and the activity then replaces itself with the library.
 */
package com.welvanex.epireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.Util.SessionStore;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.welvanex.epireader.view.ZoomOutPageTransformer;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epireader.Paths;
import com.lanvotor.epireader.book.BookmarkQuery;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EpiTutorialActivity extends EpiTrackedFragmentActivity implements EpiTutorialFragment.TutorialCallBack{

    private static final String TAG = "EpiTutorial";
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private static final int COPY_BUFFER_SIZE = 4096;
    /**
     * Request code passed to startLink and matched in onActivityResult.
     */
    private static final int DROPBOX_REQUEST_CODE = 0;
    private BackgroundTask mBackgroundTask;
    private AlertDialog mDialog;
    private DbxAccountManager mAccountManager;
    /**
     * Set in linkToDropbox before the link flow starts, and read when its result returns.
     */
    private boolean hasBookmarks;
    BookCollectionShadow collection;
    EpiReaderApp epiReader;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epi_tutorial_activity);


        // The task starts before collection is assigned. onPostExecute runs later on this same
        // main thread, after onCreate returns, so by then collection is set.
        mBackgroundTask = new BackgroundTask();
        mBackgroundTask.execute();
        collection = new BookCollectionShadow();
        // The runnable runs after the service binds, not during this call.
        collection.bindToService(this, new Runnable() {
            public void run() {
                collection.reset(false);
            }
        });

        mAccountManager = EpiUtil.getAccountManager(this);
        int[] resIds;
        // Without an account manager or a linked account, a fourth entry 0 is appended. The page
        // count decides which page is last, so the last page then has resource id 0 instead of
        // tutorial_3.
        if(mAccountManager == null || !mAccountManager.hasLinkedAccount()) {
            resIds = new int[]{
                    R.drawable.tutorial_1,
                    R.drawable.tutorial_2,
                    R.drawable.tutorial_3,
                    0
            };
        } else {
            resIds = new int[]{
                    R.drawable.tutorial_1,
                    R.drawable.tutorial_2,
                    R.drawable.tutorial_3
            };
        }

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), resIds);
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circleIndicator.setStrokeColor(Color.BLACK);
        circleIndicator.setFillColor(getResources().getColor(R.color.theme_color));
        circleIndicator.setViewPager(mPager);
	}

    @Override
    public void onResume() {
        // The app object is created only when EpiReaderApp.Instance() returns null, using the
        // collection from onCreate. initAdobe(false) runs on every resume either way.
        EpiReaderApp epiReader = (EpiReaderApp) EpiReaderApp.Instance();
        if (epiReader == null) {
            epiReader = new EpiReaderApp(this, collection);
        }

        epiReader.initAdobe(false);

        // The listener is added on resume and removed on pause, so it is registered only while the
        // activity is in the foreground.
        if(mAccountManager != null)
            mAccountManager.addListener(dropboxAccountListener);

        super.onResume();
    }

    @Override
    public void onPause() {
        if(mAccountManager != null)
            mAccountManager.removeListener(dropboxAccountListener);

        // Dismissing the link-result dialog here also fires its dismiss listener, which finishes
        // this activity and opens the library.
        if(mDialog != null)
            mDialog.dismiss();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unbinds the collection service that was bound in onCreate.
        collection.unbind(this);
        epiReader = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the first page, let the system handle the back press.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Runs on the task's background thread. Each asset under samples is copied to
     * mainBookDirectory unless a file with that name already exists there, and a name containing
     * EpiReader is copied even when present, overwriting it. A failed copy is logged and the loop
     * goes on. The copied flag is saved after the loop whatever each file's outcome, and later
     * launches skip the copy once it is saved.
     */
    private void copyBooksFromAPK() {
        String destPath = Paths.mainBookDirectory();
        String srcPath = "samples";
        AssetManager assetManager = getAssets();
        String[] files = null;


        try {
            files = assetManager.list(srcPath);
        } catch (IOException e) {
            Log.e(TAG, "Could not find any books: " + e.getLocalizedMessage());
        }

        LogUtil.e(TAG, "numbers of sample books " + files.length);

            for (String filename : files) {
            File potentialFile = new File(destPath + "/" + filename);


                if(!potentialFile.exists() || filename.contains("EpiReader")) {
                    LogUtil.d(TAG, "Not Found book: " + filename);
                    // try-with-resources closes both streams even when copyFile throws. The open
                    // and the copy share one catch, so a missing asset or an unwritable
                    // destination skips just that file.
                    try (InputStream in = assetManager.open(srcPath + "/" + filename);
                         OutputStream out = new FileOutputStream(destPath + "/" + filename)) {

                        copyFile(in, out);
                        out.flush();
                    } catch (Exception e) {
                        Log.e(TAG, "Problem copying books: " + e.getLocalizedMessage());
                    }
                } else {
                    LogUtil.d(TAG, "Skipping Found book: " + filename);
                }
        }

       SessionStore.saveSampleBooksCopied(true, this);

    }

    /**
     * Copies until read returns -1 and writes only the count read each time. For example, a final
     * read of 1000 bytes into the 4096-byte buffer writes 1000 bytes. Neither stream is closed
     * here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

    }

    @Override
    public boolean isCopyCompleted() {
        // True only after onPostExecute, and false while the task is null or still copying. It
        // also becomes true when the copy was skipped, because onPostExecute still runs.
        return mBackgroundTask != null && mBackgroundTask.bookCopied;
    }

    @Override
    public  void linkToDropbox() {
        // Bookmarks are checked before linking, so the result handler knows whether to offer a
        // backup. Any bookmark found sets the flag. Without an account manager nothing can link.
        if(mAccountManager != null && !mAccountManager.hasLinkedAccount()) {
            hasBookmarks = collection.bookmarks(new BookmarkQuery(null, 20, null)).size() > 0;
            LogUtil.e("hasBookmarks", hasBookmarks + "");
            mAccountManager.startLink(this, DROPBOX_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        LogUtil.e("Account Activity", "onActivityResult request"+requestCode);
        // Only the link request is handled here, and other codes go to the superclass. A cancelled
        // or failed link only logs and leaves the tutorial open.
        if(requestCode == DROPBOX_REQUEST_CODE) {
            LogUtil.e("Account Activity", "onActivityResult resultCode"+resultCode);
            if(resultCode == Activity.RESULT_OK) {
                LogUtil.e("Account Activity", "wait for listener to fire. HasBookmarks " + hasBookmarks);
                // With bookmarks, Yes backs up the local database and No syncs the data store.
                // Either button dismisses the dialog, and the dismiss listener opens the library
                // however the dialog closes.
                if (hasBookmarks) {
                    QustomDialogBuilder builder = new QustomDialogBuilder(this);
                    builder.setTitle(getString(R.string.bookmarks_found))
                            .setMessage(getString(R.string.backup_current_bookmarks))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    collection.backupLocalDb();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            collection.syncDataStore();
                            dialog.dismiss();
                        }
                    });
                    mDialog = builder.create();
                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                            // CLEAR_TOP brings an existing library instance forward and drops the
                            // activities above it. The zero transitions make the switch immediate.
                            startActivity(new Intent(EpiTutorialActivity.this, EpiLibrary.class).
                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            overridePendingTransition(0,0);
                        }
                    });
                    mDialog.show();
                } else {
                    // Without bookmarks, the data store syncs at once and the library opens with
                    // no dialog.
                    collection.syncDataStore();
                    finish();
                    startActivity(new Intent(EpiTutorialActivity.this, EpiLibrary.class).
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    overridePendingTransition(0, 0);
                }
            } else {
                LogUtil.e("Account Activity", "something is wrong");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showLinkDropboxHelp() {
        // Without a linked account (or an account manager), a help dialog is shown first, and OK
        // opens the library. Otherwise the library opens directly.
        if(mAccountManager == null || !mAccountManager.hasLinkedAccount()) {
            QustomDialogBuilder builder = new QustomDialogBuilder(this);
            builder.setTitle(getString(R.string.tip))
                    .setMessage(getString(R.string.dropbox_link_instruction))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                            startActivity(new Intent(EpiTutorialActivity.this, EpiLibrary.class).
                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            overridePendingTransition(0, 0);
                        }
                    });
            // Kept in mDialog so that onPause can dismiss it. This dialog has no dismiss listener,
            // so a dismissal from onPause leaves the tutorial open.
            mDialog = builder.create();
            mDialog.show();
        } else {
            finish();
            startActivity(new Intent(EpiTutorialActivity.this, EpiLibrary.class).
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Only logs linked-account changes.
     */
    private DbxAccountManager.AccountListener dropboxAccountListener = new DbxAccountManager.AccountListener() {
        @Override
        public void onLinkedAccountChange(DbxAccountManager mgr, DbxAccount acc) {
            LogUtil.e("account activity", "dropboxAccountListener @ onLinkedAccountChange " + acc.toString());
        }
    };

    /**
     * A simple pager adapter that shows one {@link EpiTutorialFragment} per image resource, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        final int[] resIds;
        public ScreenSlidePagerAdapter(FragmentManager fm, int[] data) {
            super(fm);
            resIds = data;
        }

        @Override
        public Fragment getItem(int position) {
            // The third argument is true only for the last index. For example, with four entries,
            // position 3 gives getCount() == 4 == 3 + 1.
            return EpiTutorialFragment.newInstance(resIds[position], position, getCount() == (position+1));
        }

        @Override
        public int getCount() {
            return resIds.length;
        }
    }

    /**
     * bookCopied starts false, stays false while doInBackground runs and becomes true in
     * onPostExecute on the main thread.
     */
    public class BackgroundTask extends AsyncTask<Void, Integer, Void> {
        private boolean bookCopied = false;
        @Override
        protected void onPostExecute(Void result) {
            bookCopied = true;
            // the reset at binding may have run before the copy ended
            collection.reset(false);
        }

        @Override
        protected Void doInBackground(Void... arg) {
            bookCopied = false;
            try {
                // Skips the copy when SessionStore says it already ran. Any exception from the
                // check or the copy is printed and the task still completes, so onPostExecute
                // still sets bookCopied to true.
                if (!SessionStore.getSampleBooksCopied(EpiTutorialActivity.this)) {
                    copyBooksFromAPK();
                }

            } catch (Exception ex){
                LogUtil.printStackTrace(ex);
            }
            return null;
        }
    }

}
