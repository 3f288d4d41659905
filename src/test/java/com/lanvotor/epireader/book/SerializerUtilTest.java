/*
 * Round-trips a Book with one author, and a Bookmark on that book, through SerializerUtil. Each
 * copy must equal its original and serialise to the same string. Deserialising a null bookmark
 * string must give null.
 */
package com.lanvotor.epireader.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerializerUtilTest {
	@Test
	public void bookAndBookmarkSurviveSerialization() {
		final Book book = new Book(5, ZLFile.createFileByPath("/books/a.pdf"), "Title", "auto", "en", "abc", 2, true);
		book.addAuthor("Ann");
		final Book copy = SerializerUtil.deserializeBook(SerializerUtil.serialize(book));
		assertEquals(book, copy);
		assertEquals(SerializerUtil.serialize(book), SerializerUtil.serialize(copy));

		// The end position's last argument is null, so the round trip also covers a null string
		// inside a position.
		final Bookmark bookmark = new Bookmark(book, "rmsdkbook", new ZLTextFixedPosition(1, 2, 3, "s"), new ZLTextFixedPosition(4, 5, 6, null), "text", true, "highlight", 9, "abc");
		final Bookmark bookmarkCopy = SerializerUtil.deserializeBookmark(SerializerUtil.serialize(bookmark));
		assertEquals(bookmark, bookmarkCopy);
		assertEquals(SerializerUtil.serialize(bookmark), SerializerUtil.serialize(bookmarkCopy));
		assertNull(SerializerUtil.deserializeBookmark(null));
	}
}
