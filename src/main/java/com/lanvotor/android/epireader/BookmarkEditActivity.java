/*
 * Shows a SimpleContainer as the whole screen, with no title bar.
 */
package com.lanvotor.android.epireader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BookmarkEditActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features requested
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SimpleContainer view = new SimpleContainer(this);
		setContentView(view);
		
	}
}
