/*
 * Ties the base text style to stored options in the "Style" group; each getter reads its option
 * afresh from preferences.
 */
package com.lanvotor.epilibrary.text.view.style;

import com.lanvotor.epilibrary.core.options.ZLIntegerRangeOption;
import com.lanvotor.epilibrary.core.options.ZLStringOption;

/**
 * The base text style, kept in options: font family and size, the size of reflowed PDF text in
 * percent, and line spacing in tenths of a line.
 */
public class ZLTextBaseStyle {
	static final int DEFAULT_FONT_SIZE = 18;

	private static final String GROUP = "Style";

	public final ZLStringOption FontFamilyOption;
	public final ZLIntegerRangeOption FontSizeOption;
	/**
	 * Percent from 50 to 300, default 100, stored under "Style:Base:pdfReflowSize".
	 */
	public final ZLIntegerRangeOption PDFReflowSizeOption = new ZLIntegerRangeOption(GROUP, "Base:pdfReflowSize", 50, 300, 100);
	/**
	 * Tenths of a line from 5 to 20, so the default of 12 means 1.2 lines.
	 */
	public final ZLIntegerRangeOption LineSpaceOption = new ZLIntegerRangeOption(GROUP, "Base:lineSpacing", 5, 20, 12);

	ZLTextBaseStyle(String fontFamily, int fontSize) {
		FontFamilyOption = new ZLStringOption(GROUP, "Base:fontFamily", fontFamily);
		// A given size outside 5 to 72 is clamped, so passing 100 gives a default of 72.
		FontSizeOption = new ZLIntegerRangeOption(GROUP, "Base:fontSize", 5, 72, fontSize);
	}

	public String getFontFamily() {
		return FontFamilyOption.getValue();
	}

	public int getFontSize() {
		return FontSizeOption.getValue();
	}
}
