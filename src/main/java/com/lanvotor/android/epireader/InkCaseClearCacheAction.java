/*
 * Sends a direct-to-companion InkCase broadcast through the activity, carrying the CLEAR function
 * code and the EpiReader app name. Any exception while building or sending it is logged, not
 * thrown.
 */
package com.lanvotor.android.epireader;

import android.content.Intent;

import com.welvanex.inkcaseLib.InkCase;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.FBAction;

class InkCaseClearCacheAction extends FBAction {
	EpiReader mActivity;

	InkCaseClearCacheAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(fbreader);
		mActivity = baseActivity;
	}

	protected void run(Object... params) {

		try {
			Intent myIntent = new Intent(
					InkCase.ACTION_SEND_DIRECT_TO_COMPANION);
			myIntent.putExtra(InkCase.EXTRA_FUNCTION_CODE, InkCase.Function.CLEAR);
			myIntent.putExtra(InkCase.EXTRA_APP_NAME, InkCase.App.EPIREADER);
			mActivity.sendBroadcast(myIntent);
			LogUtil.e("Clear Cache at Inkcase", "broadcast sent");

		} catch (Exception ce) {
			LogUtil.printStackTrace(ce);
		}
	}
}
