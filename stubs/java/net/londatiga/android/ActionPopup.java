// Stand-in for the QuickAction library's popup base (net.londatiga.android): a PopupWindow holding a column of action rows.
package net.londatiga.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

abstract class ActionPopup {

	protected final Context mContext;
	protected final PopupWindow mWindow;
	protected final LinearLayout mTrack;
	protected final List<ActionItem> mItems = new ArrayList<ActionItem>();

	ActionPopup(Context context, int orientation) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation);
		// The themed constructor gives the window the theme's popup background, so a touch
		// outside it dismisses it.
		mWindow = new PopupWindow(context);
		mWindow.setContentView(mTrack);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setOutsideTouchable(true);
		mWindow.setFocusable(true);
	}

	public void addActionItem(ActionItem action) {
		mItems.add(action);
	}

	protected abstract View createRow(int pos, ActionItem item);

	protected void showRows(View anchor) {
		mTrack.removeAllViews();
		for (int pos = 0; pos < mItems.size(); pos++) {
			mTrack.addView(createRow(pos, mItems.get(pos)));
		}
		mWindow.showAsDropDown(anchor);
	}

	/** A title row with the check mark of a single-choice list, marked when the item is selected. */
	protected CheckedTextView createTitle(ActionItem item, ViewGroup parent) {
		CheckedTextView title = (CheckedTextView) LayoutInflater.from(mContext).inflate(
				android.R.layout.simple_list_item_single_choice, parent, false);
		title.setText(item.getTitle());
		title.setChecked(item.isSelected());
		title.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		return title;
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
