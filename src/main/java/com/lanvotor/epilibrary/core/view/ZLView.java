/*
 * Base for the views the widget drives. Subclasses supply the model, the preparing and painting of
 * the previous, current and next page, scrolling and page jumps. Every optional feature, from the
 * footer and selection to the scrollbar and finger handling, has a do-nothing default. The only
 * state kept here is the application, the paint context field, and one stored text position per
 * page index, guarded by the view's lock.
 */
package com.lanvotor.epilibrary.core.view;

import java.util.Collections;
import java.util.List;

import com.lanvotor.epilibrary.core.application.ZLApplication;
import com.lanvotor.epilibrary.text.model.ZLTextModel;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;

/**
 * A view of the open book: it paints the current page and its neighbours and answers the finger
 * events of the widget. The defaults suit a view that has no selection, no footer and no Adobe
 * pages.
 */
public abstract class ZLView {
	/**
	 * Names the three pages kept around the reading position; its ordinal indexes
	 * myInkcasePositions.
	 */
	public static enum PageIndex {
		previous,
		current,
		next
	}

	public static enum Direction {
		leftToRight,
		rightToLeft,
		up,
		down
	}

	public static enum Animation {
		none,
		slide,
		shift
	}

	public interface FooterArea {
		int getHeight();
		void paint(ZLPaintContext context);
	}

	/**
	 * The application this view belongs to, fixed at construction.
	 */
	public final ZLApplication Application;
	/**
	 * Left null here; subclasses set it and use it.
	 */
	protected ZLPaintContext myContext;

	/**
	 * One slot per PageIndex, sized from the enum so that a new constant gets a slot; all slots
	 * start as null.
	 */
	private final ZLTextPosition[] myInkcasePositions = new ZLTextPosition[PageIndex.values().length];

	protected ZLView(ZLApplication application) {
		Application = application;
	}

	public abstract ZLTextModel getModel();

	public abstract Animation getAnimationType();

	public abstract void preparePage(ZLPaintContext context, PageIndex pageIndex);

	public abstract void paint(ZLPaintContext context, PageIndex pageIndex);

	public abstract void onScrollingFinished(PageIndex pageIndex);

	public abstract boolean canScroll(PageIndex index);

	public abstract int getPageNumber(PageIndex index);

	public abstract void gotoPage(int page);

	public abstract void TurnPage(boolean forward);

	/**
	 * null means the view draws no footer.
	 */
	public FooterArea getFooterArea() {
		return null;
	}

	/**
	 * Hooks that do nothing by default; the runner passed to setPostPaintAction is ignored here.
	 */
	public void playPageFlipSound() {
	}

	public void setPostPaintAction(Runnable runner) {
	}

	/**
	 * Both accessors lock the view, so a position set on one thread is seen whole on another; a
	 * page never set gives null.
	 */
	public synchronized ZLTextPosition getInkcasePosition(PageIndex index) {
		return myInkcasePositions[index.ordinal()];
	}

	public synchronized void setInkcasePosition(ZLTextPosition position, PageIndex index) {
		myInkcasePositions[index.ordinal()] = position;
	}

	/**
	 * The three page position strings and getZLTextPosition give null when a view doesn't track
	 * positions.
	 */
	public String getPreviousPagePosition() {
		return null;
	}

	public String getCurrentPagePosition() {
		return null;
	}

	public String getNextPagePosition() {
		return null;
	}

	public ZLTextPosition getZLTextPosition() {
		return null;
	}

	// selection
	public boolean isSelectionEmpty() {
		// Without selection support the selection is always empty, its texts and locations are
		// null, and its word count and edges are 0.
		return true;
	}

	public void clearSelection() {
	}

	public String getSelectedText() {
		return null;
	}

	public int getCountOfSelectedWords() {
		return 0;
	}

	public int getSelectionStartY() {
		return 0;
	}

	public int getSelectionEndY() {
		return 0;
	}

	public String getSelectStartLocation() {
		return null;
	}

	public String getSelectEndLocation() {
		return null;
	}

	public boolean isClickOnHighlight() {
		return false;
	}

	public String getClickSelectedText() {
		return null;
	}

	public String getClickSelectStartLocation() {
		return null;
	}

	public String getClickSelectEndLocation() {
		return null;
	}

	public boolean intersectSelection() {
		// Without a selection nothing intersects it, and the highlight list is a shared immutable
		// empty list.
		return false;
	}

	public List<?> getHighlightsWithinSelection() {
		return Collections.emptyList();
	}

	// Adobe pages
	public boolean isAdobeView() {
		// Plain views draw no Adobe pages, so both bitmap sizes are 0.
		return false;
	}

	public int getAdobeBitmapWidth() {
		return 0;
	}

	public int getAdobeBitmapHeight() {
		return 0;
	}

	// scrollbar
	public boolean isScrollbarShown() {
		// No scrollbar by default; its full size and thumb figures are then 0.
		return false;
	}

	public int getScrollbarFullSize() {
		return 0;
	}

	public int getScrollbarThumbPosition(PageIndex pageIndex) {
		return 0;
	}

	public int getScrollbarThumbLength(PageIndex pageIndex) {
		return 0;
	}

	// finger and trackball events; true means the event was handled here
	public boolean onFingerPress(int x, int y) {
		// Each finger and trackball handler returns false here, leaving the event to the caller.
		return false;
	}

	public boolean onFingerRelease(int x, int y) {
		return false;
	}

	public boolean onFingerMove(int x, int y) {
		return false;
	}

	public boolean onFingerLongPress(int x, int y) {
		return false;
	}

	public boolean onFingerReleaseAfterLongPress(int x, int y) {
		return false;
	}

	public boolean onFingerMoveAfterLongPress(int x, int y) {
		return false;
	}

	public boolean onFingerSingleTap(int x, int y) {
		return false;
	}

	public boolean onFingerDoubleTap(int x, int y) {
		return false;
	}

	public boolean isDoubleTapSupported() {
		// false tells the caller that this view does no double-tap handling.
		return false;
	}

	public boolean onTrackballRotated(int diffX, int diffY) {
		return false;
	}
}
