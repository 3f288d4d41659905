/*
 * Bottom panel for text search, known by the id TextSearchPopup: initPosition saves the text
 * view's start cursor once per search, hide_ forgets it, and createControlPanel builds a window
 * holding only a close button that hides the active popup.
 */
package com.lanvotor.android.epireader;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.welvanex.epireader.R;
import com.lanvotor.epilibrary.text.view.ZLTextWordCursor;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

/**
 * The panel shown while the text view holds the results of a search; it remembers where the
 * search started. Its button closes it.
 */
final class TextSearchPopup extends PopupPanel {
	final static String ID = "TextSearchPopup";

	/**
	 * Null until initPosition runs and again after hide_; readers of this public field must allow
	 * for null.
	 */
	public ZLTextWordCursor StartPosition;

	TextSearchPopup(EpiReaderApp fbreader) {
		super(fbreader);
	}

	@Override
	public String getId() {
		return ID;
	}

	/**
	 * Remembers the text view's place, unless a search already did.
	 */
	void initPosition() {
		// The first call of a search wins; later calls keep the original place until hide_ clears
		// it. The text view must exist when this runs.
		if (StartPosition == null) {
			StartPosition = new ZLTextWordCursor(((EpiReaderApp)Application).getTextView().getStartCursor());
		}
	}

	@Override
	protected void hide_() {
		// Cleared before hiding, so the next search records a fresh start.
		StartPosition = null;
		super.hide_();
	}

	@Override
	protected void createControlPanel(EpiReader activity, RelativeLayout root) {
		myWindow = new PopupWindow(activity, root, PopupWindow.Type.BottomFlat);
		final ImageButton closeButton = new ImageButton(activity);
		closeButton.setImageResource(R.drawable.selection_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Application.hideActivePopup();
			}
		});
		myWindow.addView(closeButton);
	}
}
