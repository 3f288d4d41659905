/*
 * A GridView that paints a tiled shelf bitmap with left and right end pieces behind its children
 * when shelf mode is on, and a flat colour otherwise, and that splits item clicks into single and
 * double taps. setOnItemDoubleClickListener installs an item click handler that records the latest
 * click and posts delayed or immediate messages to a handler holding the view weakly. That handler
 * then calls back the listener on the main loop. The first-tap flag is static, so every instance
 * shares it. Shelf mode is read from the stored column count when inflated from XML and can be
 * changed later with toggleBackground.
 */
package com.welvanex.epireader.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;

import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.SessionStore;
import com.lanvotor.android.util.LogUtil;

import java.lang.ref.WeakReference;

public class ShelvesView extends GridView {
    private int mShelfWidth;
    private int mShelfHeight;
    private Bitmap mShelfBackground;
    private Bitmap mShelfLeft;
    private Bitmap mShelfRight;
    private int mShelfLeftWidth;
    private int mShelfRightWidth;
    private int mMaxYOverscrollDistance;
    private boolean isShelve;
    /**
     * Position of the first tap still waiting for a possible second tap; -1 before any click.
     */
    private int mPositionHolder = -1;
    private int mPosition = -1;
    private OnItemDoubleTapListener mOnDoubleTapListener = null;
    private AdapterView<?> mParent = null;
    private View mView = null;
    private long mId = 12315;
    private Message msg = null;
    /**
     * Static, so a pending first tap in one ShelvesView changes how the next click in any other
     * ShelvesView is treated.
     */
    private static boolean mTookFirstEvent = false;
    private static final int DOUBLE_TAP = 2;
    private static final int SINGLE_TAP = 1;
    
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 200;
    /**
     * Read once when the class loads; a second click on the same item within this many
     * milliseconds counts as a double tap.
     */
    private static final int DELAY = ViewConfiguration.getDoubleTapTimeout();
    /**
     * Holds this view only through a WeakReference, so queued messages do not keep a discarded
     * view alive.
     */
    MyInnerHandler mHandler = new MyInnerHandler(this);

    public ShelvesView(Context context) {
        super(context);
        init(context);
    }

