/*
 * Runs the cloud backup screen: a one-page pager showing DbxBooksFragment, a filter menu, Dropbox
 * linking and book downloads. The fragment drives it through DbxCallBackInterface. It asks for the
 * shared BookCollectionShadow, starts a link or starts a download. Before a link starts,
 * startDbxLink records whether local bookmarks exist; onActivityResult then either asks about
 * backing them up or syncs the datastore. Meanwhile the account listener shows a loading dialog
 * and, five seconds later, broadcasts REFRESH_UI to the fragment. Downloads run in an AsyncTask
 * that shares progressDialog with the handler and opens the finished file in EpiReader.
 */
package com.welvanex.epireader.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountInfo;
import com.dropbox.sync.android.DbxAccountManager;
import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.Util.SessionStore;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.lanvotor.android.epireader.EpiReader;
import com.lanvotor.android.epireader.EpiReaderApplication;
import com.lanvotor.android.epireader.preferences.ImageArrayAdapter;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epireader.book.BookmarkQuery;

import java.io.File;
import java.lang.ref.WeakReference;

public class DbxActivity extends SherlockFragmentActivity implements
		DbxBooksFragment.DbxCallBackInterface {

	ViewPager mViewPager;
	CloudCollectionPagerAdapter mPagerAdapter;
	/**
	 * Shared by the handler, the download task and dismissLoading; only dismissLoading sets it
	 * back to null, so the other paths reuse the same dialog and just replace its message.
	 */
	ProgressDialog progressDialog;
	DownloadFilesTask mDownloadFilesTask;
	/**
	 * Holds whichever builder was shown last; the filter list's click handler reads this field
	 * when the click happens.
	 */
	QustomDialogBuilder dialog;
	BookCollectionShadow myCollection = new BookCollectionShadow();
	/**
	 * Set by startDbxLink before the link flow starts and read when its result comes back in
	 * onActivityResult.
	 */
	private boolean hasBookmarks;

	/**
	 * Passed to startLink and matched in onActivityResult to pick out the link result.
	 */
	private static final int DROPBOX_REQUEST_CODE = 0;
	private static final int MSG_SHOW_LOADING = 2;

	/** Provides simple management of a {@link DbxAccount} instance. */
	private DbxAccountManager mAccountManager;
	MyInnerHandler myHandler = new MyInnerHandler(this);

	/**
	 * Keeps only a weak reference to the activity, so queued messages do not hold it; messages
	 * come from the account listener.
	 */
	static class MyInnerHandler extends Handler {

		WeakReference<DbxActivity> mActivity;

		MyInnerHandler(DbxActivity activity) {
			mActivity = new WeakReference<DbxActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DbxActivity activity = mActivity.get();
			switch (msg.what) {

			case MSG_SHOW_LOADING:
				// A dialog left in the field (by a download) is reused, with this message.
				if (activity.progressDialog == null) {
					activity.progressDialog = new ProgressDialog(activity);
				}
				// msg.obj carries the text to show, here the syncing string sent by the account
				// listener.
				activity.progressDialog.setMessage(msg.obj.toString());

				activity.progressDialog.show();
				break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epi_cloud_activity);

		getSupportActionBar().setTitle(R.string.cloud_backup);

		mPagerAdapter = new CloudCollectionPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Rebuilds the menu so onPrepareOptionsMenu can recheck the page and hide
						// the filter where it does not apply.
						invalidateOptionsMenu();
					}
				});

		mAccountManager = EpiUtil.getAccountManager(this);
		myCollection.bindToService(this, new Runnable() {

			@Override
			public void run() {
				mAccountManager.addListener(dropboxAccountListener);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// When offline, the dialog cannot be cancelled, so its OK button, which finishes the
		// activity, is the only way out; the rest of onResume still runs.
		if (!((EpiReaderApplication) getApplication()).isOnline()) {
			QustomDialogBuilder dialog = new QustomDialogBuilder(this)
					.setTitle(R.string.cloud_no_internet)
					.setMessage(R.string.cloud_no_internet_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
									DbxActivity.this.finish();
								}
							});
			dialog.setCancelable(false);
			dialog.show();
		}

		// Each resume binds again and, once bound, asks the fragment to refresh its list.
		myCollection.bindToService(this, new Runnable() {

			@Override
			public void run() {
				LocalBroadcastManager.getInstance(DbxActivity.this)
						.sendBroadcast(
								new Intent(DbxBooksFragment.REFRESH_UI));
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the binding made in onCreate and onResume.
		myCollection.unbind(this);

		if (mAccountManager != null) {
			mAccountManager.removeListener(dropboxAccountListener);
		}
		// A download's result and the delayed steps (the reader, the refresh) no longer reach
		// this screen; the download itself still ends in the library.
		myHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.cloud_backup_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.filter_books:
			showFilterPopup();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The filter shows and is enabled only when the collection reports Dropbox linked and the
		// first page is current; with a single page, only the link state decides.
		menu.findItem(R.id.filter_books).setVisible(
				myCollection.isDropboxLinked()
						&& mViewPager.getCurrentItem() == 0);

		menu.findItem(R.id.filter_books).setEnabled(
				myCollection.isDropboxLinked()
						&& mViewPager.getCurrentItem() == 0);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		LogUtil.e("Account Activity", "onActivityResult request" + requestCode);

		if (requestCode == DROPBOX_REQUEST_CODE) {
			// Handle the result
			LogUtil.e("Account Activity", "onActivityResult resultCode"
					+ resultCode);
			if (resultCode == Activity.RESULT_OK) {
				LogUtil.e("Account Activity",
						"wait for listener to fire. HasBookmarks "
								+ hasBookmarks);

				// hasBookmarks comes from startDbxLink. With local bookmarks, the user chooses
				// between backupLocalDb and syncDataStore; without them, the datastore is synced
				// directly.
				if (hasBookmarks) {
					dialog = new QustomDialogBuilder(this);
					dialog.setTitle(getString(R.string.bookmarks_found))
							.setMessage(
									getString(R.string.backup_current_bookmarks))
							.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											myCollection.backupLocalDb();
											dialog.dismiss();
										}

									})
							.setNegativeButton(getString(R.string.no),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											myCollection.syncDataStore();
											dialog.dismiss();
										}

									});
					dialog.show();
				} else {
					myCollection.syncDataStore();
				}

			} else {
				LogUtil.e("Account Activity", "something is wrong");
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * On a link change, shows the loading dialog through the handler, then after 5000 ms
	 * broadcasts REFRESH_UI with the link state and a DELAY_MILLIS extra of 1000.
	 */
	private DbxAccountManager.AccountListener dropboxAccountListener = new DbxAccountManager.AccountListener() {

		@Override
		public void onLinkedAccountChange(DbxAccountManager accountManager,
				final DbxAccount account) {

			LogUtil.e("account activity",
					"dropboxAccountListener @ onLinkedAccountChange "
							+ account.toString());

			myHandler.sendMessage(myHandler.obtainMessage(MSG_SHOW_LOADING,
					getString(R.string.syncing_dropbox_backup)));

			myHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					// account.isLinked() is read when this runnable runs, five seconds after the
					// change, not when the listener fired.
					Intent broadcast = new Intent(
							DbxBooksFragment.REFRESH_UI).putExtra(
							DbxBooksFragment.IS_LINKED, account.isLinked()).putExtra(DbxBooksFragment.DELAY_MILLIS,
							1000L);

					LocalBroadcastManager.getInstance(DbxActivity.this)
							.sendBroadcast(broadcast);

				}
			}, 5000L);

		}
	};

	private void showFilterPopup() {

		// Stored filter index: 0 means all books, 1 only new ones, matching the order of items.
		int selectedIndex = SessionStore.getDropboxFilter(this);
		CharSequence[] items = {getString(R.string.all),
				getString(R.string.only_new)};

		// An out-of-range stored index, e.g. 2 with two items, is reset to 0 and this tap shows no
		// list; the next tap opens it with All checked.
		if (selectedIndex >= items.length) {
			SessionStore.saveDropboxFilter(0, this);
			return;
		}

		ListView list = new ListView(this);
		ListAdapter listAdapter = new ImageArrayAdapter(this,
				R.layout.epi_pref_listitem, items, null, selectedIndex);
		list.setAdapter(listAdapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(selectedIndex, true);

		// Picking the row already selected only closes the dialog; a different index is saved and
		// the fragment is told to refresh.
		final int curItem = selectedIndex;

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int index,
					long id) {

				if (index != curItem) {

					SessionStore.saveDropboxFilter(index, DbxActivity.this);

					LocalBroadcastManager.getInstance(DbxActivity.this)
							.sendBroadcast(
									new Intent(DbxBooksFragment.REFRESH_UI));
				}
				// Reads the dialog field at click time, which is the builder assigned below unless
				// another dialog has replaced it since.
				dialog.dismiss();
			}
		});

		dialog = new QustomDialogBuilder(this).setTitle(R.string.filter_by)
				.setCustomView(list);

		dialog.show();
	}

	private void showErrorDialog(String title, String errMsg) {

		LogUtil.e("Calling show error box", title + errMsg);

		// A null message is only logged; no dialog is shown.
		if (errMsg == null) {
			return;
		}

		dialog = new QustomDialogBuilder(this);
		dialog.setTitle(title)
				.setMessage(errMsg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		dialog.show();

	}

	/**
	 * One page only: getItem returns DbxBooksFragment for position 0 and null for any other, and
	 * getPageTitle falls back to Invalid.
	 */
	public class CloudCollectionPagerAdapter extends FragmentStatePagerAdapter {
		public CloudCollectionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;

			switch (i) {

			case 0:
				fragment = new DbxBooksFragment();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "Invalid";

			switch (position) {
			case 0:
				title = getString(R.string.books);
				break;

			case 1:
				title = getString(R.string.read_later);
				break;
			}

			return title;
		}
	}

	/**
	 * params are the remote relative path, then the local path, which is resolved against external
	 * storage.
	 */
	private class DownloadFilesTask extends AsyncTask<String, Integer, File> {

		String title;

		DownloadFilesTask(String title) {
			this.title = title;

		}

		@Override
		protected void onPreExecute() {

			// Reuses a dialog left by the handler or an earlier download and replaces its message.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(DbxActivity.this);
			}
			progressDialog.setMessage(getString(R.string.downloading) + " "
					+ title);
			progressDialog.show();

		}

		@Override
		protected File doInBackground(String... params) {
			// Runs the download off the main thread; success is judged only by whether the local
			// file exists afterwards.
			myCollection.downloadDbxBook(params[0], params[1]);

			File result = new File(Environment.getExternalStorageDirectory(),
					params[1]);
			result = (result.exists()) ? result : null;
			return result;
		}

		@Override
		protected void onPostExecute(final File result) {
			// a download that ends after the screen is gone shows nothing (a cancel would stop
			// one that has not started yet)
			if (isDestroyed())
				return;

			if (result != null && result.exists()) {

				// Waits 2000 ms, then closes the dialog, refreshes the list and opens the
				// downloaded file in EpiReader.
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						LocalBroadcastManager.getInstance(DbxActivity.this)
								.sendBroadcast(
										new Intent(
												DbxBooksFragment.REFRESH_UI));

						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.fromFile(result));
						i.setClass(getApplicationContext(), EpiReader.class);
						// CLEAR_TOP reuses an EpiReader already in the task and closes the
						// activities above it.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				}, 2000);
			} else {

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				showErrorDialog(getString(R.string.general_error),
						"Fail to download " + title);
			}

		}
	}

	@Override
	public BookCollectionShadow getCollection() {

		return myCollection;
	}

	@Override
	public void startDbxLink() {

		// Any bookmark returned by this query counts as local bookmarks; it is recorded before
		// leaving for the link flow so onActivityResult can ask.
		hasBookmarks = myCollection.bookmarks(new BookmarkQuery(null, 20, null))
				.size() > 0;

		LogUtil.e("hasBookmarks", "" + hasBookmarks);

		mAccountManager.startLink(this, DROPBOX_REQUEST_CODE);
	}

	@Override
	public DbxAccountInfo getLinkAccInfo() {
		// Requires a linked account, since getLinkedAccount() is dereferenced directly.
		return mAccountManager.getLinkedAccount().getAccountInfo();
	}

	@Override
	public boolean isDropboxLinked() {
		// True only when an account exists and still reports itself linked.
		return mAccountManager.getLinkedAccount() != null
				&& mAccountManager.getLinkedAccount().isLinked();
	}

	@Override
	public void dismissLoading() {
		// Clears the field so the next dialog is created fresh.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void downloadFile(String title, String remoteRelativePath,
			String localFilePath) {
		// Each call starts a new task and overwrites the field; earlier tasks keep running.
		mDownloadFilesTask = new DownloadFilesTask(title);
		mDownloadFilesTask.execute(remoteRelativePath, localFilePath);
	}
}
