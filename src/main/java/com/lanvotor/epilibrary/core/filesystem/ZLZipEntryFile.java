/*
 * Reads one entry of a zip archive on the device. Each call opens the archive afresh and closes it
 * before returning, except getInputStream. The parent is always the archive, even for entry names
 * that contain folders.
 */
package com.lanvotor.epilibrary.core.filesystem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An entry of a zip archive on the device; its path is "archive path:entry name".
 */
final class ZLZipEntryFile extends ZLFile {
	private final ZLPhysicalFile myArchive;
	private final String myName;

	ZLZipEntryFile(ZLPhysicalFile archive, String name) {
		myArchive = archive;
		myName = name;
	}

	@Override
	public String getPath() {
		return myArchive.getPath() + ":" + myName;
	}

	private ZipEntry entry(ZipFile zip) {
		return zip.getEntry(myName);
	}

	@Override
	public boolean exists() {
		try {
			final ZipFile zip = new ZipFile(myArchive.javaFile());
			try {
				return entry(zip) != null;
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			// An archive that cannot be opened makes the entry count as missing.
			return false;
		}
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public long size() {
		try {
			final ZipFile zip = new ZipFile(myArchive.javaFile());
			try {
				final ZipEntry entry = entry(zip);
				// ZipEntry.getSize gives -1 when the archive does not record the size; a missing
				// entry gives 0.
				return entry != null ? entry.getSize() : 0;
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * The stream closes the archive when it is closed.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		final ZipFile zip = new ZipFile(myArchive.javaFile());
		final ZipEntry entry = entry(zip);
		if (entry == null) {
			zip.close();
			// Closing here releases the archive, since no stream will.
			throw new IOException("No entry " + myName + " in " + myArchive.getPath());
		}
		return new FilterInputStream(zip.getInputStream(entry)) {
			@Override
			public void close() throws IOException {
				super.close();
				// Until the stream is closed, the archive stays open.
				zip.close();
			}
		};
	}

	@Override
	public ZLFile getParent() {
		return myArchive;
	}

	@Override
	public ZLPhysicalFile getPhysicalFile() {
		return null;
	}
}
