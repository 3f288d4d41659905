/*
 * Gives the view a single start cursor that every gotoPosition call moves, and a page-counter type
 * for subclasses to fill in.
 */
package com.lanvotor.epilibrary.text.view;

import com.lanvotor.epilibrary.core.application.ZLApplication;
import com.lanvotor.epilibrary.core.view.ZLView;

/**
 * A view over a text model, kept at its start cursor; the pages come from the subclass.
 */
public abstract class ZLTextView extends ZLView {
	public static class PagePosition {
		public final int Current;
		public final int Total;

		public PagePosition(int current, int total) {
			Current = current;
			Total = total;
		}
	}

	/**
	 * Shared with callers of getStartCursor(), who see the view's position through it and can
	 * change it.
	 */
	private final ZLTextWordCursor myStartCursor = new ZLTextWordCursor();

	public ZLTextView(ZLApplication application) {
		super(application);
	}

	public abstract PagePosition pagePosition();

	public ZLTextWordCursor getStartCursor() {
		return myStartCursor;
	}

	public void gotoPosition(ZLTextPosition position) {
		// Copies only the three indices; any location string on the argument is dropped.
		myStartCursor.moveTo(position);
	}

	public void gotoPosition(int paragraphIndex, int elementIndex, int charIndex) {
		myStartCursor.moveTo(paragraphIndex, elementIndex, charIndex);
	}

	public final void gotoHome() {
		gotoPosition(0, 0, 0);
	}
}
