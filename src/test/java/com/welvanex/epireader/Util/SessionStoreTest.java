/*
 * Checks that needUpdate reports a check as due when none is saved, not due right after one is
 * saved, and due again once the saved time is older than a day.
 */
package com.welvanex.epireader.Util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
	@Test
	public void updateCheckIsDueOncePerDay() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(SessionStore.needUpdate(context));
		SessionStore.saveLatestCheckTime(System.currentTimeMillis(), context);
		assertFalse(SessionStore.needUpdate(context));
		// 86400001 ms is one day (86,400,000 ms) plus one, just past the boundary.
		SessionStore.saveLatestCheckTime(System.currentTimeMillis() - 86400001L, context);
		assertTrue(SessionStore.needUpdate(context));
	}
}
