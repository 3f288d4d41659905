// Stand-in for the Dropbox Sync/Datastore SDK: an absolute path such as "/Fiction/a.epub" ("/" is the root).
package com.dropbox.sync.android;

public class DbxPath {
	public static final DbxPath ROOT = new DbxPath("/");

	private final String mPath;

	public DbxPath(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		mPath = path;
	}

	public String getName() {
		return mPath.substring(mPath.lastIndexOf('/') + 1);
	}

	public DbxPath getParent() {
		if (mPath.equals("/")) {
			return null;
		}
		int slash = mPath.lastIndexOf('/');
		return slash == 0 ? ROOT : new DbxPath(mPath.substring(0, slash));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DbxPath && ((DbxPath)o).mPath.equals(mPath);
	}

	@Override
	public int hashCode() {
		return mPath.hashCode();
	}

	@Override
	public String toString() {
		return mPath;
	}
}
