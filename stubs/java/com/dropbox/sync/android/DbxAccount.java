// Stand-in for the Dropbox Sync/Datastore SDK: the one local account; its files and datastore live
// under the app's files dir ("dropbox/").
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {
	private static final String USER_ID = "local";

	final DbxAccountManager mManager;
	DbxFileSystem mFileSystem;

	DbxAccount(DbxAccountManager manager) {
		mManager = manager;
	}

	public boolean isLinked() {
		return mManager.hasLinkedAccount();
	}

	public String getUserId() {
		return USER_ID;
	}

	/**
	 * A fixed name, whereas the SDK reports the linked user's own Dropbox display name.
	 */
	public DbxAccountInfo getAccountInfo() {
		return new DbxAccountInfo("Local user");
	}

	File getDir() {
		return new File(mManager.mContext.getFilesDir(), "dropbox");
	}

	@Override
	public String toString() {
		return "DbxAccount(" + USER_ID + (isLinked() ? ", linked)" : ", unlinked)");
	}
}
