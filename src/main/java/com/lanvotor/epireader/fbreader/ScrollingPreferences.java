/*
 * Process-wide settings for page turning, each one a persistent option in the "Scrolling" group.
 * Callers reach them through Instance(), which creates the single object on first use. They read
 * and write the public option fields directly.
 */
package com.lanvotor.epireader.fbreader;

import com.lanvotor.epilibrary.core.options.ZLBooleanOption;
import com.lanvotor.epilibrary.core.options.ZLEnumOption;
import com.lanvotor.epilibrary.core.options.ZLIntegerRangeOption;
import com.lanvotor.epilibrary.core.options.ZLStringOption;
import com.lanvotor.epilibrary.core.view.ZLView;

/**
 * How pages are turned: by tap, by flick or both, with which animation and speed, horizontally or
 * vertically, and with which tap zone map ("" for the one that follows the direction).
 */
public class ScrollingPreferences {
	/**
	 * Created lazily by Instance(); no other code assigns it.
	 */
	private static ScrollingPreferences ourInstance;

	/**
	 * Synchronized, so two threads calling it first at the same time still get one shared
	 * instance.
	 */
	public static synchronized ScrollingPreferences Instance() {
		if (ourInstance == null) {
			ourInstance = new ScrollingPreferences();
		}
		return ourInstance;
	}

	public static enum FingerScrolling {
		byTap, byFlick, byTapAndFlick
	}

	public final ZLEnumOption<FingerScrolling> FingerScrollingOption =
		new ZLEnumOption<FingerScrolling>("Scrolling", "Finger", FingerScrolling.byTapAndFlick);
	public final ZLEnumOption<ZLView.Animation> AnimationOption =
		new ZLEnumOption<ZLView.Animation>("Scrolling", "Animation", ZLView.Animation.slide);
	/**
	 * Speed is kept within 1 to 10, starting at 7.
	 */
	public final ZLIntegerRangeOption AnimationSpeedOption =
		new ZLIntegerRangeOption("Scrolling", "AnimationSpeed", 1, 10, 7);
	public final ZLBooleanOption HorizontalOption =
		new ZLBooleanOption("Scrolling", "Horizontal", true);
	/**
	 * An empty name selects the map that follows HorizontalOption.
	 */
	public final ZLStringOption TapZoneMapOption =
		new ZLStringOption("Scrolling", "TapZoneMap", "");

	/**
	 * Private, so Instance() is the only way to get the preferences.
	 */
	private ScrollingPreferences() {
	}
}
