/*
 * LinearLayout fixed to vertical orientation, with no other behavior.
 */
package com.lanvotor.android.epireader;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * An empty vertical container view.
 */
public class SimpleContainer extends LinearLayout {
	public SimpleContainer(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}
}
