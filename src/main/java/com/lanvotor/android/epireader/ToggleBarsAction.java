/*
 * Action that hides the activity's bars when they are shown and shows them otherwise.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

class ToggleBarsAction extends FBAndroidAction {
	ToggleBarsAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object ... params) {
		if (BaseActivity.barsAreShown()) {
			BaseActivity.hideBars();
		} else {
			BaseActivity.showBars();
		}
	}
}
