/*
 * Abstract text view over ZLTextView, bound to an EpiReaderApp when it is built, that adds search,
 * selection bounds, text between positions and highlight lookups. Every member but the constructor
 * is left to a subclass, which fills them in from its own layout of the text model.
 */
package com.lanvotor.epireader.fbreader;

import com.lanvotor.epilibrary.text.view.ZLTextPosition;
import com.lanvotor.epilibrary.text.view.ZLTextView;
import com.lanvotor.epireader.book.Bookmark;

import java.util.List;

/**
 * The reader's view of a book laid out in Java, with its search, selection and highlights. No
 * format is laid out in Java (every book is drawn by the reader library through the Adobe view),
 * so these are the members a layout would fill in.
 */
public abstract class FBView extends ZLTextView {
	protected FBView(EpiReaderApp reader) {
		super(reader);
	}

	/**
	 * Marks the matches in the text model; returns how many there are.
	 */
	public abstract int search(String pattern, boolean ignoreCase, boolean wholeText, boolean backward, boolean thisSectionOnly);

	/**
	 * Start of the current selection; with getSelectionEndPosition it gives the bounds that
	 * getTextBetweenPosition reads the selected text from.
	 */
	public abstract ZLTextPosition getSelectionStartPosition();

	public abstract ZLTextPosition getSelectionEndPosition();

	public abstract String getTextBetweenPosition(ZLTextPosition start, ZLTextPosition end);

	/**
	 * Redeclared abstract, so each concrete view must supply its own list instead of inheriting
	 * the parent's.
	 */
	@Override
	public abstract List<Bookmark> getHighlightsWithinSelection();

	/**
	 * The highlight that was tapped, or null.
	 */
	public abstract Bookmark getSelectedHighlight();
}
