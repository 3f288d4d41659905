/*
 * Base for reading-screen panels built on ZLApplication.PopupPanel. Every instance joins one
 * shared static list, setPanelInfo gives it an activity and root layout, and show_ tears down any
 * old window and has the subclass build a new one through createControlPanel. removeAllWindows
 * detaches all windows of one application and activity, and restoreVisibilities later rebuilds the
 * active one.
 */
package com.lanvotor.android.epireader;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanvotor.epilibrary.core.application.ZLApplication;

import java.util.ArrayList;

/**
 * A panel of the reading screen. Each time it is shown it builds its window anew, over the root
 * layout of the reader that setPanelInfo named, where the last window stood.
 */
abstract class PopupPanel extends ZLApplication.PopupPanel {
	/**
	 * Shared by all panels and guarded by its own lock, since constructors add to it and
	 * removeAllWindows walks it.
	 */
	private static final ArrayList<PopupPanel> ourPanels = new ArrayList<PopupPanel>();

	protected PopupWindow myWindow;
	private EpiReader myActivity;
	private RelativeLayout myRoot;

	PopupPanel(ZLApplication application) {
		super(application);
		synchronized (ourPanels) {
			ourPanels.add(this);
		}
	}

	/**
	 * Shows the application's active panel again, as after its window was removed.
	 */
	static void restoreVisibilities(ZLApplication application) {
		final ZLApplication.PopupPanel popup = application.getActivePopup();
		if (popup instanceof PopupPanel) {
			((PopupPanel)popup).show_();
		}
	}

	/**
	 * Takes the windows of the application's panels off the activity.
	 */
	static void removeAllWindows(ZLApplication application, Activity activity) {
		synchronized (ourPanels) {
			for (PopupPanel panel : ourPanels) {
				// Only windows belonging to both this application and this activity are removed;
				// others stay attached.
				if (panel.Application == application && panel.myWindow != null && panel.myWindow.getActivity() == activity) {
					panel.removeWindow();
				}
			}
		}
	}

	void setPanelInfo(EpiReader activity, RelativeLayout root) {
		myActivity = activity;
		myRoot = root;
	}

	protected abstract void createControlPanel(EpiReader activity, RelativeLayout root);

	/**
	 * Called only when myWindow is non-null; clearing it tells show_ there is no window to carry
	 * over.
	 */
	private void removeWindow() {
		final ViewGroup parent = (ViewGroup)myWindow.getParent();
		if (parent != null) {
			parent.removeView(myWindow);
		}
		myWindow = null;
	}

	@Override
	protected void show_() {
		// Before setPanelInfo there is nowhere to build the window, so nothing is shown.
		if (myActivity == null) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = null;
		if (myWindow != null) {
			// The old window's layout params are kept and set on the new one, so a rebuilt panel
			// keeps the size and placement it had.
			layoutParams = myWindow.getLayoutParams();
			removeWindow();
		}
		// createControlPanel must assign myWindow, since it is used right after.
		createControlPanel(myActivity, myRoot);
		if (layoutParams != null) {
			myWindow.setLayoutParams(layoutParams);
		}
		myWindow.show();
	}

	@Override
	protected void hide_() {
		if (myWindow != null) {
			myWindow.hide();
		}
	}
}
