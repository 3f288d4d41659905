/*
 * Action that shares the open book's file through FBUtil.shareBook.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

class ShareBookAction extends FBAndroidAction {
	ShareBookAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isVisible() {
		// Visible only with a loaded model and book, which run relies on since it reads
		// Reader.Model.Book.
		return Reader.Model != null && Reader.Model.Book != null;
	}

	@Override
	protected void run(Object ... params) {
		FBUtil.shareBook(BaseActivity, Reader.Model.Book);
	}
}
