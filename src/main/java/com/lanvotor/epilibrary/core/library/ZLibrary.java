/*
 * Holds the single platform object that options, resources and views reach through Instance(). A
 * subclass constructor registers itself and keeps a Context, and the display figures are read from
 * that Context's resources on each call rather than cached.
 */
package com.lanvotor.epilibrary.core.library;

import android.content.Context;
import android.util.DisplayMetrics;

import com.lanvotor.epilibrary.core.options.ZLStringOption;

/**
 * The platform library, one per process: the subclass made at application start gives the Context
 * through which options and resources are read.
 */
public abstract class ZLibrary {
	/**
	 * Set by the last ZLibrary constructed and null until one exists, so Instance(), and
	 * everything that reads options, needs that construction first.
	 */
	private static ZLibrary ourImplementation;

	public static ZLibrary Instance() {
		return ourImplementation;
	}

	/**
	 * Stored under the key "LookNFeel:Orientation", with "system" as its default.
	 */
	public final ZLStringOption OrientationOption = new ZLStringOption("LookNFeel", "Orientation", "system");

	private final Context myContext;

	protected ZLibrary(Context context) {
		// Keeps the application Context when there is one, so the library doesn't hold on to the
		// Context passed in.
		myContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		ourImplementation = this;
	}

	public Context getContext() {
		return myContext;
	}

	public abstract boolean supportsAllOrientations();

	/**
	 * The brightness of the reading screen in percent.
	 */
	public abstract int getScreenBrightness();

	public abstract void setScreenBrightness(int percent);

	private DisplayMetrics metrics() {
		return myContext.getResources().getDisplayMetrics();
	}

	public int getDisplayDPI() {
		return metrics().densityDpi;
	}

	public int getPixelWidth() {
		return metrics().widthPixels;
	}

	public int getPixelHeight() {
		return metrics().heightPixels;
	}
}
