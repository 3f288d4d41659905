/*
 * Caches one bitmap per page index, painted on demand by the current view, and draws the current
 * page alone or with a neighbour offset by myShift. Scrolling is a small state machine.
 * startManualScrolling and scrollManuallyTo move the page with the finger. startAnimatedScrolling
 * moves it toward a target one step per frame, and finishScrolling then tells the view and drops
 * the cached pages. Touches are sorted into long press, single tap, double tap, drag or pan with
 * delayed runnables. Zoom and pan are a canvas transform over the page area only, so the footer is
 * never scaled.
 */
package com.lanvotor.epilibrary.ui.android.view;

import java.util.Arrays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanvotor.epilibrary.core.application.ZLApplication;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epilibrary.core.view.ZLViewWidget;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidLibrary;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

/**
 * The view (@id/main_view of the reading screen) that shows the application's current view: its
 * pages as bitmaps, page turns by finger, tap and key, the footer, and zoom with panning when
 * scaling is enabled.
 */
public class ZLAndroidWidget extends View implements ZLViewWidget {
	/**
	 * Indexed by PageIndex ordinal. Empty slots are painted lazily by getPageBitmap, and reset
	 * empties them all.
	 */
	private final Bitmap[] myBitmaps = new Bitmap[ZLView.PageIndex.values().length];
	/**
	 * Size of the page area plus footer; the footer takes its height off the bottom of myHeight.
	 */
	private int myWidth;
	private int myHeight;
	private boolean myPreserveSize;
	/**
	 * Set by paintBlank and cleared by repaint; while it is set, onDraw paints plain white.
	 */
	private boolean myBlank;

	private static final int NO_SCROLLING = 0;
	private static final int MANUAL_SCROLLING = 1;
	private static final int ANIMATED_SCROLLING = 2;
	/**
	 * Starts at NO_SCROLLING. startManualScrolling enters MANUAL. startAnimatedScrolling enters
	 * ANIMATED from MANUAL or NO. finishScrolling, or lifting the finger during a manual drag,
	 * returns it to NO.
	 */
	private int myScrollingState = NO_SCROLLING;
	private ZLView.Direction myDirection;
	private ZLView.PageIndex myNeighbour;
	/**
	 * Target of the animation: the neighbour for a turn, or current to slide the page back.
	 */
	private ZLView.PageIndex myPageToScrollTo;
	private int myStartX;
	private int myStartY;
	// how far the current page has moved, along the direction's axis
	private int myShift;
	/**
	 * Each animated frame moves size * speed / 32 pixels, but never less than 1.
	 */
	private int mySpeed;

	private boolean myScaleEnabled;
	/**
	 * Held between 1 and 4 by the scale listener; myPanX and myPanY stay within the range that
	 * movePan allows and are never positive.
	 */
	private float myZoomFactor = 1;
	private float myPanX;
	private float myPanY;
	private final ScaleGestureDetector myScaleDetector;

	private int myPressX;
	private int myPressY;
	private int myLastX;
	private int myLastY;
	/**
	 * Set on a first finger-down. Cleared when the long-press timer fires, the finger moves past
	 * the touch slop, or the finger lifts.
	 */
	private boolean myPendingPress;
	/**
	 * Set when a finger comes down while a single tap is still waiting, so the next lift reports a
	 * double tap.
	 */
	private boolean myPendingDoubleTap;
	private boolean myLongPressPerformed;
	private boolean myPanning;
	private Runnable myPendingLongPress;
	/**
	 * Posted on lift when the view supports double tap; a finger-down within the double-tap
	 * timeout removes it.
	 */
	private Runnable myPendingSingleTap;

