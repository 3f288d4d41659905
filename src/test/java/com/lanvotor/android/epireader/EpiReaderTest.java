package com.lanvotor.android.epireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adobe.TextView.AdobeTextView;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpiReaderTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File epub() throws Exception {
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			text.append("word ");
		}
		final String[] entries = {
			"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"book.opf\"/></rootfiles></container>",
			"book.opf", "<package><manifest><item id=\"a\" href=\"a.xhtml\"/></manifest><spine><itemref idref=\"a\"/></spine></package>",
			"a.xhtml", "<html><head><title>One</title></head><body><p>" + text + "</p></body></html>"
		};
		final File file = dir.newFile("book.epub");
		final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	@Test
	public void opensAnEpubHandedInAtItsFirstPage() throws Exception {
		final EpiReader reader = Robolectric.buildActivity(EpiReader.class,
			new Intent(Intent.ACTION_VIEW, Uri.fromFile(epub()))).setup().get();
		final EpiReaderApp app = reader.getEpiReaderApp();
		// the book opens on a thread of its own once the collection is bound
		for (int i = 0; i < 100 && app.Model == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		reader.getMainView().getPageBitmap(ZLView.PageIndex.current);
		final AdobeTextView.PagePosition position = app.getAdobeTextView().pagePosition();
		assertEquals(1, position.Current);
		assertTrue(position.Total > 1);
	}
}
