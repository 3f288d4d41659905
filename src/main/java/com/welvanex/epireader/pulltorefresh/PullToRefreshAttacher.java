/*
 * Subclasses the pull-to-refresh library's attacher only to swap in AbsDefaultHeaderTransformer as
 * its default header transformer; the constructor is protected, so callers get an instance through
 * the static get factory.
 */
package com.welvanex.epireader.pulltorefresh;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;

/**
 * The library's attacher with the ActionBarSherlock-aware header transformer.
 */
public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

	public static PullToRefreshAttacher get(Activity activity) {
		return new PullToRefreshAttacher(activity);
	}

	protected PullToRefreshAttacher(Activity activity) {
		super(activity);
	}

	@Override
	protected DefaultHeaderTransformer createDefaultHeaderTransformer() {
		return new AbsDefaultHeaderTransformer();
	}
}
