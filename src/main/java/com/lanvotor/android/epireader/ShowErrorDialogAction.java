/*
 * Shows an error dialog on the UI thread, so it can be run from any thread. It needs exactly three
 * params, a title String, a message String and a Boolean; other counts throw, and wrong types fail
 * when cast inside the posted Runnable.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

public class ShowErrorDialogAction extends FBAndroidAction {

	ShowErrorDialogAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}
	
	@Override
	protected void run(final Object ... params)
	{
		if (params.length != 3) throw new RuntimeException("You must provide 3 parameters to show error dialog");
		this.BaseActivity.runOnUiThread(new Runnable() {
			public void run() {
				BaseActivity.showErrorDialog((String)params[0], (String)params[1], (Boolean)params[2]);
			}
		});
	}
}
