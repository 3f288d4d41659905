/*
 * Announces reader events to plugins as broadcasts whose action is EVENT_ACTION and whose
 * "event.type" extra holds the event's name.
 */
package com.lanvotor.android.epireader.api;

import android.content.Context;
import android.content.Intent;

/**
 * Tells plugins what the reader is doing: each event goes out as a broadcast that carries its name.
 */
public class ApiServerImplementation {
	private static final String EVENT_ACTION = "com.lanvotor.android.epireader.api.EVENT";
	private static final String EVENT_TYPE = "event.type";

	public static void sendEvent(Context context, String eventType) {
		context.sendBroadcast(new Intent(EVENT_ACTION).putExtra(EVENT_TYPE, eventType));
	}
}
