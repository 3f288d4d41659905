/*
 * A book list directly under the root. It shows the localized name for its id, and reload rebuilds
 * its children from the collection a page at a time.
 */
package com.lanvotor.epireader.library;

import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.BookQuery;
import com.lanvotor.epireader.book.Filter;

import java.util.List;

/**
 * A list of books right under the root, named by its id in the "library" resource.
 */
public abstract class FirstLevelTree extends LibraryTree {
	private final String myId;

	FirstLevelTree(RootTree parent, String id) {
		super(parent);
		myId = id;
	}

	@Override
	public String getName() {
		return resource().getResource(myId).getValue();
	}

	@Override
	protected String getStringId() {
		return myId;
	}

	/**
	 * Lists anew the books that filter matches, every book for a null filter.
	 */
	protected void reload(Filter filter) {
		// Old children are dropped first, so books that no longer match do not stay in the list.
		clear();
		// Reads pages of 20 books, moving to the next page with query.next(), until a page comes
		// back empty. Duplicates across pages are skipped by createBookWithAuthorsSubTree.
		for (BookQuery query = new BookQuery(filter, 20); ; query = query.next()) {
			final List<Book> books = Collection.books(query);
			if (books.isEmpty()) {
				break;
			}
			for (Book b : books) {
				createBookWithAuthorsSubTree(b);
			}
		}
	}
}
