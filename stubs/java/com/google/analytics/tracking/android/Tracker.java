// Stand-in for Google Analytics v2's Tracker: accepts views, events and custom metrics and sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {

	public void setCustomMetric(int index, Long value) {
	}

	public void sendView() {
	}

	/**
	 * Drops the event, whereas the library's Tracker sends it to Google Analytics.
	 */
	public void sendEvent(String category, String action, String label, Long value) {
	}
}
