/*
 * An immutable request for one page of results, starting at page 0; next() keeps the filter and
 * limit and adds one to the page number.
 */
package com.lanvotor.epireader.book;

/**
 * One page of the books that match Filter; a null Filter matches every book.
 */
public final class BookQuery {
	public final Filter Filter;
	public final int Limit;
	public final int Page;

	public BookQuery(Filter filter, int limit) {
		this(filter, limit, 0);
	}

	private BookQuery(Filter filter, int limit, int page) {
		Filter = filter;
		Limit = limit;
		Page = page;
	}

	public BookQuery next() {
		return new BookQuery(Filter, Limit, Page + 1);
	}
}
