/*
 * Marks a link by an integer type; NO_LINK is one shared instance with type 0.
 */
package com.lanvotor.epilibrary.text.view;

/**
 * A link in the text by its type; NO_LINK stands for plain text.
 */
public class ZLTextHyperlink {
	public static final ZLTextHyperlink NO_LINK = new ZLTextHyperlink(0);

	public final int Type;

	public ZLTextHyperlink(int type) {
		Type = type;
	}
}
