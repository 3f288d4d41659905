/*
 * Library node for one book. Its name is the title and its summary the formatted authors, and it
 * contains only the book it holds.
 */
package com.lanvotor.epireader.library;

import com.lanvotor.epireader.book.Book;

public class BookWithAuthorsTree extends LibraryTree {
	private final Book myBook;

	BookWithAuthorsTree(LibraryTree parent, Book book) {
		super(parent);
		myBook = book;
	}

	@Override
	public String getName() {
		return myBook.getTitle();
	}

	@Override
	public String getSummary() {
		return myBook.getFormattedAuthors();
	}

	@Override
	protected String getStringId() {
		// Built from the file path, so two books with the same title still get distinct ids and
		// keys.
		return "@BookWithAuthorsTree " + myBook.File.getPath();
	}

	@Override
	public Book getBook() {
		return myBook;
	}

	@Override
	public boolean containsBook(Book book) {
		return myBook.equals(book);
	}
}
