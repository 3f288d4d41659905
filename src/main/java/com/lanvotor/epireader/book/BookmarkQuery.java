/*
 * Describes one page of a bookmark listing, and next() steps through the pages by returning a new
 * query that differs only in Page.
 */
package com.lanvotor.epireader.book;

/**
 * One page of the bookmarks of Book (every book when null) of Type (every type when null).
 */
public final class BookmarkQuery {
	/**
	 * Null means bookmarks of every book.
	 */
	public final Book Book;
	public final String Type;
	public final int Limit;
	public final int Page;

	public BookmarkQuery(Book book, int limit, String type) {
		// Every public query starts at page 0, so callers reach later pages only through next().
		this(book, limit, type, 0);
	}

	private BookmarkQuery(Book book, int limit, String type, int page) {
		Book = book;
		Limit = limit;
		Type = type;
		Page = page;
	}

	public BookmarkQuery next() {
		// Page is the only field that changes, so calling next() twice on a query built with limit
		// 20 asks for page 2, holding bookmarks 40 to 59 of the same book and type.
		return new BookmarkQuery(Book, Limit, Type, Page + 1);
	}
}
