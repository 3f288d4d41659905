/*
 * Drives the about screen under Robolectric against a local file server that answers the update
 * check. It checks the version text, and that feedback starts a chooser wrapping a plain-text mail
 * intent. Then the update check must offer version 2 from the served JSON. Accepting the offer
 * must queue the download, and the completion broadcast must open the installer on the downloaded
 * file.
 */
package com.welvanex.epireader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class EpiAboutActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void showsTheVersionAndOffersTheNewerOneOfTheUpdateServer() throws Exception {
		// The served root is the temporary folder, so the update answer sits at
		// checkUpdate/EpiReader/1.json. It lists one release, version 2, with its download link.
		FileOutputStream out = new FileOutputStream(new File(folder.newFolder("checkUpdate", "EpiReader"), "1.json"));
		out.write("[{\"download\":\"http://updates.example/EpiReader-2.apk\",\"version\":2}]".getBytes("UTF-8"));
		out.close();
		LocalFileServer server = new LocalFileServer(folder.getRoot());
		server.proxyHttp();
		try {
			// AsyncTasks now run inline on the calling thread, so the update check's work finishes
			// during the click, and idling the main looper delivers its result.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			EpiAboutActivity about = Robolectric.buildActivity(EpiAboutActivity.class).setup().get();
			assertEquals(about.getString(R.string.build_number) + " 1\n" + about.getString(R.string.version) + " 1.0",
					((TextView) about.findViewById(R.id.about_name)).getText().toString());
			about.findViewById(R.id.btnFeedback).performClick();
			Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("text/plain", mail.getType());

			about.findViewById(R.id.btnCheckUpdate).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(String.format(about.getString(R.string.update_available_msg), 2),
					shadowOf(offer).getMessage().toString());

			// download now: the apk goes to the DownloadManager, and its completion opens the installer
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			DownloadManager dm = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
			// The download id is read back from the "epireader-pref" preferences under
			// "download_reference". The default -1 would match no request in the download manager.
			long ref = about.getSharedPreferences("epireader-pref", 0).getLong("download_reference", -1);
			DownloadManager.Request request = shadowOf(dm).getRequest(ref);
			assertEquals("http://updates.example/EpiReader-2.apk", shadowOf(request).getUri().toString());
			// The status is set before the broadcast, so the receiver, given the same id, sees a
			// finished download.
			shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			new UpdateDownloadReceiver().onReceive(about, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ref));
			Intent install = shadowOf(about.getApplication()).getNextStartedActivity();
			assertEquals(shadowOf(request).getDestination(), install.getData());
		} finally {
			// In finally, so the server is stopped even when an assertion fails.
			server.stop();
		}
	}
}
