package com.welvanex.epireader.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.Util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DropboxServiceBackupTest {
	@Test
	public void theServiceMirrorsTheBooksFolderWithTheCloud() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DbxAccountManager manager = EpiUtil.getAccountManager(context);
		manager.startLink(Robolectric.buildActivity(Activity.class).setup().get(), 0);
		DbxFileSystem fs = DbxFileSystem.forAccount(manager.getLinkedAccount());
		File folder = new StorageUtil().getDigitalEditionsFolder();
		File local = new File(folder, "Local.epub");
		FileOutputStream out = new FileOutputStream(local);
		out.write("local".getBytes());
		out.close();
		DbxFile remote = fs.create(new DbxPath("/Fiction/Cloud+Book.epub"));
		remote.writeFromExistingFile(local, false);
		remote.close();

		Robolectric.buildService(DropboxServiceBackup.class).create().startCommand(0, 1);
		for (int i = 0; i < 100 && new File(folder, "Fiction/Cloud Book.epub").length() < 5; ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, new File(folder, "Fiction/Cloud Book.epub").length());
		assertEquals(5, fs.getFileInfo(new DbxPath("/Local.epub")).size);
		assertFalse(fs.getSyncStatus().anyInProgress());
	}
}
