/*
 * Action that reads the current view's selected text, clears the selection and sends the text as
 * plain text through a chooser.
 */
package com.lanvotor.android.epireader;

import android.content.Intent;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

/**
 * Offers the selected text to the apps that can send text, and clears the selection.
 */
class SelectionShareAction extends FBAndroidAction {
	SelectionShareAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object ... params) {
		// The text is read first because the selection is cleared on the next line.
		final String text = Reader.getCurrentView().getSelectedText();
		Reader.getCurrentView().clearSelection();
		final Intent intent = new Intent(Intent.ACTION_SEND)
			.setType("text/plain")
			.putExtra(Intent.EXTRA_TEXT, text);
		BaseActivity.startActivity(Intent.createChooser(intent, null));
	}
}
