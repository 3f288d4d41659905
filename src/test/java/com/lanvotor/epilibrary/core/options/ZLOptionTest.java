/*
 * Sets an integer range option, then reads it through a new instance with the same group and name.
 * The value 30 is only visible there if it is kept outside the instance that set it.
 */
package com.lanvotor.epilibrary.core.options;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanvotor.epilibrary.core.library.ZLibrary;

@RunWith(RobolectricTestRunner.class)
public class ZLOptionTest {
	@Test
	public void valueSurvivesRestart() {
		// The anonymous ZLibrary is built first, over the Robolectric application, and is then
		// discarded.
		new ZLibrary(RuntimeEnvironment.getApplication()) {
			public boolean supportsAllOrientations() { return true; }
			public int getScreenBrightness() { return 0; }
			public void setScreenBrightness(int percent) {}
		};
		new ZLIntegerRangeOption("Style", "Margin", 0, 100, 4).setValue(30);
		assertEquals(30, new ZLIntegerRangeOption("Style", "Margin", 0, 100, 4).getValue());
	}
}
