/*
 * Supplies a comparator that compares the last path component of each entry without regard to
 * case, negated for descending order; folders and files are not sorted apart.
 */
package com.welvanex.epireader.dropbox;

import com.dropbox.sync.android.DbxFileInfo;

import java.util.Comparator;

/**
 * Orders the entries of a Dropbox folder listing.
 */
public class DbxFolderListComparator {

	/**
	 * By name, ignoring case; ascending or descending.
	 */
	public static Comparator<DbxFileInfo> getNameFirst(final boolean ascending) {
		return new Comparator<DbxFileInfo>() {
			@Override
			public int compare(DbxFileInfo a, DbxFileInfo b) {
				int result = a.path.getName().compareToIgnoreCase(b.path.getName());
				return ascending ? result : -result;
			}
		};
	}
}
