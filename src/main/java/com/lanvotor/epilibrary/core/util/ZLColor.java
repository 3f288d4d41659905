/*
 * Holds an RGB colour as three bytes and converts it to and from one packed integer.
 */
package com.lanvotor.epilibrary.core.util;

/**
 * An RGB colour; intValue() packs it as 0xRRGGBB.
 */
public final class ZLColor {
	public final short Red;
	public final short Green;
	public final short Blue;

	public ZLColor(int r, int g, int b) {
		Red = (short)(r & 0xFF);
		Green = (short)(g & 0xFF);
		Blue = (short)(b & 0xFF);
	}

	public ZLColor(int intValue) {
		// Example: 0x123456 gives 0x12, 0x34 and 0x56; the masks drop any bits above the low 24,
		// such as alpha.
		this(intValue >> 16, intValue >> 8, intValue);
	}

	public int intValue() {
		return (Red << 16) + (Green << 8) + Blue;
	}
}
