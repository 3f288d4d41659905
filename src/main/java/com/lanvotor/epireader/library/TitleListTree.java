/*
 * First-level list of every book, rebuilt on each opening. It keeps itself current as books are
 * added, changed or removed.
 */
package com.lanvotor.epireader.library;

import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.BookEvent;

/**
 * Every book of the library.
 */
public class TitleListTree extends FirstLevelTree {
	TitleListTree(RootTree parent) {
		super(parent, "byTitle");
	}

	@Override
	public Status getOpeningStatus() {
		return Status.ALWAYS_RELOAD_BEFORE_OPENING;
	}

	@Override
	public void waitForOpening() {
		// A null filter makes reload list every book.
		reload(null);
	}

	@Override
	public boolean onBookEvent(BookEvent event, Book book) {
		switch (event) {
			case Added:
				return createBookWithAuthorsSubTree(book);
			case Updated:
				// The non-short-circuit | runs both calls: the old node is dropped and a fresh one
				// built, and the result is true if either changed anything.
				return removeBook(book) | createBookWithAuthorsSubTree(book);
			default:
				return super.onBookEvent(event, book);
		}
	}
}
