// Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher: a downward pull at the top of a view starts its refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The header is a bar over the action bar, in the window's decor view. A pull down, begun while the
 * view cannot scroll further up, shows the header; a pull of a third of the view's height starts
 * the refresh and calls the view's listener. setRefreshing(false) ends it.
 */
public class PullToRefreshAttacher {

	private static final float REFRESH_PULL_FRACTION = 1 / 3f;
	private static final long MINIMIZE_DELAY_MS = 1000;

	private final DefaultHeaderTransformer mHeaderTransformer;
	private final FrameLayout mHeaderView;
	private final int mTouchSlop;
	private boolean mRefreshing;

	private final Runnable mMinimizeRunnable = new Runnable() {
		@Override
		public void run() {
			mHeaderTransformer.onRefreshMinimized();
		}
	};

	protected PullToRefreshAttacher(Activity activity) {
		mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		mHeaderTransformer = createDefaultHeaderTransformer();
		mHeaderView = new FrameLayout(activity);
		mHeaderView.setVisibility(View.GONE);
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		decorView.addView(mHeaderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		mHeaderTransformer.onViewCreated(activity, mHeaderView);
	}

	protected DefaultHeaderTransformer createDefaultHeaderTransformer() {
		return new DefaultHeaderTransformer();
	}

	public void addRefreshableView(View view, OnRefreshListener refreshListener) {
		view.setOnTouchListener(new PullListener(refreshListener));
	}

	public void setRefreshing(boolean refreshing) {
		if (mRefreshing == refreshing) {
			return;
		}
		mRefreshing = refreshing;
		mHeaderView.removeCallbacks(mMinimizeRunnable);
		if (refreshing) {
			showHeader();
			mHeaderTransformer.onRefreshStarted();
			mHeaderView.postDelayed(mMinimizeRunnable, MINIMIZE_DELAY_MS);
		} else {
			mHeaderTransformer.hideHeaderView();
		}
	}

	private void showHeader() {
		// The header sits below the status bar, over the action bar.
		Rect frame = new Rect();
		mHeaderView.getWindowVisibleDisplayFrame(frame);
		((FrameLayout.LayoutParams) mHeaderView.getLayoutParams()).topMargin = frame.top;
		mHeaderView.requestLayout();
		mHeaderTransformer.showHeaderView();
	}

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	private class PullListener implements View.OnTouchListener {
		private final OnRefreshListener mListener;
		private float mStartY = -1;
		private boolean mPulling;

		PullListener(OnRefreshListener listener) {
			mListener = listener;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = !mRefreshing && !view.canScrollVertically(-1) ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mStartY < 0 || mRefreshing) {
					break;
				}
				// The pull distance only decides when to refresh; the header transformer is never
				// told of it, while the library passes it the fraction pulled so far.
				float pulled = event.getY() - mStartY;
				if (!mPulling && pulled > mTouchSlop) {
					mPulling = true;
					showHeader();
				}
				if (mPulling && pulled >= view.getHeight() * REFRESH_PULL_FRACTION) {
					mPulling = false;
					mStartY = -1;
					setRefreshing(true);
					mListener.onRefreshStarted(view);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mPulling && !mRefreshing) {
					mHeaderTransformer.hideHeaderView();
				}
				mPulling = false;
				mStartY = -1;
				break;
			}
			// The view still scrolls and clicks as usual.
			return false;
		}
	}
}
