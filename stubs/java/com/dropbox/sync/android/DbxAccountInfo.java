// Stand-in for the Dropbox Sync/Datastore SDK: the details shown for a linked account.
package com.dropbox.sync.android;

public class DbxAccountInfo {
	public final String displayName;

	DbxAccountInfo(String displayName) {
		this.displayName = displayName;
	}
}
