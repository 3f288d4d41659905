/*
 * Bundles the resolution, font sizes, x-height and full width and height that text layout measures
 * against, as one immutable set of values fixed at construction.
 */
package com.lanvotor.epilibrary.text.model;

/**
 * The sizes that text is measured against.
 */
public final class ZLTextMetrics {
	public final int DPI;
	public final int DefaultFontSize;
	public final int FontSize;
	public final int FontXHeight;
	public final int FullWidth;
	public final int FullHeight;

	public ZLTextMetrics(int dpi, int defaultFontSize, int fontSize, int fontXHeight, int fullWidth, int fullHeight) {
		DPI = dpi;
		DefaultFontSize = defaultFontSize;
		FontSize = fontSize;
		FontXHeight = fontXHeight;
		FullWidth = fullWidth;
		FullHeight = fullHeight;
	}
}
