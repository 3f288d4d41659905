/*
 * Declares the book store the reader works against: listing and looking up books, saving them,
 * keeping each book's reading position and last-read time, and fetching bookmarks one page at a
 * time through BookmarkQuery. Stored positions are keyed by both the book id and its SHA-256 UID.
 * Listener receives events about single books and the progress of building the collection.
 */
package com.lanvotor.epireader.book;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;

import java.util.List;

public interface IBookCollection {
	public interface Listener {
		void onBookEvent(BookEvent event, Book book);
		void onBuildEvent(Status status);
	}

	/**
	 * IsCompleted is true for both Succeeded and Failed, so a build that has ended counts as
	 * complete whether or not it worked.
	 */
	public enum Status {
		NotStarted(false),
		Started(false),
		Succeeded(true),
		Failed(true);

		public final boolean IsCompleted;

		Status(boolean completed) {
			IsCompleted = completed;
		}
	}

	List<Book> books(BookQuery query);
	boolean hasBooks(Filter filter);
	List<Book> recentBooks();

	Book getBookByFile(ZLFile file);
	Book getBookById(long id);

	/**
	 * The boolean result tells whether the book was saved.
	 */
	boolean saveBook(Book book, boolean force);

	void setLastReadTime(long bookId, long time);
	void storePosition(long bookId, ZLTextPosition position, String sha256UID);
	ZLTextPosition getStoredPosition(long bookId, String sha256UID);

	/**
	 * Callers keep asking for the next page until an empty list comes back.
	 */
	List<Bookmark> bookmarks(BookmarkQuery query);
	void saveBookmark(Bookmark bookmark);
	void deleteBookmark(Bookmark bookmark);
}
