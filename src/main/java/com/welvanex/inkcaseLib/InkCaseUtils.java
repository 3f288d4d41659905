/*
 * Broadcasts an intent only after the package manager confirms that some installed receiver
 * matches it, and otherwise throws IllegalStateException before sending anything.
 */
package com.welvanex.inkcaseLib;

import android.content.Context;
import android.content.Intent;

public class InkCaseUtils {

	/**
	 * Hands the intent to the InkCase companion app, which does the Bluetooth transfer. Throws
	 * when no installed app receives it.
	 */
	public static void sendInkCaseBroadcast(Context context, Intent intent) {
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("InkCase companion app not installed");
		}
		context.sendBroadcast(intent);
	}
}
