/*
 * Action that hides the bars and opens the system search UI; it is shown only for formats other
 * than cbr and pdf.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.epireader.bookmodel.BookReadingException;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class SearchAction extends FBAndroidAction {
	SearchAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	public boolean isVisible() {
		boolean isComicBook = false;
		try {
			String fileType = Reader.Model.Book.getPlugin()
			.supportedFileType();
			if (fileType.equals("cbr") || fileType.equals("pdf")) {
				isComicBook = true;
			}

		} catch (BookReadingException e) {
		} catch (NullPointerException e) {
		}
		// A null Model still returns false, while a missing Book or a BookReadingException leaves
		// isComicBook false and the action visible.
		return Reader.Model != null ? !isComicBook
				: false;
	}

	protected void run(Object... params) {
		BaseActivity.hideBars();
		BaseActivity.onSearchRequested();
	}
}
