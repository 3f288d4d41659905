/*
 * Backs up a local book folder to the linked Dropbox account and pulls down Dropbox files that
 * have no local copy, running as a sticky started service. Each start checks for a linked account
 * and a network connection. A background load task then syncs and walks the Dropbox tree into a
 * cache of folder listings. When it finishes, the service queues downloads in a second task and
 * uploads local files from the main thread. Local broadcasts trigger single-file uploads or
 * deletions and refresh the ongoing notification, which the sync status listener shows or cancels.
 */
package com.welvanex.epireader.dropbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxException.NotFound;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxFileSystem.PathListener;
import com.dropbox.sync.android.DbxFileSystem.SyncStatusListener;
import com.dropbox.sync.android.DbxPath;
import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.Util.StorageUtil;
import com.lanvotor.android.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DropboxServiceBackup extends Service {
	private final static String TAG = "dropboxService";

	StorageUtil		storage;
	private DbxAccountManager				mAccountManager;
	DropboxLoadTask							mDropboxLoadTask;
	DropboxDownloadTask						mDropboxDownloadTask;
	/**
	 * Sorted listing of each Dropbox folder, keyed by its path, filled by the load task and read
	 * by onLoadFinished; the root's entry marks that a load has listed Dropbox at least once.
	 */
	private HashMap<DbxPath, List<DbxFileInfo>>	mCachedContents;


	/**
	 * Set by the sync status listener; true while any upload or download is in progress.
	 */
	boolean							isSyncing = false;
	public final static String		FILE_PATH="path";

	// Local file events
	public static final String LOCAL_FILE_CHANGE = "epiReader.library-service.local-file-event";

	/**
	 * Null until the load task obtains it; uploads, deletes and downloads all go through it.
	 */
	DbxFileSystem					mDbxFileSystem = null;
	private final Comparator<DbxFileInfo> mSortComparator = DbxFolderListComparator.getNameFirst(true);
	private final DbxPath							mPath = DbxPath.ROOT;

	/**
	 * Local names kept out of the backup: a top-level entry with one of these names is skipped,
	 * and rescanFileDropbox refuses any file whose immediate parent folder has one of them.
	 */
	ArrayList<String>				ignoreList = new ArrayList<String>(Arrays.asList(".EpiReader","Imported ACSM","thumbnails","thumbs","attachments", ".inkcasePages"));

	/**
	 * Registered on the root in PATH_OR_CHILD mode; it only logs.
	 */
	private PathListener mPathChangeListener = new PathListener() {
		@Override
		public void onPathChange(DbxFileSystem fs, DbxPath registeredPath, PathListener.Mode registeredMode) {
			LogUtil.i("mPathChangeListener", "onPathChange @ "+registeredPath);
		}
	};

	private SyncStatusListener mSyncListener = new SyncStatusListener() {
		@Override
		public synchronized void onSyncStatusChange(DbxFileSystem fs) {
			try {
				isSyncing = fs.getSyncStatus().anyInProgress();
				LogUtil.i("SyncStatusListener", "onSyncStatusChange with "+isSyncing);
				// The notification shows while a sync is in progress and goes once none is; the
				// upload (main thread) and the download (its task) report at once, hence synchronized.
				if ( isSyncing ) 
					showNotification(getString(R.string.syncing_dropbox_backup));
				else
					cancelNotification();
			} catch (DbxException e) {
				LogUtil.printStackTrace(e);
			}
		}
	};

	/**
	 * Stops the service once the account manager no longer reports a linked account.
	 */
	private DbxAccountManager.AccountListener dropboxAccountListener = new DbxAccountManager.AccountListener() {
		@Override
		public void onLinkedAccountChange(DbxAccountManager mgr, DbxAccount acc) {
			LogUtil.e("account activity","dropboxAccountListener " + acc.toString());
			if (!mgr.hasLinkedAccount())
				stopSelf();
		}
	};

	private BroadcastReceiver myLocalFileReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// LOCAL_FILE_CHANGE carries an absolute local path in FILE_PATH; the file is uploaded
			// if it exists, or its Dropbox copy is deleted if it does not.
			if( action.equals(LOCAL_FILE_CHANGE)) {				
				final String path = intent.getStringExtra(FILE_PATH);
				rescanFileDropbox(path);
			} else if (action.equals(CLOSE_BOOK_ACTION)) {
			} else if (action.equals(CLOSE_LIBRARY_ACTION)) {
				if ( mDbxFileSystem != null) {
					// refresh the sync notification from the current sync status
					mSyncListener.onSyncStatusChange(mDbxFileSystem);
				} else 
					cancelNotification();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The cache lives as long as the service, so later starts skip the blocking sync unless
		// forced.
		mCachedContents = new HashMap<DbxPath, List<DbxFileInfo>>();
		IntentFilter filter = new IntentFilter(LOCAL_FILE_CHANGE);
		filter.addAction(CLOSE_BOOK_ACTION);
		filter.addAction(CLOSE_LIBRARY_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(myLocalFileReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each guard covers a service destroyed before startLoading or the load task set these up.
		if (mAccountManager !=null )
			mAccountManager.removeListener(dropboxAccountListener);
		if (mDbxFileSystem != null ) {
			mDbxFileSystem.removePathListenerForAll(mPathChangeListener);
			mDbxFileSystem.removeSyncStatusListener(mSyncListener);
			mDbxFileSystem.shutDown();
		}
		cancelNotification();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myLocalFileReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		// Created on each start; upload and download code reads the book folder from it.
		storage = new StorageUtil();
		startLoading (false);

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * Start the loading asynchronously.
	 */
	private void startLoading(boolean force) {
		// Runs when forced, when no load task exists yet, or when the last one is not marked
		// running; isRunning turns true in doInBackground and false on completion or cancel.
		if (force || mDropboxLoadTask == null || !mDropboxLoadTask.isRunning){

			if (mAccountManager == null) {
				mAccountManager = EpiUtil.getAccountManager(this);
			}

			// Without a linked account the service stops itself. With one, a load starts only if
			// Wi-Fi or mobile data is connected; otherwise the service stays up, idle, until the
			// next start command.
			if (mAccountManager != null && mAccountManager.hasLinkedAccount()) {
				mAccountManager.addListener(dropboxAccountListener);

				ConnectivityManager connMgr = (ConnectivityManager) 
						this.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				boolean isWifiConn = networkInfo != null && networkInfo.isConnected();
				networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				boolean isMobileConn = networkInfo != null && networkInfo.isConnected();
				Log.d(TAG, "Wifi connected: " + isWifiConn);
				Log.d(TAG, "Mobile connected: " + isMobileConn);
				if (isWifiConn || isMobileConn) {
					mDropboxLoadTask = new DropboxLoadTask();
					// force arrives as args[0] in doInBackground.
					mDropboxLoadTask.execute(force);
				} else {
					LogUtil.i(TAG, "No network connection available.");
				}
			} else {
				LogUtil.i(TAG, 
						(mAccountManager != null && mAccountManager.hasLinkedAccount()) +" Linked Account?");
				stopSelf();
			}
		}
	}

	/**
	 * Runs on the main thread after a load. It works out which Dropbox files to download, then
	 * walks the local folder to upload. Nothing happens if the file system could not be obtained.
	 */
	private void onLoadFinished(HashMap<DbxPath, List<DbxFileInfo>> data) {
		LogUtil.i("onLoadFinished", "data size "+data.size());
		if ( mDbxFileSystem != null ) {
			File digitalEditionFolder = storage.getDigitalEditionsFolder();
			ArrayList<DbxFileInfo>	filesToDownload =  new ArrayList<DbxFileInfo>();
			for (DbxPath path : data.keySet()) {
				List<DbxFileInfo> entries = data.get(path);
				// Local counterpart of the listed Dropbox folder; for example, the listing for
				// /books maps to books under the edition folder.
				File parent = new File(digitalEditionFolder, path.toString());
				for (DbxFileInfo info : entries) {
					LogUtil.e("File in dropbox ", info.path.toString());
					// Folders are not downloaded themselves; their files appear under their own
					// key in the map.
					if (info.isFolder) continue;
					// A missing local folder queues every file listed in it.
					if (parent.exists()) {
						String[] filesName = parent.list();
						boolean fileFound = false;
						try {
							for (String s :filesName) {
								// Uploads store names URL-encoded, so a local file matches by
								// either the decoded or the raw Dropbox name; for example, Dropbox
								// a+b.epub matches local a b.epub.
								if (s.equals(URLDecoder.decode(info.path.getName(), "UTF-8")) || s.equals(info.path.getName())) {
									fileFound= true;
									break;
								}
							}
							if ( !fileFound) {
								filesToDownload.add(info);
							}

						} catch (UnsupportedEncodingException e) {
						} catch (IllegalArgumentException e) {
							// a name with a stray '%' cannot be decoded, so it cannot be downloaded either
						}
					} else {
						filesToDownload.add(info);
					}
				}

			}

			// Downloads run in a background task while the upload loop below runs on the main
			// thread; both update the sync notification.
			mDropboxDownloadTask = new DropboxDownloadTask();
			DbxFileInfo[] filesArr = new DbxFileInfo[filesToDownload.size()];
			mDropboxDownloadTask.execute(filesToDownload.toArray(filesArr));

			// start upload backup
			File[] files = digitalEditionFolder.listFiles();
			// Only top-level names are checked against ignoreList here; deeper files are filtered
			// by their parent folder's name in rescanFileDropbox.
			for (File f : files) {
				if ( ignoreList.contains(f.getName()) == false ) {
					startDropboxBackup(digitalEditionFolder.getAbsolutePath(), f);
				} else {
					LogUtil.i("ignore file ",f.getName());
				}
			}
		}
	}

	/**
	 * Depth-first: a directory's children are rescanned first, then the directory itself, which
	 * rescanFileDropbox rejects.
	 */
	private void startDropboxBackup(String digitalEditionPath, File fileOrDirectory) {		
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				startDropboxBackup(digitalEditionPath, child);
		rescanFileDropbox(fileOrDirectory.getAbsolutePath());
	}

	/**
	 * Mirrors one local path to Dropbox. An existing file is uploaded unless a Dropbox copy of the
	 * same size exists, and a missing file has its Dropbox copy deleted under both name forms.
	 * Every failure, including the deliberate skip below, ends in a catch and is only logged.
	 */
	private void rescanFileDropbox (String path) {
		DbxFile mFile = null;
		try {
			File file = new File(path);
			String digitalEditionPath = storage.getDigitalEditionsFolder().getAbsolutePath();
			String parentFolderName = file.getParent();
			LogUtil.i(TAG, parentFolderName);

			// The thrown exception is the skip signal; the last catch logs its message.
			if ( ignoreList.contains(new File (parentFolderName).getName()) || file.isDirectory() )
				throw new RuntimeException("Ignore file or directory @ path "+  path);
			// Example: with edition folder /sdcard/DE and file /sdcard/DE/books/a b.epub, the
			// parent becomes /books and the name a+b.epub, giving the Dropbox path
			// /books/a+b.epub. A file directly in the folder gets an empty parent and lands at the
			// root.
			parentFolderName = parentFolderName.replace(digitalEditionPath, "");
			String fileName = URLEncoder.encode(file.getName(), "UTF-8");
			DbxPath mDbxPath = new DbxPath(parentFolderName+"/"+fileName);
			LogUtil.i("dbxpath to be created or opened or delete", path);
			if (file.exists()) {
				Log.d(TAG, "write start");

				try {
					// Looks up the encoded name first, then the raw name, and creates the file
					// under the encoded name only when neither exists.
					DbxFileInfo fileInfo = mDbxFileSystem.getFileInfo(mDbxPath);
					if (!fileInfo.isFolder) {
						// skip if file already exist @ dropbox 
						if ( fileInfo.size == file.length() )
							;
						else
							mFile = mDbxFileSystem.open(mDbxPath);
					}
				} catch (NotFound notFound) {
					try {
						DbxFileInfo fileInfo = mDbxFileSystem.getFileInfo(new DbxPath(parentFolderName+"/"+file.getName()));
						if (!fileInfo.isFolder) {
							// skip if file already exist @ dropbox 
							if ( fileInfo.size == file.length() )
								;
							else
								mFile = mDbxFileSystem.open(new DbxPath(parentFolderName+"/"+file.getName()));
						}

					} catch (NotFound notfound) {
						mFile = mDbxFileSystem.create(mDbxPath);
						LogUtil.i(TAG, "creating new file");

					}
				}
				// mFile stays null when the Dropbox copy matched in size or the path is a Dropbox
				// folder.
				if ( mFile != null ) {
					try {
						// Copies the local file's content into the Dropbox file; a failure is
						// logged and the file is still closed.
						mFile.writeFromExistingFile(file, false);						
					} catch (Exception e ) {
						LogUtil.printStackTrace(e);
					}
					mFile.close();
				} else {
					Log.d(TAG, "No need for creating file "+path);
				}
				Log.d(TAG, "write done");
			} else {
				// The local file is gone, so the Dropbox copy is deleted under both the encoded
				// and the raw name, ignoring whichever is absent.
				Log.d(TAG, "deleting file");
				try {
					mDbxFileSystem.delete(mDbxPath);
				} catch (NotFound notFound) {
				}
				try {
					mDbxFileSystem.delete(new DbxPath(parentFolderName+"/"+file.getName()));
				} catch (NotFound notFound) {
				}

			}
			// Re-reads the sync status so the notification reflects the change just made.
			mSyncListener.onSyncStatusChange(mDbxFileSystem);
		} catch (DbxException e) {
			LogUtil.printStackTrace(e);
		} catch (UnsupportedEncodingException e) {
		} catch (Exception e) {
			LogUtil.I(e.getMessage());
		}

	}

	/**
	 * Runs off the main thread. It obtains the file system, registers the listeners, syncs if
	 * needed and fills mCachedContents. Its result value is always null.
	 */
	private class DropboxLoadTask extends AsyncTask<Boolean, Void, List<DbxFileInfo>> {
		boolean isRunning = false;

		// fetch file list
		@Override
		protected List<DbxFileInfo> doInBackground(Boolean... args) {
			isRunning = true;

			if (mAccountManager != null)
				if ( mAccountManager.hasLinkedAccount()) {

				} else {
					return null;
				}
			else return null;

			mDbxFileSystem = getDbxFileSystem();

			if (mDbxFileSystem != null) {
				mDbxFileSystem.addPathListener(mPathChangeListener, mPath, PathListener.Mode.PATH_OR_CHILD);
				mDbxFileSystem.addSyncStatusListener(mSyncListener);
			}

			if (mDbxFileSystem == null) return null;

			try {
				// Wait for the sync to complete.
				if(mCachedContents.get(mPath) == null || args[0])
					mDbxFileSystem.syncNowAndWait();
			} catch (DbxException e) { }

			try {
				// On a first load, a listing failure leaves the root uncached, so onPostExecute
				// then skips onLoadFinished.
				List<DbxFileInfo> entries = mDbxFileSystem.listFolder(mPath);
				if (mSortComparator != null) {
					Collections.sort(entries, mSortComparator);
				}
				mCachedContents.put(mPath, entries);
				for (DbxFileInfo i : entries) {
					loadRecursively(i.path, i);
				}
			} catch (DbxException e) {
			}
			return null;
		}

		/**
		 * Depth-first walk that stores each folder's sorted listing; a failing folder is logged
		 * and only its subtree is skipped.
		 */
		private void loadRecursively (DbxPath path, DbxFileInfo info) {
			try {
				if (info.isFolder) {
					List<DbxFileInfo> entries =  mDbxFileSystem.listFolder(path);
					if (mSortComparator != null) {
						Collections.sort(entries, mSortComparator);
					}
					mCachedContents.put(path, entries);
					for (DbxFileInfo i : entries) {
						loadRecursively(i.path, i);
					}
				}
			} catch (DbxException e) {
				LogUtil.printStackTrace(e);
			}
			return;
		}

		@Override
		protected void onPostExecute(List<DbxFileInfo> result) {
			isRunning = false;
			// Without a root listing, no download or upload starts.
			if(mCachedContents.get(mPath) != null ) {
				onLoadFinished(mCachedContents);
			}
		}

		@Override
		protected void onCancelled() {
			isRunning = false;
			super.onCancelled();
		}
	}

	/**
	 * Copies each given Dropbox file into the edition folder, at its Dropbox parent path and under
	 * its decoded name, and reports each name to the notification.
	 */
	private class DropboxDownloadTask extends AsyncTask<DbxFileInfo, String, List<DbxFileInfo>> {
		boolean isRunning = false;
		@Override
		protected List<DbxFileInfo> doInBackground (DbxFileInfo... args) {
			isRunning = true;
			File digitalEditionFolder = storage.getDigitalEditionsFolder();
			for ( DbxFileInfo download : args) {
				LogUtil.i("files to download in dropbox", download.path.toString());
				DbxFile mFile = null;
				FileInputStream fis = null;
				FileOutputStream fos = null;
				try {
					mFile = mDbxFileSystem.open(download.path);
					fis = mFile.getReadStream();
					File local;

					DbxPath dbxParent = download.path.getParent();
					if ( dbxParent != null ) {
						// mkdirs creates whatever local parent folders the Dropbox path needs.
						local = new File (digitalEditionFolder, dbxParent.toString());
						local.mkdirs();
						local = new File(local, URLDecoder.decode(download.path.getName(), "UTF-8"));
					} else {
						local = new File(digitalEditionFolder, URLDecoder.decode(download.path.getName(), "UTF-8"));
					}
					// A decoded name that resolves outside the edition folder is closed and
					// skipped.
					if (!isInsideFolder(digitalEditionFolder, local)) {
						fis.close();
						mFile.close();
						continue;
					}
					publishProgress(local.getName());
					fos = new FileOutputStream(local);
					FileChannel src = fis.getChannel();
					FileChannel dst = fos.getChannel();
					// Copies the whole read stream from position 0 into the local file, replacing
					// any existing file of that name.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					fis.close();
					fos.close();
					mFile.close();


				} catch (Exception e) {
					// A failed open, decode or copy still lets go of what it opened.
					LogUtil.printStackTrace(e);
					try {
						if (fis != null)
							fis.close();
						if (fos != null)
							fos.close();
					} catch (IOException ioe) {
					}
					if (mFile != null)
						mFile.close();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate (String... current) {
			// Each name replaces the sync message in the same ongoing notification.
			showNotification(getString(R.string.downloading) + " " + current[0]);
		}

		@Override
		protected void onPostExecute(List<DbxFileInfo> result) {
			isRunning = false;
		}

		@Override
		protected void onCancelled() {
			isRunning = false;
			super.onCancelled();
		}
	}

	private Notification ongoingNotification;
	final static int ONGOING_NOTIFICATION_ID = 1;
	public static final String CLOSE_BOOK_ACTION = "action.epireader.close-book";
	public static final String CLOSE_LIBRARY_ACTION = "action.epireader.library.close";


	/**
	 * cancelAll clears every notification this app posted, not only the sync one.
	 */
	private void cancelNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}

	/**
	 * Reuses ONGOING_NOTIFICATION_ID, so each call replaces the previous text; setOngoing keeps
	 * the user from swiping it away.
	 */
	private void showNotification(String msg) {

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(android.R.drawable.stat_notify_sync)
		.setContentTitle(getString(R.string.epireader))
		.setContentText(msg)
		.setOngoing(true);

		ongoingNotification = mBuilder.build();
		mNotificationManager.notify(ONGOING_NOTIFICATION_ID, ongoingNotification);


	}

	/**
	 * Compares canonical paths with a trailing separator so that a sibling sharing the prefix
	 * fails: base /sdcard/DE rejects /sdcard/DE2/x but accepts /sdcard/DE/books/x.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Returns null when no account is linked or the account is unauthorized, and the load task
	 * then returns without listing.
	 */
	private DbxFileSystem getDbxFileSystem() {
		DbxAccount account = mAccountManager.getLinkedAccount();
		DbxFileSystem fs = null;
		if (account != null) {
			try {
				fs = DbxFileSystem.forAccount(account);
			} catch (DbxException.Unauthorized unauthorized) {}
		}
		return fs;
	}

}
