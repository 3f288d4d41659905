/*
 * Action that takes a link string as its first parameter, tries to jump to it as a page location
 * in the Adobe text view, and otherwise opens it with an ACTION_VIEW intent.
 */
package com.lanvotor.android.epireader;

import android.content.Intent;
import android.net.Uri;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

/**
 * Follows the link given as the parameter: to that place in the book, or else to the app that
 * views the link.
 */
class ProcessHyperlinkAction extends FBAndroidAction {
	ProcessHyperlinkAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isEnabled() {
		// Enabled only while a book model is loaded.
		return Reader.Model != null;
	}

	@Override
	protected void run(Object ... params) {
		// The first parameter must be a String or null; with no parameters or a null link nothing
		// happens.
		final String link = params.length > 0 ? (String)params[0] : null;
		if (link == null) {
			return;
		}
		if (!Reader.getAdobeTextView().gotoPageLocation(link)) {
			BaseActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
	}
}
