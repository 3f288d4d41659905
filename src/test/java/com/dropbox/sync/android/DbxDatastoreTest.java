package com.dropbox.sync.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbxDatastoreTest {
	@Test
	public void syncedRecordReachesAnotherDatastoreOfTheAccount() throws Exception {
		DbxAccountManager manager = DbxAccountManager.getInstance(RuntimeEnvironment.getApplication(), "key", "secret");
		manager.startLink(Robolectric.buildActivity(Activity.class).setup().get(), 0);
		DbxDatastore first = DbxDatastore.openDefault(manager.getLinkedAccount());
		DbxDatastore second = DbxDatastore.openDefault(manager.getLinkedAccount());
		first.getTable("bookState").insert().set("sha-256_uid", "u1").set("paragraph_index", 7).set("rmsdk_pos", (String)null);
		first.sync();
		assertFalse(second.getTable("bookState").query(new DbxFields().set("sha-256_uid", "u1")).hasResults());
		second.sync();
		DbxRecord record = second.getTable("bookState").query(new DbxFields().set("sha-256_uid", "u1").set("rmsdk_pos", (String)null)).iterator().next();
		assertEquals(7L, record.getLong("paragraph_index"));
	}
}
