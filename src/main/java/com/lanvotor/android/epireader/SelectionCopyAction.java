/*
 * Copies the current view's selected text to the system clipboard, clears the selection and shows
 * a localized message containing the copied text.
 */
package com.lanvotor.android.epireader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.resources.ZLResource;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

public class SelectionCopyAction extends FBAndroidAction {

	SelectionCopyAction(EpiReader baseActivity,
			EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		String text = Reader.getCurrentView().getSelectedText();
		// The text is captured before the selection is cleared.
		Reader.getCurrentView().clearSelection();
		ClipboardManager clipboard = (ClipboardManager) BaseActivity
				.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The selected text serves as both the clip's label and its content.
		ClipData clip = ClipData.newPlainText(text, text);
		clipboard.setPrimaryClip(clip);
		// "%s" in the selection/textInBuffer resource is replaced with the text read back from the
		// clipboard.
		UIUtil.showMessageText(
				BaseActivity,
				ZLResource.resource("selection").getResource("textInBuffer")
						.getValue().replace("%s", clipboard.getText()));
	}
}
