/*
 * Binds the application window to the reading activity, which is found through the ZLibrary
 * instance; that instance must be a ZLAndroidLibrary. Menu items are kept by action id, so
 * refresh() can match their visibility and enabled state to the application's actions before the
 * activity refreshes itself. The widget, the message runner and closing all go through that
 * activity on each call, and the battery level is only a stored figure.
 */
package com.lanvotor.epilibrary.ui.android.application;

import java.util.HashMap;
import java.util.Map;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvotor.android.epireader.EpiReadingActivity;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.application.ZLApplication;
import com.lanvotor.epilibrary.core.application.ZLApplicationWindow;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.core.view.ZLViewWidget;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidLibrary;
import com.lanvotor.epilibrary.ui.android.view.ZLAndroidWidget;
import com.welvanex.epireader.R;

/**
 * The reading activity as the application's window: the widget placed as main_view, the menu items
 * that run actions, and the battery level.
 */
public final class ZLAndroidApplicationWindow extends ZLApplicationWindow {
	/**
	 * Keyed by action id; adding the same id again replaces the entry, and the earlier item is
	 * then no longer refreshed.
	 */
	private final HashMap<String,MenuItem> myMenuItems = new HashMap<String,MenuItem>();
	/**
	 * 0 until setBatteryLevel is first called.
	 */
	private int myBatteryLevel;

	public ZLAndroidApplicationWindow(ZLApplication application) {
		super(application);
	}

	private static EpiReadingActivity getActivity() {
		return ((ZLAndroidLibrary)ZLibrary.Instance()).getActivity();
	}

	/**
	 * Adds an item that runs the action when clicked; its id is the icon's id.
	 */
	public void addMenuItem(Menu menu, final String actionId, int iconId, String title, boolean showAsAction) {
		// The icon id doubles as the item id, so two actions with the same icon get items with
		// equal ids.
		final MenuItem menuItem = menu.add(Menu.NONE, iconId, Menu.NONE, title);
		menuItem.setIcon(iconId);
		menuItem.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Application.runAction(actionId);
				// true marks the click as handled.
				return true;
			}
		});
		myMenuItems.put(actionId, menuItem);
	}

	/**
	 * Shows each item as its action is visible and enabled, then lets the activity refresh.
	 */
	@Override
	public void refresh() {
		for (Map.Entry<String,MenuItem> entry : myMenuItems.entrySet()) {
			entry.getValue().setVisible(Application.isActionVisible(entry.getKey()));
			entry.getValue().setEnabled(Application.isActionEnabled(entry.getKey()));
		}
		getActivity().refresh();
	}

	public void setBatteryLevel(int percent) {
		myBatteryLevel = percent;
	}

	@Override
	protected int getBatteryLevel() {
		return myBatteryLevel;
	}

	@Override
	protected ZLViewWidget getViewWidget() {
		// Looked up by id on each call, so it follows the activity's current layout; the view
		// found there must be a ZLAndroidWidget.
		return (ZLAndroidWidget)getActivity().findViewById(R.id.main_view);
	}

	@Override
	protected void runWithMessage(String key, Runnable action, Runnable postAction) {
		UIUtil.runWithMessage(getActivity(), key, action, postAction, false);
	}

	@Override
	protected void close() {
		// Closing the window finishes the activity.
		getActivity().finish();
	}
}
