/*
 * Writes a zip with one entry, named with a .cbz extension, into a temporary folder. It checks
 * that ZLFile resolves both the plain archive path and an "archive:entry" path, and that the
 * folder lists the archive among its children. It also checks that the entry's stream returns the
 * four bytes written.
 */
package com.lanvotor.epilibrary.core.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZLFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pathAndArchiveEntryResolve() throws Exception {
		final File zip = folder.newFile("comic.cbz");
		final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("pages/01.png"));
		out.write("page".getBytes("UTF-8"));
		// The stream must be closed before ZLFile opens the archive, because ZipOutputStream
		// writes the zip's central directory only on finish or close.
		out.close();

		final ZLFile archive = ZLFile.createFileByPath(zip.getPath());
		assertTrue(archive instanceof ZLPhysicalFile);
		assertTrue(archive.isArchive());
		assertTrue(ZLFile.createFileByPath(folder.getRoot().getPath()).children().contains(archive));

		final List<ZLFile> entries = archive.children();
		assertEquals(1, entries.size());
		final ZLFile entry = ZLFile.createFileByPath(zip.getPath() + ":pages/01.png");
		assertEquals(entry, entries.get(0));
		assertEquals("01.png", entry.getShortName());
		final InputStream stream = entry.getInputStream();
		final byte[] data = new byte[8];
		// The buffer is 8 bytes and the entry holds 4, so the returned count itself checks the
		// entry's length.
		assertEquals(4, stream.read(data));
		stream.close();
		assertEquals("page", new String(data, 0, 4, "UTF-8"));
	}
}
