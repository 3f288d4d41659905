/*
 * Resolves the nested key dialog, button, yes and expects the value "Yes".
 */
package com.lanvotor.epilibrary.core.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanvotor.epilibrary.core.library.ZLibrary;

@RunWith(RobolectricTestRunner.class)
public class ZLResourceTest {
	@Test
	public void keyResolvesFromAssetsXml() {
		// The ZLibrary is only constructed, over the Robolectric application, before ZLResource is
		// first used.
		new ZLibrary(RuntimeEnvironment.getApplication()) {
			public boolean supportsAllOrientations() { return true; }
			public int getScreenBrightness() { return 0; }
			public void setScreenBrightness(int percent) {}
		};
		assertEquals("Yes", ZLResource.resource("dialog").getResource("button").getResource("yes").getValue());
	}
}
