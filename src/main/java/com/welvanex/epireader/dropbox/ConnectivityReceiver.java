/*
 * Receives broadcasts for the app; onReceive reads neither the context nor the intent it is given.
 */
package com.welvanex.epireader.dropbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver{
	private static final String TAG = "ConnectivityReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
