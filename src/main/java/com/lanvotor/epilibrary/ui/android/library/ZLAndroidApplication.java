/*
 * When the process starts, onCreate runs the platform's own setup first, then builds the Android
 * library from this Application and keeps no reference to it.
 */
package com.lanvotor.epilibrary.ui.android.library;

import android.app.Application;

import com.lanvotor.epilibrary.ui.android.application.ZLAndroidApplicationWindow;

/**
 * The process's Application: it makes the library at start and keeps the reader's window.
 */
public class ZLAndroidApplication extends Application {
	public ZLAndroidApplicationWindow myMainWindow;

	@Override
	public void onCreate() {
		super.onCreate();
		new ZLAndroidLibrary(this);
	}
}
