/*
 * Base for popup panels built from image buttons: a subclass creates myWindow, then calls
 * addButton for each action id, and a tap runs that action through the application.
 */
package com.lanvotor.android.epireader;

import android.view.View;
import android.widget.ImageButton;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

/**
 * A panel of image buttons, each running an action.
 */
abstract class ButtonsPopupPanel extends PopupPanel {
	ButtonsPopupPanel(EpiReaderApp fbreader) {
		super(fbreader);
	}

	/**
	 * Adds to the window a button that runs the action; a close button hides the panel first.
	 */
	protected void addButton(final String actionId, final boolean isCloseButton, int imageId) {
		// myWindow must already exist, since the button takes its context from it and is added to
		// it.
		final ImageButton button = new ImageButton(myWindow.getContext());
		button.setImageResource(imageId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The active popup is hidden before the action runs, so whatever the action shows
				// comes up with this panel already closed.
				if (isCloseButton) {
					Application.hideActivePopup();
				}
				Application.runAction(actionId);
			}
		});
		myWindow.addView(button);
	}
}
