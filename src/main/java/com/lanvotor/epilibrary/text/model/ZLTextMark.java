/*
 * Holds an immutable page number and label for one search result in a text model.
 */
package com.lanvotor.epilibrary.text.model;

/**
 * A place found in the text: the page it is on and the text shown for it.
 */
public class ZLTextMark {
	public final int PageNumber;
	public final String Label;

	public ZLTextMark(int pageNumber, String label) {
		PageNumber = pageNumber;
		Label = label;
	}
}
