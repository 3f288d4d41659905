/*
 * Holds what the reader keeps about one open book: the Book itself, an empty table-of-contents
 * root, and its bookmarks and highlights. createModel checks that the file has a plugin, then
 * pulls every page of both kinds of bookmark from the collection. After loading, the add and
 * remove methods change only these in-memory lists and never the collection.
 */
package com.lanvotor.epireader.bookmodel;

import com.lanvotor.epilibrary.text.model.ZLTextModel;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.BookmarkQuery;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.book.IBookCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * An open book: its table of contents and its bookmarks and highlights, loaded from the
 * collection. Pages are drawn by the native reader, so there is no text model.
 */
public final class BookModel {
	/**
	 * These are the type values the bookmarks are stored under; EpiReaderApp.addBookmark creates
	 * bookmarks with the type "bookmark", so they are loaded into myBookmarks.
	 */
	private static final String BOOKMARK = "bookmark";
	private static final String HIGHLIGHT = "highlight";

	public final Book Book;
	/**
	 * Starts empty; it is filled later through EpiReaderApp.loadTOC.
	 */
	public final TOCTree TOCTree = new TOCTree();

	private final List<Bookmark> myBookmarks = new ArrayList<Bookmark>();
	private final List<Bookmark> myHighlights = new ArrayList<Bookmark>();

	public static BookModel createModel(Book book, IBookCollection collection) throws BookReadingException {
		// an unsupported file throws here
		book.getPlugin();
		final BookModel model = new BookModel(book);
		// Bookmarks are fetched in pages of 20, and highlights are fetched separately with their
		// own query.
		load(collection, new BookmarkQuery(book, 20, BOOKMARK), model.myBookmarks);
		load(collection, new BookmarkQuery(book, 20, HIGHLIGHT), model.myHighlights);
		return model;
	}

	private static void load(IBookCollection collection, BookmarkQuery query, List<Bookmark> list) {
		// The loop stops only on an empty page, not on a short one. With 45 bookmarks, pages 0, 1
		// and 2 return 20, 20 and 5, and page 3 returns nothing, so four queries are made.
		while (true) {
			final List<Bookmark> page = collection.bookmarks(query);
			if (page.isEmpty()) {
				break;
			}
			list.addAll(page);
			query = query.next();
		}
	}

	private BookModel(Book book) {
		Book = book;
	}

	public ZLTextModel getTextModel() {
		return null;
	}

	public List<Bookmark> getBookmarks() {
		// Returns the live list, so changes made by the caller show up in this model.
		return myBookmarks;
	}

	public boolean hasBookmark(Bookmark bookmark) {
		// Uses Bookmark.equals, and remove below drops only the first equal element.
		return myBookmarks.contains(bookmark);
	}

	public void addBookmark(Bookmark bookmark) {
		myBookmarks.add(bookmark);
	}

	public boolean removeBookmark(Bookmark bookmark) {
		return myBookmarks.remove(bookmark);
	}

	public List<Bookmark> getHighlights() {
		return myHighlights;
	}

	public boolean hasHighlight(Bookmark highlight) {
		return myHighlights.contains(highlight);
	}

	public void addHighlight(Bookmark highlight) {
		myHighlights.add(highlight);
	}

	public boolean removeHighlight(Bookmark highlight) {
		return myHighlights.remove(highlight);
	}
}