	public ZLAndroidWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		myScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The new zoom is the old one times the pinch factor, held between 1 and 4.
				final float zoom = Math.max(1, Math.min(4, myZoomFactor * detector.getScaleFactor()));
				// Keeps the content point under the focus in place: with focus 100, pan 0 and zoom
				// going from 1 to 2, the pan becomes 100 - 100 * 2 = -100, and content point 100
				// still shows at -100 + 2 * 100 = 100.
				myPanX = detector.getFocusX() - (detector.getFocusX() - myPanX) * zoom / myZoomFactor;
				myPanY = detector.getFocusY() - (detector.getFocusY() - myPanY) * zoom / myZoomFactor;
				myZoomFactor = zoom;
				// A zero move still holds the new pan inside the page area and queues a redraw.
				movePan(0, 0);
				return true;
			}
		});
	}

	private static ZLView getView() {
		// Null before the application exists; onDraw and onTouchEvent check for this before using
		// the view.
		return ZLApplication.Instance() != null ? ZLApplication.Instance().getCurrentView() : null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// While the size is preserved, only the first layout is taken. Any other size change drops
		// the cached pages, because they were painted at the old size.
		if (!myPreserveSize || myWidth == 0) {
			myWidth = w;
			myHeight = h;
			reset();
		}
	}

	/**
	 * While the size is preserved, the pages keep their size when the widget is resized, as when
	 * the status bar comes and goes.
	 */
	public void setPreserveSize(boolean preserve) {
		myPreserveSize = preserve;
	}

	private int footerHeight() {
		final ZLView view = getView();
		final ZLView.FooterArea footer = view != null ? view.getFooterArea() : null;
		return footer != null ? footer.getHeight() : 0;
	}

	public int widgetwidth() {
		return myWidth;
	}

	public int widgetheight() {
		// The page area is the widget height less the footer's, so pages and footer never overlap.
		return myHeight - footerHeight();
	}

	public void reset() {
		Arrays.fill(myBitmaps, null);
	}

	public void repaint() {
		myBlank = false;
		postInvalidate();
	}

	public void paintBlank() {
		myBlank = true;
		reset();
		postInvalidate();
	}

	/**
	 * The page as the view paints it, a mutable bitmap of the page size.
	 */
	public Bitmap getPageBitmap(ZLView.PageIndex index) {
		Bitmap bitmap = myBitmaps[index.ordinal()];
		if (bitmap == null) {
			// Painted once per index and reused until reset; onDraw reaches this only after
			// checking that the view exists.
			bitmap = Bitmap.createBitmap(widgetwidth(), widgetheight(), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			getView().paint(new ZLAndroidPaintContext(new Canvas(bitmap), widgetwidth(), widgetheight()), index);
			myBitmaps[index.ordinal()] = bitmap;
		}
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final ZLView view = getView();
		// White only, when blank, when there is no view, or when the page area has no size, as
		// when the footer fills the widget.
		if (myBlank || view == null || widgetwidth() <= 0 || widgetheight() <= 0) {
			canvas.drawColor(Color.WHITE);
			return;
		}
		((ZLAndroidLibrary)ZLibrary.Instance()).getActivity().createWakeLock((EpiReaderApp)ZLApplication.Instance());

		final boolean horizontal = isHorizontal();
		final int size = horizontal ? widgetwidth() : widgetheight();
		if (myScrollingState == ANIMATED_SCROLLING) {
			// Target shift: 0 to slide back, otherwise one full page length with the turn's sign;
			// a width of 800 turning to next from right to left gives -800.
			final int target = myPageToScrollTo == ZLView.PageIndex.current ? 0 : displacementSign(myPageToScrollTo) * size;
			// With no animation a single step reaches the target. Otherwise a size of 800 at speed
			// 4 moves 100 pixels a frame and arrives in eight frames.
			final int step = view.getAnimationType() == ZLView.Animation.none ? size : Math.max(1, size * mySpeed / 32);
			// Steps toward the target from either side without passing it.
			myShift = myShift < target ? Math.min(target, myShift + step) : Math.max(target, myShift - step);
			if (myShift == target) {
				// finishScrolling is posted rather than called, so this frame still draws the page
				// at its target before the state resets.
				post(new Runnable() {
					public void run() {
						finishScrolling();
					}
				});
			} else {
				postInvalidate();
			}
		}

		canvas.save();
		// Clipped before the transform, so a zoomed page never spills into the footer.
		canvas.clipRect(0, 0, widgetwidth(), widgetheight());
		canvas.translate(myPanX, myPanY);
		canvas.scale(myZoomFactor, myZoomFactor);
		final Bitmap current = getPageBitmap(ZLView.PageIndex.current);
		// At rest, or with no offset, only the current page is drawn and no neighbour bitmap is
		// created.
		if (myScrollingState == NO_SCROLLING || myShift == 0) {
			canvas.drawBitmap(current, 0, 0, null);
		} else {
			final Bitmap neighbour = getPageBitmap(myNeighbour);
			// The neighbour sits one page length away on the side the current page leaves: a shift
			// of 300 with a size of 800 puts it at -500.
			final int neighbourShift = myShift > 0 ? myShift - size : myShift + size;
			// Other animations move both pages together; slide keeps the lower page still and
			// draws the moving one on top.
			if (view.getAnimationType() != ZLView.Animation.slide) {
				drawPage(canvas, current, myShift, horizontal);
				drawPage(canvas, neighbour, neighbourShift, horizontal);
			} else if (myNeighbour == ZLView.PageIndex.next) {
				drawPage(canvas, neighbour, 0, horizontal);
				drawPage(canvas, current, myShift, horizontal);
			} else {
				drawPage(canvas, current, 0, horizontal);
				drawPage(canvas, neighbour, neighbourShift, horizontal);
			}
		}
		canvas.restore();

		final ZLView.FooterArea footer = view.getFooterArea();
		if (footer != null) {
			canvas.save();
			// Drawn below the page area after restore, so the footer is neither zoomed nor panned.
			canvas.translate(0, widgetheight());
			canvas.clipRect(0, 0, widgetwidth(), footer.getHeight());
			footer.paint(new ZLAndroidPaintContext(canvas, widgetwidth(), footer.getHeight()));
			canvas.restore();
		}
	}

	private static void drawPage(Canvas canvas, Bitmap bitmap, int shift, boolean horizontal) {
		canvas.drawBitmap(bitmap, horizontal ? shift : 0, horizontal ? 0 : shift, null);
	}

	private boolean isHorizontal() {
		return myDirection == ZLView.Direction.rightToLeft || myDirection == ZLView.Direction.leftToRight;
	}

	/**
	 * The sign of the current page's move that brings in the given neighbour: going right to left
	 * or up, the next page comes in as the current page moves to smaller coordinates.
	 */
	private int displacementSign(ZLView.PageIndex neighbour) {
		// Example: rightToLeft gives -1 for next and +1 for previous; leftToRight and down give
		// the opposite signs.
		final int forward = myDirection == ZLView.Direction.rightToLeft || myDirection == ZLView.Direction.up ? -1 : 1;
		return neighbour == ZLView.PageIndex.next ? forward : -forward;
	}

	private void finishScrolling() {
		final ZLView view = getView();
		// The target is read first; the state and shift are cleared before the view is told, so
		// the view sees no scroll in progress.
		final ZLView.PageIndex pageIndex = myPageToScrollTo;
		myScrollingState = NO_SCROLLING;
		myShift = 0;
		view.onScrollingFinished(pageIndex);
		// Only a real turn drops the cached pages, plays the sound and refreshes the window;
		// sliding back keeps the pages.
		if (pageIndex != ZLView.PageIndex.current) {
			reset();
			view.playPageFlipSound();
			ZLApplication.Instance().refreshWindow();
		}
		postInvalidate();
	}

	public void startManualScrolling(int x, int y, ZLView.Direction direction) {
		// Ignored while an animation runs, so a new drag cannot break into it.
		if (myScrollingState == ANIMATED_SCROLLING) {
			return;
		}
		myScrollingState = MANUAL_SCROLLING;
		myDirection = direction;
		myStartX = x;
		myStartY = y;
		myShift = 0;
	}

	public void scrollManuallyTo(int x, int y) {
		if (myScrollingState != MANUAL_SCROLLING) {
			return;
		}
		final int shift = isHorizontal() ? x - myStartX : y - myStartY;
		// The sign of the drag picks the neighbour: in rightToLeft, a finger moved left gives a
		// shift of -50, and -1 * -50 is positive, so next.
		final ZLView.PageIndex neighbour = displacementSign(ZLView.PageIndex.next) * shift > 0 ? ZLView.PageIndex.next : ZLView.PageIndex.previous;
		// Zero movement, or a neighbour the view cannot show, keeps the page where it was.
		if (shift != 0 && getView().canScroll(neighbour)) {
			myNeighbour = neighbour;
			myShift = shift;
		} else {
			myShift = 0;
		}
		postInvalidate();
	}

	/**
	 * Ends a manual scroll: the page turns when it was moved more than an eighth of the page, else
	 * it goes back.
	 */
	public void startAnimatedScrolling(int x, int y, int speed) {
		if (myScrollingState != MANUAL_SCROLLING) {
			return;
		}
		final int size = isHorizontal() ? widgetwidth() : widgetheight();
		// Example: a width of 800 gives a threshold of 100, so a 120-pixel drag turns the page and
		// an 80-pixel drag slides back.
		myPageToScrollTo = Math.abs(myShift) > size / 8 ? myNeighbour : ZLView.PageIndex.current;
		mySpeed = speed;
		myScrollingState = ANIMATED_SCROLLING;
		postInvalidate();
	}

	public void startAnimatedScrolling(ZLView.PageIndex pageIndex, int x, int y, ZLView.Direction direction, int speed) {
		startAnimatedScrolling(pageIndex, direction, speed);
	}

	public void startAnimatedScrolling(ZLView.PageIndex pageIndex, ZLView.Direction direction, int speed) {
		// Starts only from rest and only when the view can show that page; otherwise the call does
		// nothing.
		if (myScrollingState != NO_SCROLLING || !getView().canScroll(pageIndex)) {
			return;
		}
		myDirection = direction;
		myNeighbour = pageIndex;
		myPageToScrollTo = pageIndex;
		myShift = 0;
		mySpeed = speed;
		myScrollingState = ANIMATED_SCROLLING;
		postInvalidate();
	}

	/**
	 * Turns at once, as the InkCase asks; this screen may be off, so nothing waits for drawing.
	 */
	public void inkCasePageTurn(ZLView.PageIndex pageIndex, ZLView.Direction direction, int speed) {
		final ZLView view = getView();
		// The view turns at once, the cached pages go and a repaint is queued, all without
		// changing the scrolling state.
		if (myScrollingState == NO_SCROLLING && view.canScroll(pageIndex)) {
			view.onScrollingFinished(pageIndex);
			reset();
			ZLApplication.Instance().refreshWindow();
			repaint();
		}
	}

	// zoom
	public void setScaleEnable(boolean enabled) {
		myScaleEnabled = enabled;
		// Turning zoom off also goes back to the unzoomed page with no pan.
		if (!enabled) {
			myZoomFactor = 1;
			myPanX = 0;
			myPanY = 0;
			postInvalidate();
		}
	}

	public float getZoomFactor() {
		return myZoomFactor;
	}

	public float getMovePosX() {
		return myPanX;
	}

	public float getMovePosY() {
		return myPanY;
	}

	/**
	 * Moves the zoomed page, keeping it over the whole page area.
	 */
	private void movePan(float dx, float dy) {
		// The pan stays between widgetwidth() * (1 - zoom) and 0: at width 800 and zoom 2 it may
		// run from -800 to 0, so the page edges never come into view.
		myPanX = Math.max(widgetwidth() * (1 - myZoomFactor), Math.min(0, myPanX + dx));
		myPanY = Math.max(widgetheight() * (1 - myZoomFactor), Math.min(0, myPanY + dy));
		postInvalidate();
	}

	// fingers
	private void cancelPendingPress() {
		// Stops a waiting long press; a single tap that is waiting is left in place.
		if (myPendingLongPress != null) {
			removeCallbacks(myPendingLongPress);
			myPendingLongPress = null;
		}
		myPendingPress = false;
		myPendingDoubleTap = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final ZLView view = getView();
		if (view == null) {
			return false;
		}
		if (myScaleEnabled) {
			myScaleDetector.onTouchEvent(event);
			// Two fingers or a pinch in progress cancel any tap and mark the gesture as a pan, so
			// the lift does not reach the view as a release.
			if (myScaleDetector.isInProgress() || event.getPointerCount() > 1) {
				cancelPendingPress();
				myPanning = true;
				return true;
			}
		}

		final int x = (int)event.getX();
		final int y = (int)event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A second tap within the double-tap timeout: the waiting single tap is dropped
				// and this press becomes a double tap.
				if (myPendingSingleTap != null) {
					removeCallbacks(myPendingSingleTap);
					myPendingSingleTap = null;
					myPendingDoubleTap = true;
				} else {
					myPendingPress = true;
					// Runs after the long-press timeout if the finger has neither lifted nor moved
					// past the slop. If the view declines the long press, it gets a plain press
					// instead.
					myPendingLongPress = new Runnable() {
						public void run() {
							myPendingLongPress = null;
							myPendingPress = false;
							myLongPressPerformed = view.onFingerLongPress(myPressX, myPressY);
							if (!myLongPressPerformed) {
								view.onFingerPress(myPressX, myPressY);
							}
						}
					};
					postDelayed(myPendingLongPress, ViewConfiguration.getLongPressTimeout());
				}
				myPressX = myLastX = x;
				myPressY = myLastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (myLongPressPerformed) {
					view.onFingerMoveAfterLongPress(x, y);
				} else if (myPendingPress || myPendingDoubleTap) {
					// Movement within the touch slop still counts as part of a tap.
					final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
					if (Math.abs(x - myPressX) > slop || Math.abs(y - myPressY) > slop) {
						cancelPendingPress();
						// Past the slop, a zoomed page pans. Otherwise the view gets the delayed
						// press at the start point and then this move, which begins a drag.
						myPanning = myZoomFactor > 1;
						if (!myPanning) {
							view.onFingerPress(myPressX, myPressY);
							view.onFingerMove(x, y);
						}
					}
				} else if (myPanning) {
					movePan(x - myLastX, y - myLastY);
				} else {
					view.onFingerMove(x, y);
				}
				myLastX = x;
				myLastY = y;
				break;
			case MotionEvent.ACTION_UP:
				if (myLongPressPerformed) {
					view.onFingerReleaseAfterLongPress(x, y);
				} else if (myPendingDoubleTap) {
					view.onFingerDoubleTap(x, y);
				} else if (myPendingPress) {
					// With double tap supported, the single tap waits for the double-tap timeout
					// and is reported at the point where the finger went down.
					if (view.isDoubleTapSupported()) {
						myPendingSingleTap = new Runnable() {
							public void run() {
								myPendingSingleTap = null;
								view.onFingerSingleTap(myPressX, myPressY);
							}
						};
						postDelayed(myPendingSingleTap, ViewConfiguration.getDoubleTapTimeout());
					} else {
						view.onFingerSingleTap(x, y);
					}
				} else if (!myPanning) {
					// Reached when a drag ends without zoom; the lift after a pan reports nothing
					// to the view.
					view.onFingerRelease(x, y);
				}
				cancelPendingPress();
				myLongPressPerformed = false;
				myPanning = false;
				// a drag that the view did not end with an animation leaves the page where it was
				if (myScrollingState == MANUAL_SCROLLING) {
					myScrollingState = NO_SCROLLING;
					myShift = 0;
					postInvalidate();
				}
				break;
		}
		return true;
	}

	// keys: volume and arrow keys turn pages
	private static String keyAction(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return "nextPage";
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_UP:
				return "previousPage";
			default:
				return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys without a page action return false, so the platform handles them as usual.
		final String actionId = keyAction(keyCode);
		if (actionId == null) {
			return false;
		}
		ZLApplication.Instance().runAction(actionId);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up is consumed for the same keys as key-down, so the platform never handles only
		// half of the key press.
		return keyAction(keyCode) != null;
	}
}
