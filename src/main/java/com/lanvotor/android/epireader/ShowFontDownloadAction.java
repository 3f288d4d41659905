/*
 * Opens the font download screen through RunActivityAction, and is visible only while a book model
 * is loaded.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.android.epireader.fontDownload.EpiDownloadFontActivity;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class ShowFontDownloadAction extends RunActivityAction {

	ShowFontDownloadAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader, EpiDownloadFontActivity.class);
	}
	
	@Override
	public boolean isVisible() {
		return Reader.Model != null;
	}
}
