/*
 * Shows or hides the main window content by its root view. A true first parameter gives the view a
 * white background and full opacity; any other value makes it fully transparent. The view changes
 * are posted to the UI thread.
 */
package com.lanvotor.android.epireader;

import android.graphics.Color;

import com.welvanex.epireader.R;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

public class ToggleMainWindowAction extends FBAndroidAction{

	ToggleMainWindowAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	protected void run(Object... params) {
		// Expects a Boolean as the first parameter; false sets alpha to 0 and keeps the background
		// as it is.
		if ((Boolean)params[0]) {
			BaseActivity.runOnUiThread(new Runnable() {
	    		public void run() {
	    			BaseActivity.findViewById(R.id.root_view).setBackgroundColor(Color.WHITE);
	    			BaseActivity.findViewById(R.id.root_view).setAlpha(1);
	    		}
	    	});
		} else {
			BaseActivity.runOnUiThread(new Runnable() {
	    		public void run() {
	    			BaseActivity.findViewById(R.id.root_view).setAlpha(0);
	    		}
	    	});
		}
	}

}
