/*
 * Holds the Android look-and-feel options, each with its stored group, key and default, and passes
 * brightness reads and writes on to the reading activity. setActivity must have been called before
 * getScreenBrightness or setScreenBrightness, because both call the stored activity directly.
 * Orientation support and device detection read only the platform's Build fields, so their answers
 * never change while the process runs.
 */
package com.lanvotor.epilibrary.ui.android.library;

import android.app.Application;
import android.os.Build;

import com.lanvotor.android.epireader.EpiReadingActivity;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.core.options.ZLBooleanOption;
import com.lanvotor.epilibrary.core.options.ZLIntegerRangeOption;

/**
 * The library on Android: its options, and the reading activity, whose screen brightness it is.
 */
public final class ZLAndroidLibrary extends ZLibrary {
	public final ZLBooleanOption ShowStatusBarOption = new ZLBooleanOption("LookNFeel", "ShowStatusBar", false);
	public final ZLBooleanOption ShowActionBarOption = new ZLBooleanOption("LookNFeel", "ShowActionBar", false);
	/**
	 * A percentage option, held between 0 and 100, that is 50 until the user changes it.
	 */
	public final ZLIntegerRangeOption BatteryLevelToTurnScreenOffOption = new ZLIntegerRangeOption("LookNFeel", "BatteryLevelToTurnScreenOff", 0, 100, 50);
	// 0 is the system's brightness
	public final ZLIntegerRangeOption ScreenBrightnessLevelOption = new ZLIntegerRangeOption("LookNFeel", "ScreenBrightnessLevel", 0, 100, 0);
	public final ZLBooleanOption DisableButtonLightsOption = new ZLBooleanOption("LookNFeel", "DisableButtonLights", true);

	private EpiReadingActivity myActivity;

	public ZLAndroidLibrary(Application application) {
		super(application);
	}

	public void setActivity(EpiReadingActivity activity) {
		myActivity = activity;
	}

	public EpiReadingActivity getActivity() {
		return myActivity;
	}

	/**
	 * True only when the manufacturer string matches exactly and the model starts with one of two
	 * fixed prefixes; both comparisons are case-sensitive.
	 */
	public boolean isKindleFire() {
		return "Amazon".equals(Build.MANUFACTURER) && (Build.MODEL.startsWith("Kindle Fire") || Build.MODEL.startsWith("KF"));
	}

	@Override
	public boolean supportsAllOrientations() {
		// Compared against the platform's Gingerbread version code, so any later release also
		// counts as supporting every orientation.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	@Override
	public int getScreenBrightness() {
		return myActivity.getScreenBrightness();
	}

	@Override
	public void setScreenBrightness(int percent) {
		myActivity.setScreenBrightness(percent);
	}
}
