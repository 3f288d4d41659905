/*
 * Gives one lazily made collection whose base style starts as sans-serif at size 18.
 */
package com.lanvotor.epilibrary.text.view.style;

/**
 * The text styles; all text is drawn in the base style.
 */
public final class ZLTextStyleCollection {
	private static ZLTextStyleCollection ourInstance;

	public static ZLTextStyleCollection Instance() {
		if (ourInstance == null) {
			ourInstance = new ZLTextStyleCollection();
		}
		return ourInstance;
	}

	private final ZLTextBaseStyle myBaseStyle = new ZLTextBaseStyle("sans-serif", ZLTextBaseStyle.DEFAULT_FONT_SIZE);

	private ZLTextStyleCollection() {
	}

	public ZLTextBaseStyle getBaseStyle() {
		return myBaseStyle;
	}

	public int getDefaultFontSize() {
		// Returns the constant, not the stored font size, which may have been changed through the
		// base style's option.
		return ZLTextBaseStyle.DEFAULT_FONT_SIZE;
	}
}
