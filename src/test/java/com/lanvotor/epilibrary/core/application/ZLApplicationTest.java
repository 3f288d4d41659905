/*
 * Checks two behaviours of ZLApplication through a minimal anonymous subclass. runAction must
 * consult an action's isEnabled before calling its run. Constructing a PopupPanel with the
 * application must make it retrievable by the id its getId returns.
 */
package com.lanvotor.epilibrary.core.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.adobe.readerinterface.AdobeLocation;
import com.adobe.readerinterface.AdobeRangeInfo;

public class ZLApplicationTest {
	/**
	 * The three abstract location methods return null or 0 because neither test uses locations.
	 */
	private final ZLApplication myApplication = new ZLApplication() {
		public AdobeLocation getLocationFromBookmark(String bookmark) { return null; }
		public AdobeRangeInfo getRangeInfo(AdobeLocation start, AdobeLocation end) { return null; }
		public int compareLocations(String location0, String location1) { return 0; }
	};

	/**
	 * Only the action's run sets this, so it stays false unless run was actually called.
	 */
	private boolean myRun;

	@Test
	public void disabledActionDoesNotRun() {
		myApplication.addAction("nextPage", new ZLApplication.ZLAction() {
			public boolean isEnabled() { return false; }
			protected void run(Object ... params) { myRun = true; }
		});
		myApplication.runAction("nextPage");
		assertFalse(myRun);
	}

	@Test
	public void popupIsFoundByIdItRegisteredWith() {
		final ZLApplication.PopupPanel panel = new ZLApplication.PopupPanel(myApplication) {
			public String getId() { return "SelectionPopup"; }
			protected void show_() {}
			protected void hide_() {}
		};
		assertSame(panel, myApplication.getPopupById("SelectionPopup"));
	}
}
