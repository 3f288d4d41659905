/*
 * SherlockActivity base that reports a screen view to analytics every time the activity starts.
 */
package com.welvanex.epireader;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * The SherlockActivity of the app's screens; each start of the screen is sent to the analytics tracker.
 */
public abstract class EpiTrackedActivity extends SherlockActivity {
	@Override
	protected void onStart() {
		super.onStart();
		// The tracker's context is set before sending, so the view is recorded for this activity.
		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().sendView();
	}
}
