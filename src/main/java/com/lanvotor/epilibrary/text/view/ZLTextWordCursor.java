/*
 * Holds a mutable paragraph, element and character index, starting at 0, 0, 0, with no location
 * string.
 */
package com.lanvotor.epilibrary.text.view;

/**
 * The moving position of a text view.
 */
public final class ZLTextWordCursor extends ZLTextPosition {
	private int myParagraphIndex;
	private int myElementIndex;
	private int myCharIndex;

	public ZLTextWordCursor() {
	}

	public ZLTextWordCursor(ZLTextWordCursor cursor) {
		// Copies the three indices, so later moves of either cursor don't affect the other.
		moveTo(cursor);
	}

	public void moveTo(ZLTextPosition position) {
		moveTo(position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex());
	}

	public void moveTo(int paragraphIndex, int elementIndex, int charIndex) {
		myParagraphIndex = paragraphIndex;
		myElementIndex = elementIndex;
		myCharIndex = charIndex;
	}

	public int getParagraphIndex() {
		return myParagraphIndex;
	}

	public int getElementIndex() {
		return myElementIndex;
	}

	public int getCharIndex() {
		return myCharIndex;
	}

	public String getRMSDKPosition() {
		// Always null, so a cursor never equals a position that carries a location string, though
		// the two can compare as 0.
		return null;
	}

	/**
	 * No paragraph is laid out in Java, so a cursor never stands past a paragraph's last word.
	 */
	public boolean isEndOfParagraph() {
		return false;
	}
}
