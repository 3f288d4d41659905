// Stand-in for the Dropbox Sync/Datastore SDK: an open file of the local folder that backs the account.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DbxFile {
	private final DbxFileSystem mFileSystem;
	private final DbxPath mPath;
	private final File mFile;
	private boolean mClosed;

	DbxFile(DbxFileSystem fileSystem, DbxPath path, File file) {
		mFileSystem = fileSystem;
		mPath = path;
		mFile = file;
	}

	/** Replaces the content with a copy of src (shouldSteal is not used: src always stays). */
	public void writeFromExistingFile(File src, boolean shouldSteal) throws IOException {
		FileChannel in = new FileInputStream(src).getChannel();
		try {
			FileChannel out = new FileOutputStream(mFile).getChannel();
			try {
				out.transferFrom(in, 0, in.size());
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public FileInputStream getReadStream() throws IOException {
		return new FileInputStream(mFile);
	}

	public void close() {
		if (!mClosed) {
			mClosed = true;
			mFileSystem.closed(mPath);
		}
	}
}
