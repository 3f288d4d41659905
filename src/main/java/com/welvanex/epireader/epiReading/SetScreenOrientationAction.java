/*
 * Maps the stored option string to an Android orientation constant, saves the string in the
 * library-wide orientation option and asks the activity to switch.
 */
package com.welvanex.epireader.epiReading;

import android.content.pm.ActivityInfo;

import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

/**
 * Keeps the chosen orientation ("system", "sensor", "portrait" or "landscape") as the orientation
 * option and applies it to the comic reader.
 */
class SetScreenOrientationAction extends ComicAndroidAction {
	private final String myOptionValue;

	SetScreenOrientationAction(ViewPagerActivity baseActivity, EpiReaderApp fbreader, String optionValue) {
		super(baseActivity, fbreader);
		myOptionValue = optionValue;
	}

	@Override
	protected void run(Object ... params) {
		// Any value other than the three named ones, such as "system", leaves the orientation
		// unspecified, so the system picks it.
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if ("sensor".equals(myOptionValue)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else if ("portrait".equals(myOptionValue)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if ("landscape".equals(myOptionValue)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		// The string is saved rather than the constant, so the option keeps the form it is
		// compared in.
		ZLibrary.Instance().OrientationOption.setValue(myOptionValue);
		BaseActivity.setRequestedOrientation(orientation);
	}
}
