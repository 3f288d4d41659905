/*
 * Action that asks the hosting EpiReader activity to hide its menu popup.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

class HideMenuPopupAction extends FBAndroidAction {
	HideMenuPopupAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	protected void run(Object... params) {
		BaseActivity.hideMenuPopup();
	}
}
