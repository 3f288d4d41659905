/*
 * Turns the page forward or backward, as fixed by the constructor flag, by scrolling the activity
 * to the next or previous page; the action is always enabled.
 */
package com.welvanex.epireader.epiReading;

import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class TurnPageAction extends ComicAndroidAction {
	final private boolean myForward;
	TurnPageAction(ViewPagerActivity baseActivity, EpiReaderApp fbreader, boolean forward) {
		super(baseActivity, fbreader);
		myForward = forward;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	protected void run(Object ... params) {
		LogUtil.e(BaseActivity.getClass().toString(), "turning page forward " + myForward);
		if(myForward){
			BaseActivity.scrollTo(ZLView.PageIndex.next);
		}else{
			BaseActivity.scrollTo(ZLView.PageIndex.previous);
		}
	}
}
