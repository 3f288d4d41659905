/*
 * LinearLayout that places itself in the given RelativeLayout when built, with params chosen by
 * Type, and starts GONE; show and hide only switch visibility, and getActivity lets panels check
 * which activity the window belongs to.
 */
package com.lanvotor.android.epireader;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The frame of a reading-screen panel. It adds itself, hidden, to the root layout of its activity:
 * a BottomFlat window spans the bottom edge, a Floating one is centred and as wide as its content.
 */
public class PopupWindow extends LinearLayout {
	public static enum Type {
		BottomFlat,
		Floating
	}

	private final Activity myActivity;

	public PopupWindow(Activity activity, RelativeLayout root, Type type) {
		super(activity);
		myActivity = activity;

		final RelativeLayout.LayoutParams p;
		// BottomFlat stacks content vertically across the full width at the bottom; Floating lines
		// content up horizontally, wrapped to its size and centred.
		if (type == Type.BottomFlat) {
			setOrientation(VERTICAL);
			p = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			setOrientation(HORIZONTAL);
			p = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			);
			p.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		// Starting GONE means the window is added to root but not shown until show() is called.
		setVisibility(GONE);
		root.addView(this, p);
	}

	public Activity getActivity() {
		return myActivity;
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
