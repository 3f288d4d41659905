/*
 * Asks the user to confirm syncing the page to the InkCase, but only while reading on it. OK runs
 * the "sharePage" action. Cancel runs params[0] as a Runnable when one is given, and a
 * non-Runnable there throws ClassCastException.
 */
package com.lanvotor.android.epireader;

import com.welvanex.epireader.R;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class SharePageToInkCaseConfirmAction extends FBAndroidAction {
	SharePageToInkCaseConfirmAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(final Object ... params) {
		if( Reader.isReadingOnInkCase() )
		{
			this.BaseActivity.showConfirmDialog(this.BaseActivity.getString(R.string.sync_to_inkcase),
												this.BaseActivity.getString(R.string.sync_to_inkcase_msg), 
												this.BaseActivity.getString(R.string.ok), 
												new Runnable() {
													
													@Override
													public void run() {
														Reader.runAction("sharePage");
													}
												}, 
												this.BaseActivity.getString(R.string.cancel), 
												new Runnable() {
													
													@Override
													public void run() {
														if( params.length > 0 && params[0] != null )
														{
															((Runnable)params[0]).run();
														}
													}
												});
			
		}
	}
}
