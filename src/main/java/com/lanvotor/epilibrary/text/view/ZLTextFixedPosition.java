/*
 * Holds an unchangeable text position: three indices plus a location string. As
 * getZLTextFixedPositionFromString builds them, the location is null for numeric positions, and
 * the indices are -1 when there is only a location.
 */
package com.lanvotor.epilibrary.text.view;

public class ZLTextFixedPosition extends ZLTextPosition {
	public final int ParagraphIndex;
	public final int ElementIndex;
	public final int CharIndex;
	public final String RMSDKPosition;

	public ZLTextFixedPosition(int paragraphIndex, int elementIndex, int charIndex, String rmsdkPosition) {
		ParagraphIndex = paragraphIndex;
		ElementIndex = elementIndex;
		CharIndex = charIndex;
		RMSDKPosition = rmsdkPosition;
	}

	public final int getParagraphIndex() {
		return ParagraphIndex;
	}

	public final int getElementIndex() {
		return ElementIndex;
	}

	public final int getCharIndex() {
		return CharIndex;
	}

	public final String getRMSDKPosition() {
		return RMSDKPosition;
	}
}
