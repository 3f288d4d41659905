/*
 * Action made with one orientation name: on run it saves that name in the library's orientation
 * option and asks the activity for the matching ActivityInfo orientation.
 */
package com.lanvotor.android.epireader;

import android.content.pm.ActivityInfo;

import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

/**
 * Keeps the chosen orientation ("system", "sensor", "portrait", "landscape", "reversePortrait" or
 * "reverseLandscape") as the orientation option and applies it to the reader.
 */
class SetScreenOrientationAction extends FBAndroidAction {
	private final String myOptionValue;

	SetScreenOrientationAction(EpiReader baseActivity, EpiReaderApp fbreader, String optionValue) {
		super(baseActivity, fbreader);
		myOptionValue = optionValue;
	}

	/**
	 * Maps a name to an ActivityInfo constant; "system", null and any unknown name fall through to
	 * SCREEN_ORIENTATION_UNSPECIFIED. For example "reverseLandscape" gives
	 * SCREEN_ORIENTATION_REVERSE_LANDSCAPE and "system" gives UNSPECIFIED.
	 */
	private static int screenOrientation(String optionValue) {
		if ("sensor".equals(optionValue)) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else if ("portrait".equals(optionValue)) {
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if ("landscape".equals(optionValue)) {
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if ("reversePortrait".equals(optionValue)) {
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		} else if ("reverseLandscape".equals(optionValue)) {
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}

	@Override
	protected void run(Object ... params) {
		// The option is saved first, holding the name as given even when it maps to UNSPECIFIED.
		ZLibrary.Instance().OrientationOption.setValue(myOptionValue);
		BaseActivity.setRequestedOrientation(screenOrientation(myOptionValue));
	}
}
