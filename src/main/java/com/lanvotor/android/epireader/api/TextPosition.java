/*
 * Carries a book position as paragraph, element and character indices plus an rmsdk position
 * string, all handed unchanged to ZLTextFixedPosition.
 */
package com.lanvotor.android.epireader.api;

import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;

/**
 * A place in a book as plugins and the cloud back-up keep it.
 */
public class TextPosition extends ZLTextFixedPosition {
	public TextPosition(int paragraphIndex, int elementIndex, int charIndex, String rmsdkPosition) {
		super(paragraphIndex, elementIndex, charIndex, rmsdkPosition);
	}
}
