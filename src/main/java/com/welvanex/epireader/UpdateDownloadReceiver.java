/*
 * Receiver for download completion that installs a finished update apk. It is enabled through
 * enableReceiver and runs only for the download id stored in SessionStore. After that download
 * completes it opens the package installer on success, then turns itself off again.
 */
package com.welvanex.epireader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.welvanex.epireader.Util.SessionStore;

/**
 * Declared disabled in the manifest; EpiUtil.downloadUpdate enables it. When the update download
 * it saved in SessionStore completes, it opens the apk for install and disables itself again.
 */
public class UpdateDownloadReceiver extends BroadcastReceiver {

	public static void enableReceiver(Context context) {
		setReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	private static void setReceiverState(Context context, int state) {
		// DONT_KILL_APP changes the component state without stopping the running app.
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, UpdateDownloadReceiver.class), state,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// -1 when the extra is missing; that is then compared with the stored reference like any
		// other id.
		long ref = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		// Other downloads' completions are ignored, and the receiver stays enabled for them.
		if (ref != SessionStore.getDownloadReference(context)) {
			return;
		}
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(ref));
		if (c != null) {
			// moveToFirst is false when the download has no row. Only a successful status opens
			// the installer.
			if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))),
						"application/vnd.android.package-archive");
				// Required to start an activity from a receiver's context, which is not an
				// activity.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(install);
			}
			c.close();
		}
		// Reached for every completion of the stored download, failed or not, so the receiver is
		// disabled once it ends.
		setReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}
}
