/*
 * Reports reading activity through EasyTracker. Each method first binds the tracker to the given
 * context, sets a numbered custom metric and then sends a view. Opening a book sets metric 2 to 1
 * and also sends a reading event, while the library view sets metric 1 to the number of books.
 */
package com.welvanex.epireader.Util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class EpiAnalyticsUtil {
	public static final String BOOK_READING_CATEGORY = "book_reading";
	public static final String BOOK_READING_ACTION = "book_reading_action";	
	public static final String BOOK_READING_LABEL = "click_from_library";
	
	public static void  trackBookOpening(Context context){
		EasyTracker.getInstance().setContext(context);
		Tracker t = EasyTracker.getTracker();
		t.setCustomMetric(2, 1L);
		t.sendView();
		t.sendEvent(BOOK_READING_CATEGORY, BOOK_READING_ACTION, BOOK_READING_LABEL, null);
	}
	
	public static void trackLibrary(Context context, int numbersofBooks){
		EasyTracker.getInstance().setContext(context);
		Tracker t = EasyTracker.getTracker();
		t.setCustomMetric(1, (long) numbersofBooks);
		t.sendView();
	}

}
