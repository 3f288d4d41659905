/*
 * Reports the cancel-menu action as unsupported by showing an error message with that text.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class ShowCancelMenuAction extends FBAndroidAction {
	ShowCancelMenuAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		UIUtil.showErrorMessage(this.BaseActivity, "unsupported");
	}
}
