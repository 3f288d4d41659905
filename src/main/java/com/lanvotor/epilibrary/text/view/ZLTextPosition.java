/*
 * Orders positions by paragraph, then element, then character, and turns the three numbers to and
 * from "p,e,c" text. Ordering ignores the location string, but equality also needs the location
 * strings to match.
 */
package com.lanvotor.epilibrary.text.view;

/**
 * A place in a book: paragraph, element and character, or, for pages drawn by the Adobe reader,
 * its location string (the numbers are then -1).
 */
public abstract class ZLTextPosition implements Comparable<ZLTextPosition> {
	public abstract int getParagraphIndex();

	public abstract int getElementIndex();

	public abstract int getCharIndex();

	public abstract String getRMSDKPosition();

	/**
	 * Reads a string of getFormattedPositionString back; any other string is taken as a location
	 * string.
	 */
	public static ZLTextFixedPosition getZLTextFixedPositionFromString(String position) {
		// Example: "12,3,0" gives (12, 3, 0) with no location. "12,x,0", or any string without
		// exactly three parts, becomes a location string with indices -1. A null argument throws.
		final String[] parts = position.split(",");
		if (parts.length == 3) {
			try {
				return new ZLTextFixedPosition(
					Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), null
				);
			} catch (NumberFormatException e) {
			}
		}
		return new ZLTextFixedPosition(-1, -1, -1, position);
	}

	public String getFormattedPositionString() {
		// A position that holds only a location formats as "-1,-1,-1", which reads back as
		// numbers, so the location string doesn't survive this round trip.
		return getParagraphIndex() + "," + getElementIndex() + "," + getCharIndex();
	}

	/**
	 * Two Adobe positions, both at -1,-1,-1, compare as 0 whatever their location strings are.
	 */
	public int compareTo(ZLTextPosition position) {
		if (getParagraphIndex() != position.getParagraphIndex()) {
			return getParagraphIndex() < position.getParagraphIndex() ? -1 : 1;
		}
		if (getElementIndex() != position.getElementIndex()) {
			return getElementIndex() < position.getElementIndex() ? -1 : 1;
		}
		if (getCharIndex() != position.getCharIndex()) {
			return getCharIndex() < position.getCharIndex() ? -1 : 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ZLTextPosition)) {
			return false;
		}
		final ZLTextPosition position = (ZLTextPosition)o;
		final String location = getRMSDKPosition();
		return compareTo(position) == 0
			&& (location == null ? position.getRMSDKPosition() == null : location.equals(position.getRMSDKPosition()));
	}

	@Override
	public int hashCode() {
		// Example: (1, 2, 3) hashes to 65536 + 512 + 3 = 66051; equal positions hash alike because
		// the location isn't used.
		return (getParagraphIndex() << 16) + (getElementIndex() << 8) + getCharIndex();
	}

	@Override
	public String toString() {
		// Example: "12,3,0 null" for a position without a location string.
		return getFormattedPositionString() + " " + getRMSDKPosition();
	}
}
