/*
 * Serializes the open book into the intent under EpiReadingActivity.BOOK_KEY and starts
 * BookInfoActivity for a result.
 */
package com.lanvotor.android.epireader;

import android.content.Intent;

import com.welvanex.epireader.BookInfoActivity;
import com.lanvotor.epireader.book.SerializerUtil;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

/**
 * Opens the info screen of the open book; its result comes back to the reader's onActivityResult.
 */
class ShowBookInfoAction extends FBAndroidAction {
	ShowBookInfoAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isVisible() {
		// run reads Reader.Model.Book, so the action is offered only when both exist.
		return Reader.Model != null && Reader.Model.Book != null;
	}

	@Override
	protected void run(Object ... params) {
		final Intent intent = new Intent(BaseActivity.getApplicationContext(), BookInfoActivity.class);
		intent.putExtra(EpiReadingActivity.BOOK_KEY, SerializerUtil.serialize(Reader.Model.Book));
		// The request code is REQUEST_PREFERENCES, the same one ShowPreferencesAction uses, so
		// onActivityResult gets the results of both screens under one code.
		BaseActivity.startActivityForResult(intent, EpiReadingActivity.REQUEST_PREFERENCES);
	}
}
