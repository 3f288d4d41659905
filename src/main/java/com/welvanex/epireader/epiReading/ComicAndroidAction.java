/*
 * Base for reader actions that need the pager activity as well as the reader app, keeping the
 * activity in BaseActivity for subclasses.
 */
package com.welvanex.epireader.epiReading;

import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.FBAction;

abstract class ComicAndroidAction extends FBAction {
	protected final ViewPagerActivity BaseActivity;

	ComicAndroidAction(ViewPagerActivity baseActivity, EpiReaderApp fbreader) {
		super(fbreader);
		BaseActivity = baseActivity;
	}
}
