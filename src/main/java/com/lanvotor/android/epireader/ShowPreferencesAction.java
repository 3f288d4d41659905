/*
 * Starts PreferenceActivity for a result, passing the current orientation option along with it.
 */
package com.lanvotor.android.epireader;

import android.content.Intent;

import com.lanvotor.android.epireader.preferences.PreferenceActivity;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

/**
 * Opens the preferences screen; its result comes back to the reader's onActivityResult.
 */
class ShowPreferencesAction extends FBAndroidAction {
	ShowPreferencesAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object ... params) {
		final Intent intent = new Intent(BaseActivity.getApplicationContext(), PreferenceActivity.class);
		// The orientation option value goes in under RunActivityAction.ORIENTATION_EXTRA, so the
		// preferences screen receives the reader's current orientation.
		intent.putExtra(RunActivityAction.ORIENTATION_EXTRA, ZLibrary.Instance().OrientationOption.getValue());
		BaseActivity.startActivityForResult(intent, EpiReadingActivity.REQUEST_PREFERENCES);
	}
}
