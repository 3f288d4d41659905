/*
 * Gives device files, zip archive entries and assets one interface, and createFileByPath picks the
 * kind from the path. Names, extensions, equality and hashing all derive from getPath, so two
 * objects with the same path are equal whatever their class.
 */
package com.lanvotor.epilibrary.core.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * A file of the device, an entry of a zip archive ("archive.zip:entry/path") or an asset.
 */
public abstract class ZLFile {
	/**
	 * Absolute paths are device files, "archive:entry" names an entry of a physical archive, and
	 * any other path is an asset.
	 */
	public static ZLFile createFileByPath(String path) {
		if (path == null) {
			return null;
		}
		final int index = path.indexOf(':');
		// index > 0, so a leading colon is never read as an archive. "/sdcard/a.epub:OEBPS/c.html"
		// gives an entry of the physical archive "/sdcard/a.epub". Only ZLPhysicalFile can report
		// isArchive true, which keeps the cast valid.
		if (index > 0) {
			final ZLFile archive = createFileByPath(path.substring(0, index));
			if (archive != null && archive.isArchive()) {
				return new ZLZipEntryFile((ZLPhysicalFile)archive, path.substring(index + 1));
			}
		}
		if (path.startsWith("/")) {
			return new ZLPhysicalFile(path);
		}
		return new ZLResourceFile(path);
	}

	public abstract String getPath();

	public abstract boolean exists();

	public abstract boolean isDirectory();

	public abstract long size();

	public abstract InputStream getInputStream() throws IOException;

	public abstract ZLFile getParent();

	public abstract ZLPhysicalFile getPhysicalFile();

	public String getShortName() {
		final String path = getPath();
		// The name follows the last '/' or ':', so "/a/b.epub:c/d.html" gives "d.html".
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
	}

	public String getExtension() {
		final String name = getShortName();
		final int index = name.lastIndexOf('.');
		return index > 0 ? name.substring(index + 1).toLowerCase() : "";
	}

	public boolean isArchive() {
		return false;
	}

	public List<ZLFile> children() {
		return Collections.emptyList();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ZLFile && getPath().equals(((ZLFile)o).getPath());
	}

	@Override
	public int hashCode() {
		return getPath().hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}
}
