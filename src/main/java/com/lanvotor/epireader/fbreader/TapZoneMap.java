/*
 * Maps a tap position to the name of an action. The map name decides whether rows or columns
 * count, and the zone index then picks previous page, bars or next page.
 */
package com.lanvotor.epireader.fbreader;

/**
 * Splits the screen into a 3x3 grid of tap zones. The middle zone shows or hides the bars; the
 * zones before and after it turn the page back and forward: the left and right columns for the
 * "right_to_left" map, the top and bottom rows for the "up" map. A double tap runs nothing.
 */
public class TapZoneMap {
	public static enum Tap {
		singleTap,
		singleNotDoubleTap,
		doubleTap
	};

	public static TapZoneMap zoneMap(String name) {
		return new TapZoneMap(name);
	}

	public final String Name;

	private TapZoneMap(String name) {
		Name = name;
	}

	public String getActionByCoordinates(int x, int y, int width, int height, Tap tap) {
		// A double tap gives no action, and a zero or negative size would divide by zero below.
		if (tap == Tap.doubleTap || width <= 0 || height <= 0) {
			return null;
		}
		// Any name other than "up" uses columns. The multiplication comes before the integer
		// division, so with width 300, x 250 gives 750 / 300 = 2 (nextPage) and x 100 gives 1
		// (toggleBars). A point past either edge gives a zone below 0 or above 2 and still falls
		// into the outer cases.
		final int zone = "up".equals(Name) ? 3 * y / height : 3 * x / width;
		if (zone <= 0) {
			return "previousPage";
		} else if (zone >= 2) {
			return "nextPage";
		}
		return "toggleBars";
	}
}