    public ShelvesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        load(context, attrs, 0);
        init(context);
    }

    public ShelvesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        load(context, attrs, defStyle);
        init(context);
    }

    private void load(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ShelvesView, defStyle, 0);

        Resources resources = getResources();

        // The default 0 means no resource.
        int shelfBackgroundId = a.getResourceId(R.styleable.ShelvesView_shelfBackground, 0);

        // When the attribute is missing or decoding fails the bitmap is null, the shelf fields
        // keep their defaults, and dispatchDraw falls back to the plain colour.
        Bitmap background = BitmapFactory.decodeResource(resources,
                shelfBackgroundId);
        if (background != null) {
            mShelfWidth = background.getWidth();
            mShelfHeight = background.getHeight();
            mShelfBackground = background;
        }

        Bitmap left = BitmapFactory.decodeResource(resources,
                R.drawable.shelf_left);

        mShelfLeftWidth = left.getWidth();
        mShelfLeft = left;

        Bitmap right = BitmapFactory.decodeResource(resources,
                R.drawable.shelf_right);

        mShelfRightWidth = right.getWidth();
        mShelfRight = right;

        a.recycle();

        // Any column count other than 1 turns shelf drawing on: 3 columns gives shelves, 1 column
        // gives the list colour.
        isShelve = SessionStore.getNumColumn(context)==1?false:true;
    }

    private void init(Context context) {
        Resources res = getContext().getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        float density = displayMetrics.density;
        // Scales the overscroll limit to pixels, e.g. density 2.0 gives 200 * 2.0 = 400 px.
        mMaxYOverscrollDistance = (int) (MAX_Y_OVERSCROLL_DISTANCE * density);
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        // Without a shelf image (none given, or a grid made in code) the plain colour is drawn.
        if(isShelve && mShelfBackground != null){
            int childCount = getChildCount();
            // Tiles start at the first child's top, which can be negative while scrolled, so the
            // shelves move with the items.
            int top = 0;

            if (childCount > 0) {
                top = getChildAt(0).getTop();
            }

            int left = mShelfLeftWidth;

            final int shelfWidth = mShelfWidth;
            final int shelfHeight = mShelfHeight;
            final int width = getWidth();
            final int height = getHeight();

            final Bitmap shelfBackground = mShelfBackground;

            // Fills the area between the end pieces. With width 480, end pieces 20 px wide and a
            // 100 px shelf, tiles start at 20, 120, 220, 320 and 420; the last one runs past 460
            // and is covered by the right piece drawn afterwards.
            while (left < width - mShelfRightWidth) {
                int y = top;
                while (y < height) {
                    canvas.drawBitmap(shelfBackground, left, y, null);
                    y += shelfHeight;
                }
                left += shelfWidth;
            }

            int y = top;

            // End pieces are drawn after the tiles so they cover any overlap, and they step by the
            // shelf height so they line up with each tiled row.
            while (y < height) {
                canvas.drawBitmap(mShelfLeft, 0, y, null);
                canvas.drawBitmap(mShelfRight, width - mShelfRightWidth, y, null);

                y += shelfHeight;
            }
        }else{
            canvas.drawColor(getContext().getResources().getColor(R.color.list_background_color));
        }

        // Called last so the children paint over the background.
        super.dispatchDraw(canvas);
    };

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        Drawable selector = getSelector().getCurrent();
        // Only a TransitionDrawable selector animates: pressing starts a fade lasting the
        // long-press timeout and releasing resets it.
        if (selector instanceof TransitionDrawable) {
            final TransitionDrawable transition = (TransitionDrawable) selector;
            if (pressed) {
                transition
                        .startTransition(ViewConfiguration.getLongPressTimeout());
            } else {
                transition.resetTransition();
            }
        }
    };

    /**
     * <p>Switches between the shelf background and the plain list background.</p>
     *
     * @param isShelve true if the background should be displayed
     */
    public void toggleBackground(boolean isShelve) {
        this.isShelve = isShelve;
        postInvalidate();
    }

    public void setOnItemDoubleClickListener(OnItemDoubleTapListener listener){
        // The listener is stored before the null check, so a null argument clears the field and
        // then throws, leaving the previous click handler in place.
        mOnDoubleTapListener = listener;
        if(mOnDoubleTapListener == null){
            throw new IllegalArgumentException("OnItemDoubleTapListener cannot be null");
        }

        // Replaces any item click listener set earlier; all clicks now go through the tap logic
        // below.
        setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				mParent = parent;
				mView = view;
				mPosition = position;
				mId = id;
				// A single tap is reported only after the double-tap timeout passes without a second tap on the same item.
				if (!mTookFirstEvent) {
					mPositionHolder = position;
					mTookFirstEvent = true;
					// The first message is built with new Message(), later ones come from the
					// handler's pool; sendMessageDelayed sets the target either way.
					msg = ((msg == null) ? new Message() : mHandler
							.obtainMessage());
					mHandler.removeMessages(SINGLE_TAP);
					msg.what = SINGLE_TAP;
					mHandler.sendMessageDelayed(msg, DELAY);
				} else if(mPositionHolder == position){
					mHandler.removeMessages(SINGLE_TAP);
					mPosition = position;
					msg = mHandler.obtainMessage();
					msg.what = DOUBLE_TAP;
					mHandler.sendMessageAtFrontOfQueue(msg);
					mTookFirstEvent = false;
				}else{
					msg = mHandler.obtainMessage();
					mHandler.removeMessages(SINGLE_TAP);
					mTookFirstEvent = true;
					msg.what = SINGLE_TAP;
					mPositionHolder = position;
					mHandler.sendMessageDelayed(msg, DELAY);
				}

			}
		});
    }

    public interface OnItemDoubleTapListener{
        public void OnSingleTap(AdapterView<?> parent, View view, int position, long id);
        public void OnDoubleTap(AdapterView<?> parent, View view, int position, long id);
    }

    static class MyInnerHandler extends Handler{
    	WeakReference<ShelvesView> mView;
    	MyInnerHandler(ShelvesView shelvesView) {
			mView = new WeakReference<ShelvesView>(shelvesView);
		}

		@Override
		public void handleMessage(Message msg) {
			ShelvesView shelvesView = mView.get();
			switch (msg.what) {
			case SINGLE_TAP:
				LogUtil.e("View","single tap");
				if (shelvesView != null) shelvesView.doSingleTap();
				// The shared flag is cleared even when the view has been collected, so the next
				// click starts a fresh wait.
				mTookFirstEvent = false;
				break;

			case DOUBLE_TAP:
				 LogUtil.e("View","double single tap");
				 if (shelvesView != null) shelvesView.doDoubleTap();
				 mTookFirstEvent = false;
				 break;
			}
		}
    }

    /**
     * Uses the fields from the latest click rather than from when the message was posted.
     */
    private void doSingleTap(){
        this.mOnDoubleTapListener.OnSingleTap(mParent, mView, mPosition, mId);
    }

    private void doDoubleTap(){
        this.mOnDoubleTapListener.OnDoubleTap(mParent, mView, mPosition, mId);
    }
}
