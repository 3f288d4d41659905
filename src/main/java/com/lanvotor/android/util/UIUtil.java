/*
 * Shows toasts and runs slow work on a background thread behind a progress dialog. The dialog is
 * indeterminate, cannot be cancelled, and shows the dialog/waitMessage resource for a key. Both
 * runners dismiss the dialog on the UI thread once the action returns. The class also fits the
 * InkCase screen's proportions into a given size.
 */
package com.lanvotor.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanvotor.epilibrary.core.resources.ZLResource;
import com.welvanex.epireader.Util.SessionStore;

/**
 * Messages shown to the user, and work done in the background behind a wait message.
 */
public abstract class UIUtil {
	private static String getWaitMessage(String key) {
		return ZLResource.resource("dialog").getResource("waitMessage").getResource(key).getValue();
	}

	/**
	 * Runs the action on a new thread while the wait message for the key is shown.
	 */
	public static void wait(String key, final Runnable action, Context context) {
		// Must be called on the UI thread, since the dialog is created here.
		final ProgressDialog progress = ProgressDialog.show(context, null, getWaitMessage(key), true, false);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// Runs off the UI thread, so the action must not touch views.
				action.run();
				handler.post(new Runnable() {
					public void run() {
						progress.dismiss();
					}
				});
			}
		}).start();
	}

	/**
	 * Like wait, from any thread; postAction, when given, runs on the UI thread after the action.
	 */
	public static void runWithMessage(final Activity activity, final String key, final Runnable action, final Runnable postAction, final boolean minPriority) {
		// Moving to the UI thread first lets callers on any thread show the dialog.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final ProgressDialog progress = ProgressDialog.show(activity, null, getWaitMessage(key), true, false);
				final Thread runner = new Thread() {
					public void run() {
						action.run();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								progress.dismiss();
								if (postAction != null) {
									postAction.run();
								}
							}
						});
					}
				};
				if (minPriority) {
					// Only the worker runs at minimum priority; postAction still runs on the UI
					// thread.
					runner.setPriority(Thread.MIN_PRIORITY);
				}
				runner.start();
			}
		});
	}

	public static void showMessageText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showErrorMessage(Context context, String resourceKey) {
		showMessageText(context, ZLResource.resource("errorMessage").getResource(resourceKey).getValue());
	}

	/**
	 * The largest {width, height} with the InkCase screen's proportions that fits the given size.
	 */
	public static int[] calculateDimensionForInkCase(Context context, int width, int height) {
		final int inkCaseWidth = SessionStore.getInkCaseWidth(context);
		final int inkCaseHeight = SessionStore.getInkCaseHeight(context);
		// Cross-multiplying compares the two aspect ratios without dividing. With a 3:5 InkCase
		// and a 1080x1920 size, 5400 < 5760, so the width of 1080 stays and the height becomes
		// 1800; the divisions truncate.
		if (width * inkCaseHeight < height * inkCaseWidth) {
			return new int[] { width, width * inkCaseHeight / inkCaseWidth };
		}
		return new int[] { height * inkCaseWidth / inkCaseHeight, height };
	}
}
