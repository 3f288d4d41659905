/*
 * SherlockListActivity base that reports a screen view to analytics every time the activity
 * starts.
 */
package com.welvanex.epireader;

import com.actionbarsherlock.app.SherlockListActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * The SherlockListActivity of the app's screens; each start of the screen is sent to the analytics tracker.
 */
public abstract class EpiTrackedListActivity extends SherlockListActivity {
	@Override
	protected void onStart() {
		super.onStart();
		// The tracker's context is set before sendView, so the view is counted for this screen.
		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().sendView();
	}
}
