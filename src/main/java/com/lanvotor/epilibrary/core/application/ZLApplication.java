/*
 * Keeps the application state shared by window and UI. The last instance constructed is the global
 * one, and a ZLApplicationWindow attaches itself through setWindow; calls that need the window
 * fall back to defaults when none is attached. Actions are looked up by id, popup panels register
 * on construction with at most one active, and timer tasks keep their periods so they can be
 * rescheduled.
 */
package com.lanvotor.epilibrary.core.application;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import com.adobe.readerinterface.AdobeLocation;
import com.adobe.readerinterface.AdobeRangeInfo;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epilibrary.core.view.ZLViewWidget;

/**
 * The running reader, one per process: its current view, its window, the actions that run by id,
 * the popup panels that register themselves by id, and the timer tasks.
 */
public abstract class ZLApplication {
	/**
	 * Overwritten by every constructor call; null until the first instance exists.
	 */
	private static ZLApplication ourInstance;

	public static ZLApplication Instance() {
		return ourInstance;
	}

	/**
	 * Volatile, so a write on one thread is seen by reads on any other.
	 */
	private volatile ZLApplicationWindow myWindow;
	private volatile ZLView myView;

	private final HashMap<String,ZLAction> myIdToActionMap = new HashMap<String,ZLAction>();
	private final HashMap<String,PopupPanel> myPopups = new HashMap<String,PopupPanel>();
	private PopupPanel myActivePopup;

	protected ZLApplication() {
		ourInstance = this;
	}

	protected final void setView(ZLView view) {
		// A null view is ignored and the current one kept.
		if (view != null) {
			myView = view;
			final ZLViewWidget widget = getViewWidget();
			if (widget != null) {
				widget.reset();
				widget.repaint();
			}
		}
	}

	public final ZLView getCurrentView() {
		return myView;
	}

	final void setWindow(ZLApplicationWindow window) {
		myWindow = window;
	}

	public final void initWindow() {
		// Re-applies the current view so that a newly attached window's widget is reset and
		// repainted; does nothing while the view is null.
		setView(myView);
	}

	public final ZLViewWidget getViewWidget() {
		return myWindow != null ? myWindow.getViewWidget() : null;
	}

	/**
	 * Brings the window's menu items and the activity up to date with the actions' state.
	 */
	public final void refreshWindow() {
		if (myWindow != null) {
			myWindow.refresh();
		}
	}

	public final void runWithMessage(String key, Runnable action, Runnable postAction) {
		if (myWindow != null) {
			myWindow.runWithMessage(key, action, postAction);
		} else {
			// Without a window, the action and then postAction run at once on the caller's thread,
			// with no message.
			action.run();
			if (postAction != null) {
				postAction.run();
			}
		}
	}

	public int getBatteryLevel() {
		// 0 when no window is attached.
		return myWindow != null ? myWindow.getBatteryLevel() : 0;
	}

	public void onWindowClosing() {
	}

	public final void closeWindow() {
		onWindowClosing();
		if (myWindow != null) {
			myWindow.close();
		}
	}

	// Adobe page locations, answered by the reader that holds the native interface
	public abstract AdobeLocation getLocationFromBookmark(String bookmark);

	public abstract AdobeRangeInfo getRangeInfo(AdobeLocation start, AdobeLocation end);

	public abstract int compareLocations(String location0, String location1);

	// actions
	public final void addAction(String actionId, ZLAction action) {
		// Registering an id again replaces the earlier action.
		myIdToActionMap.put(actionId, action);
	}

	public final void removeAction(String actionId) {
		myIdToActionMap.remove(actionId);
	}

	public final boolean isActionVisible(String actionId) {
		final ZLAction action = myIdToActionMap.get(actionId);
		return action != null && action.isVisible();
	}

	public final boolean isActionEnabled(String actionId) {
		final ZLAction action = myIdToActionMap.get(actionId);
		return action != null && action.isEnabled();
	}

	/**
	 * Runs the action registered under the id, only when it is enabled.
	 */
	public final void runAction(String actionId, Object ... params) {
		final ZLAction action = myIdToActionMap.get(actionId);
		// An unknown id is ignored the same way as a disabled action; the caller gets no error.
		if (action != null && action.isEnabled()) {
			action.run(params);
		}
	}

	// popups
	public final PopupPanel getActivePopup() {
		return myActivePopup;
	}

	public final PopupPanel getPopupById(String id) {
		return myPopups.get(id);
	}

	public final void showPopup(String id) {
		hideActivePopup();
		// An unknown id leaves no popup active once the old one is hidden.
		myActivePopup = myPopups.get(id);
		if (myActivePopup != null) {
			myActivePopup.show_();
		}
	}

	public final void hideActivePopup() {
		if (myActivePopup != null) {
			myActivePopup.hide_();
			myActivePopup = null;
		}
	}

	// timer tasks: each runs every period while the timer is started
	private Timer myTimer;
	/**
	 * Periods survive stopTimer, so startTimer can reschedule every registered task.
	 */
	private final HashMap<Runnable,Long> myTimerTaskPeriods = new HashMap<Runnable,Long>();
	/**
	 * Holds only the tasks scheduled on the current Timer; cleared when that Timer is cancelled.
	 */
	private final HashMap<Runnable,TimerTask> myTimerTasks = new HashMap<Runnable,TimerTask>();

	public final synchronized void startTimer() {
		if (myTimer == null) {
			// A cancelled Timer cannot schedule again, so each start makes a new one.
			myTimer = new Timer();
			for (Runnable runnable : myTimerTaskPeriods.keySet()) {
				schedule(runnable, myTimerTaskPeriods.get(runnable));
			}
		}
	}

	public final synchronized void stopTimer() {
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
			myTimerTasks.clear();
		}
	}

	public final synchronized void addTimerTask(Runnable runnable, long periodMilliseconds) {
		// Removing first leaves at most one scheduled task per runnable.
		removeTimerTask(runnable);
		myTimerTaskPeriods.put(runnable, periodMilliseconds);
		if (myTimer != null) {
			schedule(runnable, periodMilliseconds);
		}
	}

	public final synchronized void removeTimerTask(Runnable runnable) {
		final TimerTask task = myTimerTasks.remove(runnable);
		if (task != null) {
			task.cancel();
		}
		myTimerTaskPeriods.remove(runnable);
	}

	private void schedule(final Runnable runnable, long period) {
		final TimerTask task = new TimerTask() {
			public void run() {
				runnable.run();
			}
		};
		myTimerTasks.put(runnable, task);
		// The first run comes after one period, then runs repeat every period on the Timer's own
		// thread; Timer rejects a period that is not positive.
		myTimer.schedule(task, period, period);
	}

	/**
	 * The base of every action: it runs by id through runAction, and only when enabled.
	 */
	public static abstract class ZLAction {
		public boolean isVisible() {
			return true;
		}

		public boolean isEnabled() {
			return isVisible();
		}

		protected abstract void run(Object ... params);
	}

	/**
	 * A panel over the reading view; it registers itself with the application by its id when built.
	 */
	public static abstract class PopupPanel {
		protected final ZLApplication Application;

		protected PopupPanel(ZLApplication application) {
			// getId runs here, before the subclass's own fields are set, so it must not rely on
			// them. A second panel with the same id replaces the first in the map.
			application.myPopups.put(getId(), this);
			Application = application;
		}

		public abstract String getId();

		protected abstract void show_();

		protected abstract void hide_();
	}
}
