/*
 * Base for actions that also need the hosting EpiReader activity, kept in BaseActivity beside the
 * app passed up.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.FBAction;

abstract class FBAndroidAction extends FBAction {
	protected final EpiReader BaseActivity;

	FBAndroidAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(fbreader);
		BaseActivity = baseActivity;
	}
}
