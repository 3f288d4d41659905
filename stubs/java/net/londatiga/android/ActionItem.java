// Stand-in for the QuickAction library's ActionItem (net.londatiga.android, modified for shelves): one row of a popup.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

	private final int mActionId;
	private String mTitle;
	private final Drawable mIcon;
	private final boolean mInput;
	private final boolean mFixed;
	private boolean mSelected;

	public ActionItem(int actionId, String title) {
		this(actionId, title, null, false, false);
	}

	/**
	 * @param input a row where a new name is typed; its title is the hint until a name is saved
	 * @param fixed a row that can be picked but not renamed or deleted
	 */
	public ActionItem(int actionId, String title, Drawable icon, boolean input, boolean fixed) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
		mInput = input;
		mFixed = fixed;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	void setTitle(String title) {
		mTitle = title;
	}

	Drawable getIcon() {
		return mIcon;
	}

	boolean isInput() {
		return mInput;
	}

	boolean isFixed() {
		return mFixed;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	boolean isSelected() {
		return mSelected;
	}
}
