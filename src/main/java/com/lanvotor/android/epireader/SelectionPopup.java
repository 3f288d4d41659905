/*
 * Floating popup holding the selection buttons, whose set depends on the current view's state when
 * the panel is created. move positions it vertically on the side with more free space.
 */
package com.lanvotor.android.epireader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvanex.epireader.R;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class SelectionPopup extends ButtonsPopupPanel {
	final static String ID = "SelectionPopup";

	SelectionPopup(EpiReaderApp epiReader) {
		super(epiReader);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public void createControlPanel(EpiReader activity, RelativeLayout root) {
		myWindow = new PopupWindow(activity, root, PopupWindow.Type.Floating);

        // There are three cases. Clicking on a highlight offers only "deletHighlight". A selection
        // that intersects a highlight offers bookmark and delete. Any other selection gets
        // bookmark, share, copy, translate and clear.
        if (Application.getCurrentView().isClickOnHighlight()) {
            addButton("deletHighlight", true, R.drawable.selection_delete);
		}else if(Application.getCurrentView().intersectSelection()) {
			addButton("selectionBookmark", true, R.drawable.selection_bookmark);
			addButton("deletHighlight", true, R.drawable.selection_delete);
		} else {
			addButton("selectionBookmark", true, R.drawable.selection_bookmark);
			addButton("selectionShare", true, R.drawable.selection_share);
			addButton("selectionCopyToClipboard", true,
					R.drawable.selection_copy);
			addButton("selectionTranslate", true, R.drawable.selection_translate);
			addButton("selectionClear", true, R.drawable.selection_close);
		}
	}

	/**
	 * The arguments are the selection's top and bottom Y coordinates within the parent. Nothing
	 * happens until createControlPanel has made the window.
	 */
	public void move(int selectionStartY, int selectionEndY) {
		if (myWindow != null) {
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The parent's height is read at call time.
			final int screenHeight = ((View) myWindow.getParent()).getHeight();
			// diffTop is the space between the selection's end and the parent's bottom, and
			// diffBottom is the space above the selection.
			final int diffTop = screenHeight - selectionEndY;
			final int diffBottom = selectionStartY;
			// The popup goes on the roomier side if that side exceeds the window height plus 20,
			// and is centered otherwise. For example, height 1000, start 300, end 400 and window
			// height 150 give 600 against 300, and 600 > 170, so it aligns to the bottom.
			if (diffTop > diffBottom) {
				if (diffTop > myWindow.getHeight() + 20) {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				}
			} else {
				if (diffBottom > myWindow.getHeight() + 20) {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				} else {
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				}
			}
			myWindow.setLayoutParams(layoutParams);
		}
	}
}
