/*
 * Base for actions that open another activity. Each subclass fixes the class in the constructor,
 * and run starts it from the application context with the current orientation value attached.
 */
package com.lanvotor.android.epireader;

import android.content.Intent;

import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

public abstract class RunActivityAction extends FBAndroidAction {
	/**
	 * Extra key under which the launched activity receives the orientation value.
	 */
	public static final String ORIENTATION_EXTRA = "orientation";

	RunActivityAction(
		EpiReader baseActivity,
		EpiReaderApp fbreader,
		Class<?> activityClass
	) {
		super(baseActivity, fbreader);

		myActivityClass = activityClass;
	}

	protected void run(Object ... params) {
		LogUtil.d("launching activity",
    	myActivityClass.getName());

		final Intent newIntent = new Intent(BaseActivity.getApplicationContext(), myActivityClass);
		newIntent.putExtra(ORIENTATION_EXTRA, ZLibrary.Instance().OrientationOption.getValue());
		BaseActivity.startActivity(newIntent);
	}

	private final Class<?> myActivityClass;
}
