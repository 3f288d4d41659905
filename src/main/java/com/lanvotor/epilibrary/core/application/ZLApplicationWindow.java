/*
 * Binds a platform window to an application: constructing one makes it the application's window,
 * and ZLApplication forwards widget, refresh, message, battery and close calls to these methods.
 */
package com.lanvotor.epilibrary.core.application;

import com.lanvotor.epilibrary.core.view.ZLViewWidget;

/**
 * The window that shows an application: its widget, its menu state and its messages.
 */
public abstract class ZLApplicationWindow {
	protected final ZLApplication Application;

	protected ZLApplicationWindow(ZLApplication application) {
		Application = application;
		application.setWindow(this);
	}

	protected abstract ZLViewWidget getViewWidget();

	protected abstract void refresh();

	protected abstract void runWithMessage(String key, Runnable action, Runnable postAction);

	protected abstract int getBatteryLevel();

	protected abstract void close();
}
