/*
 * Opens the selection panel through the activity. The action is enabled only when the current view
 * has a non-empty selection or a click landed on a highlight.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

class SelectionShowPanelAction extends FBAndroidAction {
	SelectionShowPanelAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isEnabled() {
		return !Reader.getCurrentView().isSelectionEmpty()
				|| Reader.getCurrentView().isClickOnHighlight();
	}

	@Override
	protected void run(Object... params) {
		BaseActivity.showSelectionPanel();
	}
}
