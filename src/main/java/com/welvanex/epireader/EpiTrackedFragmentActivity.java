/*
 * SherlockFragmentActivity base that reports a screen view to analytics every time the activity
 * starts.
 */
package com.welvanex.epireader;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * The SherlockFragmentActivity of the app's screens; each start of the screen is sent to the analytics tracker.
 */
public abstract class EpiTrackedFragmentActivity extends SherlockFragmentActivity {
	@Override
	protected void onStart() {
		super.onStart();
		// The tracker's context is set before sendView, so the hit belongs to this activity.
		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().sendView();
	}
}
