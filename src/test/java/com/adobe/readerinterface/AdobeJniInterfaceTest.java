package com.adobe.readerinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.lanvotor.epireader.bookmodel.TOCTree;
import com.welvanex.epireader.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdobeJniInterfaceTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final AdobeJniInterface jni = new AdobeJniInterface(context);
	private final List<String> events = new ArrayList<String>();
	private final DRMProcessorClientAdapter listener = new DRMProcessorClientAdapter() {
		public void onActivationError(Set<String> errors) {
			events.add("activation error " + errors);
		}

		public void onActivationFinished(Set<String> errors) {
			events.add("activation finished");
		}

		public void onBookLoadError(Set<String> errors) {
			events.add(AdobeJniUtil.formatErrorMessage(AdobeJniUtil.getMostSevereError(errors), context));
		}
	};

	@Before
	public void startReader() {
		assertTrue(jni.InitReader(200, 100));
	}

	@After
	public void closeBook() {
		jni.closeDoc();
	}

	private File zip(String name, Object... entries) throws Exception {
		File file = dir.newFile(name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
			out.closeEntry();
		}
		out.close();
		return file;
	}

	private String openEpub() throws Exception {
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			words.append("word ");
		}
		File epub = zip("book.epub",
				"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>",
				"OPS/book.opf", "<package><manifest><item id=\"a\" href=\"a.xhtml\"/><item id=\"b\" href=\"b.xhtml\"/></manifest>"
						+ "<spine><itemref idref=\"b\"/><itemref idref=\"a\"/></spine></package>",
				"OPS/a.xhtml", "<html><head><title>Second</title></head><body><p>A needle</p></body></html>",
				"OPS/b.xhtml", "<html><head><title>First</title></head><body><p>" + words + "</p></body></html>");
		assertTrue(jni.openFileWithErrorListener(epub.getPath(), 160, listener));
		return epub.getPath();
	}

	private byte[] pageBytes(int type, int arg) {
		int len = jni.JNIGetPageData(type, arg);
		assertTrue(len > 0);
		return Arrays.copyOf(AdobeJniInterface.byteBuffer.array(), len);
	}

	@Test
	public void epubOpensWithItsPagesAndTurnsThem() throws Exception {
		openEpub();
		int total = jni.getTotalPageNum();
		assertTrue(total > 1);
		assertTrue(jni.gotoPage(total));
		assertFalse(jni.gotoPage(total + 1));
		assertTrue(jni.gotoPage(1));
		String first = jni.getCurrentBookmark();
		byte[] png = pageBytes(0, -1);
		assertEquals(2, jni.getCurrentPageNum());
		assertNotEquals(first, jni.getCurrentBookmark());
		assertEquals(200, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		pageBytes(1, -1);
		assertEquals(1, jni.getCurrentPageNum());
		assertEquals(first, jni.getCurrentBookmark());
	}

	@Test
	public void searchHitLeadsBackToItsPage() throws Exception {
		openEpub();
		AdobeSearchResult[] hits = jni.searchText("NEEDLE", true, true);
		assertEquals(1, hits.length);
		assertTrue(hits[0].getContext().contains("needle"));
		assertTrue(jni.gotoBookmark(hits[0].getBookMark()));
		assertEquals(hits[0].getPageNumber(), jni.getCurrentPageNum());
		AdobeLocation hit = new AdobeLocation(jni.getLocationFromBookmarkNative(hits[0].getBookMark()));
		assertEquals(hits[0].getBookMark(), hit.getBookmark());
		hit.release();
		assertTrue(jni.getTextAtLocationNative(jni.getStartOfCurrentScreenNative(), jni.getEndOfCurrentScreenNative()).contains("nee"));
	}

	@Test
	public void tocListsTheSpineTitles() throws Exception {
		openEpub();
		TOCTree toc = new TOCTree(null);
		jni.loadTOC(toc);
		List<String> titles = new ArrayList<String>();
		for (TOCTree entry : toc.subTrees()) {
			titles.add(entry.getText());
		}
		assertEquals(Arrays.asList("First", "Second"), titles);
		assertTrue(jni.gotoBookmark(toc.subTrees().get(1).getReference().RMSDK_Location));
		assertTrue(jni.getCurrentPageNum() > 1);
	}

	@Test
	public void cbzPageIsItsImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		File cbz = zip("comic.cbz", "2.png", png.toByteArray(), "1.png", new byte[] { 1 });
		assertTrue(jni.openFileWithErrorListener(cbz.getPath(), 160, listener));
		assertEquals(2, jni.getTotalPageNum());
		byte[] page = pageBytes(2, 2);
		assertArrayEquals(png.toByteArray(), page);
		assertEquals(30, BitmapFactory.decodeByteArray(page, 0, page.length).getWidth());
		assertEquals("2", jni.getCurrentBookmark());
	}

	@Test
	public void activationIsRefused() {
		assertNotEquals(1, jni.activate("reader@example.org", "secret", listener, null));
		assertEquals(2, events.size());
		assertTrue(events.get(0).startsWith("activation error [E_"));
		assertEquals("activation finished", events.get(1));
		assertFalse(jni.isActivated());
	}

	@Test
	public void unreadableFileFailsToOpen() throws Exception {
		File cbr = dir.newFile("comic.cbr");
		FileOutputStream out = new FileOutputStream(cbr);
		out.write("Rar!".getBytes("UTF-8"));
		out.close();
		assertFalse(jni.openFileWithErrorListener(cbr.getPath(), 160, listener));
		assertEquals(Arrays.asList(context.getString(R.string.DL_BOOK_COULD_NOT_BE_OPENED)), events);
		assertEquals(0, jni.getTotalPageNum());
	}
}
