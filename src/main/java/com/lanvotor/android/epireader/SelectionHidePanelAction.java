/*
 * Hides the selection panel by calling the activity's hideSelectionPanel when the action runs.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

class SelectionHidePanelAction extends FBAndroidAction {
	SelectionHidePanelAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		BaseActivity.hideSelectionPanel();
	}
}
