/*
 * Lists a Dropbox folder on the loader's background thread and keeps the last list it delivered. A
 * later start hands that list back without listing again, and only a reset drops it so that the
 * next start lists anew.
 */
package com.welvanex.epireader.dropbox;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.lanvotor.android.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the entries of one folder of the linked Dropbox account, sorted by name. The list is
 * empty when no account is linked or the folder cannot be listed.
 */
public class DbxFolderLoader extends AsyncTaskLoader<List<DbxFileInfo>> {

	private final DbxAccountManager mAccountManager;
	private final DbxPath mPath;
	private List<DbxFileInfo> mCachedContents;

	public DbxFolderLoader(Context context, DbxAccountManager accountManager, DbxPath path) {
		super(context);
		mAccountManager = accountManager;
		mPath = path;
	}

	@Override
	public List<DbxFileInfo> loadInBackground() {
		// Starts empty, so a missing account or a failed listing still delivers a list rather than
		// null.
		List<DbxFileInfo> entries = new ArrayList<DbxFileInfo>();
		DbxAccount account = mAccountManager.getLinkedAccount();
		if (account != null) {
			try {
				entries = DbxFileSystem.forAccount(account).listFolder(mPath);
				Collections.sort(entries, DbxFolderListComparator.getNameFirst(true));
			} catch (DbxException e) {
				LogUtil.printStackTrace(e);
			}
		}
		return entries;
	}

	@Override
	public void deliverResult(List<DbxFileInfo> data) {
		// Cached even while stopped, so the next onStartLoading can deliver it at once.
		mCachedContents = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCachedContents != null) {
			deliverResult(mCachedContents);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Cancels a listing in progress; if nothing was cached, a later start lists again.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		mCachedContents = null;
	}
}
