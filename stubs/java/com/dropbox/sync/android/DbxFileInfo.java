// Stand-in for the Dropbox Sync/Datastore SDK: what is known of one file or folder.
package com.dropbox.sync.android;

public class DbxFileInfo {
	public final DbxPath path;
	public final boolean isFolder;
	public final long size;

	DbxFileInfo(DbxPath path, boolean isFolder, long size) {
		this.path = path;
		this.isFolder = isFolder;
		this.size = size;
	}
}
