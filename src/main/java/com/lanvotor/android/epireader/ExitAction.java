/*
 * Handles the exit command in steps, acting only on the first case that applies. Visible bars are
 * hidden first; otherwise an open selection panel is hidden and the selection cleared. Otherwise,
 * on an InkCase, the device vibrates and asks before closing; in any other case the window closes
 * at once.
 */
package com.lanvotor.android.epireader;

import com.welvanex.epireader.R;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.FBAction;

class ExitAction extends FBAction {
	EpiReader mActivity;

	ExitAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(fbreader);
		mActivity = baseActivity;
	}

	protected void run(Object... params) {
		if (mActivity.barsAreShown()) {
			mActivity.hideBars();
		} else if (mActivity.hideSelectionPanel()) {
			Reader.getCurrentView().clearSelection();
		} else if (Reader.isReadingOnInkCase()) {
			Reader.vibrateDevice();
			mActivity.showConfirmDialog(mActivity.getString(R.string.exit),
					mActivity.getString(R.string.inkcase_close_msg),
					mActivity.getString(R.string.confirm), new Runnable() {

						@Override
						public void run() {
							Reader.closeWindow();
						}
					}, mActivity.getString(R.string.cancel), null);
		} else {
			LogUtil.E("this is called. Exit action");
			Reader.closeWindow();
		}
	}
}
