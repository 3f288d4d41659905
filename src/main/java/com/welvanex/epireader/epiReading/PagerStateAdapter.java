/*
 * Gives the pager a page count fixed at construction, and builds a new ComicFragment, keyed only
 * by its position, whenever the pager asks for a page.
 */
package com.welvanex.epireader.epiReading;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One ComicFragment per page of the comic; the fragment fetches its page from the activity.
 */
class PagerStateAdapter extends FragmentStatePagerAdapter {
	private final int myPageCount;

	PagerStateAdapter(FragmentManager fm, int viewWidth, int viewHeight, int pageCount) {
		super(fm);
		myPageCount = pageCount;
	}

	@Override
	public Fragment getItem(int position) {
		return ComicFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return myPageCount;
	}
}
