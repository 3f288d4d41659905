/*
 * Library node for one file in a folder listing. It is named by the file's short name, and
 * equality and hashing follow the file.
 */
package com.lanvotor.epireader.library;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;

/**
 * A file of a folder listing; equal to another FileTree of the same file.
 */
public class FileTree extends LibraryTree {
	private final ZLFile myFile;

	public FileTree(FileTree parent, ZLFile file) {
		super(parent);
		myFile = file;
	}

	@Override
	public String getName() {
		return myFile.getShortName();
	}

	@Override
	protected String getStringId() {
		// getSubTree returns the first child whose id matches, so lookup here is by short name
		// alone.
		return myFile.getShortName();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FileTree && myFile.equals(((FileTree)o).myFile);
	}

	@Override
	public int hashCode() {
		// Uses the file's hash, which keeps hashCode consistent with equals.
		return myFile.hashCode();
	}
}
