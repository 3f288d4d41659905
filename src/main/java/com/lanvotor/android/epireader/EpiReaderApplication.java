/*
 * Application subclass that, after the parent's setup, configures the shared ImageLoader instance
 * with default settings, and reports whether a network connection is up.
 */
package com.lanvotor.android.epireader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidApplication;

/**
 * The application: before the first screen it makes the platform library (through which options
 * and resources are read, in ZLAndroidApplication) and the image loader that draws the library's
 * covers.
 */
public class EpiReaderApplication extends ZLAndroidApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs after super.onCreate, so the parent's setup is done before the loader is
		// configured.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public boolean isOnline() {
		// getActiveNetworkInfo returns null when no network is active, which counts as offline
		// here.
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
