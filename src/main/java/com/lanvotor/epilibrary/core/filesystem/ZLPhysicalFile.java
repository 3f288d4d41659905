/*
 * Wraps a java.io.File on the device. It is the only file kind that can be an archive, which is
 * decided by extension. children lists either a directory's files or an archive's entries, the
 * latter as ZLZipEntryFile objects that reopen the archive on demand.
 */
package com.lanvotor.epilibrary.core.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZLPhysicalFile extends ZLFile {
	private final File myFile;

	protected ZLPhysicalFile(String path) {
		this(new File(path));
	}

	protected ZLPhysicalFile(File file) {
		myFile = file;
	}

	public File javaFile() {
		return myFile;
	}

	@Override
	public String getPath() {
		return myFile.getPath();
	}

	@Override
	public boolean exists() {
		return myFile.exists();
	}

	@Override
	public boolean isDirectory() {
		return myFile.isDirectory();
	}

	@Override
	public long size() {
		return myFile.length();
	}

	public boolean delete() {
		return myFile.delete();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(myFile);
	}

	@Override
	public ZLFile getParent() {
		final File parent = myFile.getParentFile();
		// The filesystem root has no parent and gives null.
		return parent != null ? new ZLPhysicalFile(parent) : null;
	}

	@Override
	public ZLPhysicalFile getPhysicalFile() {
		return this;
	}

	/**
	 * Zip based books and comics (.zip, .epub, .cbz) are archives.
	 */
	@Override
	public boolean isArchive() {
		final String extension = getExtension();
		// A directory named like book.epub is not an archive.
		return !isDirectory() && ("zip".equals(extension) || "epub".equals(extension) || "cbz".equals(extension));
	}

	/**
	 * A directory lists its files and folders; an archive lists its file entries in their order in
	 * the archive.
	 */
	@Override
	public List<ZLFile> children() {
		final List<ZLFile> children = new ArrayList<ZLFile>();
		if (isDirectory()) {
			final File[] files = myFile.listFiles();
			// listFiles returns null when the directory cannot be read, which gives an empty list.
			if (files != null) {
				for (File f : files) {
					children.add(new ZLPhysicalFile(f));
				}
			}
		} else if (isArchive()) {
			ZipFile zip = null;
			try {
				zip = new ZipFile(myFile);
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
					final ZipEntry entry = e.nextElement();
					// Directory entries are skipped, so an archive's children are only files, each
					// named by its full entry path.
					if (!entry.isDirectory()) {
						children.add(new ZLZipEntryFile(this, entry.getName()));
					}
				}
			} catch (IOException e) {
				// Any failure to open or read the archive gives an empty list and discards the
				// entries already collected.
				return Collections.emptyList();
			} finally {
				// The archive is closed on every way out, including the early return above; a
				// failing close is ignored.
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return children;
	}
}
