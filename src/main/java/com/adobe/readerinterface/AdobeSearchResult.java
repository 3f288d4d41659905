/*
 * Immutable value for one search hit as native code reports it: a bookmark string, the context
 * text around the hit and a page number, each read back through a getter.
 */
package com.adobe.readerinterface;

/**
 * One search hit, made by native code: where it is, the text around it and its page.
 */
public class AdobeSearchResult {

	private String bookMark;
	private String context;
	private int pageNumber;

	public AdobeSearchResult(String bookMark, String context, int pageNumber) {
		this.bookMark = bookMark;
		this.context = context;
		this.pageNumber = pageNumber;
	}

	public String getBookMark() {
		return bookMark;
	}

	public String getContext() {
		return context;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
