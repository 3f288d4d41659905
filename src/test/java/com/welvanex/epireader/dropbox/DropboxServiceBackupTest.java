/*
 * Before each test, links the account and writes the 5-byte "local" book into the digital editions
 * folder. Each test then starts the backup service once and polls the main looper until its work
 * ends. The first test checks mirroring both ways: a cloud file arrives in the local folder with a
 * space where its cloud name has "+", and the local file is uploaded. The second checks that cloud
 * names containing a bare "%" are skipped while the upload still happens and no notification is
 * left.
 */
package com.welvanex.epireader.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.Util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DropboxServiceBackupTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private DbxFileSystem fs;
	private File folder;
	private File local;

	/** A linked account, and a book in the books folder. */
	@Before
	public void linkedWithALocalBook() throws Exception {
		DbxAccountManager manager = EpiUtil.getAccountManager(context);
		// startLink leaves the account linked at once, so getLinkedAccount is usable on the next
		// line.
		manager.startLink(Robolectric.buildActivity(Activity.class).setup().get(), 0);
		fs = DbxFileSystem.forAccount(manager.getLinkedAccount());
		folder = new StorageUtil().getDigitalEditionsFolder();
		local = new File(folder, "Local.epub");
		FileOutputStream out = new FileOutputStream(local);
		out.write("local".getBytes());
		out.close();
	}

	@Test
	public void theServiceMirrorsTheBooksFolderWithTheCloud() throws Exception {
		DbxFile remote = fs.create(new DbxPath("/Fiction/Cloud+Book.epub"));
		remote.writeFromExistingFile(local, false);
		remote.close();

		// Flags 0 and start id 1.
		Robolectric.buildService(DropboxServiceBackup.class).create().startCommand(0, 1);
		// Polls up to 100 times at 10 ms; length() is 0 while the file is missing, and 5 is the
		// length of "local".
		for (int i = 0; i < 100 && new File(folder, "Fiction/Cloud Book.epub").length() < 5; ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more pass, so the upload and the sync status can settle after the download.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, new File(folder, "Fiction/Cloud Book.epub").length());
		assertEquals(5, fs.getFileInfo(new DbxPath("/Local.epub")).size);
		assertFalse(fs.getSyncStatus().anyInProgress());
	}

	@Test
	public void aCloudBookWhoseNameDoesNotDecodeIsLetGoAndTheSyncNotificationEnds() throws Exception {
		// put in the cloud by another app, under raw names
		for (String name : new String[] { "/100% Fun.epub", "/Stories/100% Fun.epub" }) {
			DbxFile remote = fs.create(new DbxPath(name));
			remote.writeFromExistingFile(local, false);
			remote.close();
		}

		DropboxServiceBackup service = Robolectric.buildService(DropboxServiceBackup.class).create().startCommand(0, 1).get();
		// Polls until the service has created its download task and that AsyncTask reports
		// FINISHED.
		for (int i = 0; i < 100 && (service.mDropboxDownloadTask == null
				|| ((AsyncTask<?, ?, ?>) service.mDropboxDownloadTask).getStatus() != AsyncTask.Status.FINISHED); ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(5, fs.getFileInfo(new DbxPath("/Local.epub")).size);
		assertFalse(fs.getSyncStatus().anyInProgress());
		// An empty notification list means the sync notification was removed when the work ended.
		assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
