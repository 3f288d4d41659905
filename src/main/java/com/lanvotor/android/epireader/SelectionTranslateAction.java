/*
 * Action that takes the selected text, clears the selection and hands the text to DictionaryUtil,
 * which opens the remembered dictionary or a chooser.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

/**
 * Looks the selected text up in the dictionary, and clears the selection.
 */
class SelectionTranslateAction extends FBAndroidAction {
	SelectionTranslateAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object ... params) {
		// Read before the selection is cleared on the next line.
		final String text = Reader.getCurrentView().getSelectedText();
		Reader.getCurrentView().clearSelection();
		DictionaryUtil.openTextInDictionary(BaseActivity, text);
	}
}
