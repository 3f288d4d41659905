/*
 * When the reader is on InkCase, asks for confirmation before running the "sharePage" action.
 * Cancel runs params[0] as a Runnable if one was passed; when not on InkCase nothing runs at all.
 */
package com.welvanex.epireader.epiReading;

import com.welvanex.epireader.R;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class SharePageToInkCaseConfirmAction extends ComicAndroidAction {

	SharePageToInkCaseConfirmAction(ViewPagerActivity baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}
	
	@Override
	protected void run(final Object ... params) {
		//When reading on InkCase, ask before sending the page
		if (Reader.isReadingOnInkCase()) {
			BaseActivity.showConfirmDialog(BaseActivity.getString(R.string.sync_to_inkcase)
		, BaseActivity.getString(R.string.sync_to_inkcase_msg), BaseActivity.getString(R.string.ok), new Runnable(){
					@Override
					public void run() {
					// OK runs the share action with no parameters, so SharePageToInkCaseAction
					// takes its local path and sends the current page.
					Reader.runAction("sharePage");
				}
			}, BaseActivity.getString(R.string.cancel), new Runnable(){
					
					@Override
					public void run() {
						//call next
						if (params.length > 0 && params[0] != null) {
							((Runnable)params[0]).run();
						}
					}				
			});
		}
	}
}
