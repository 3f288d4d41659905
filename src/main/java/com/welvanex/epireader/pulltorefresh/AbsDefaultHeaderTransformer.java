/*
 * Replaces the pull-to-refresh header's action bar lookups and show/hide behaviour with its own
 * when the device's SDK level is below the superclass's getMinimumApiLevel(), and otherwise defers
 * to the superclass. onViewCreated loads the appear and disappear animations, and the fallback
 * show and hide paths use them. A hide with an out animation only starts it; AnimationCallback
 * later sets the header to GONE and calls onReset. The fallback hide therefore depends on
 * onViewCreated having run first. In the fallback path, action bar values come from Sherlock
 * styleables.
 */
package com.welvanex.epireader.pulltorefresh;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welvanex.epireader.R;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;

public class AbsDefaultHeaderTransformer extends DefaultHeaderTransformer {

	private Animation mHeaderInAnimation, mHeaderOutAnimation;

	@Override
	public void onViewCreated(Activity activity, View headerView) {
		super.onViewCreated(activity, headerView);

		// Now get the animations
		mHeaderInAnimation = AnimationUtils.loadAnimation(activity, R.anim.appear);
		mHeaderOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.disappear);

		// If we're going to use animations, set the animation listeners
		if (mHeaderOutAnimation != null || mHeaderInAnimation != null) {
			AnimationCallback callback = new AnimationCallback();
			if (mHeaderOutAnimation != null) {
				mHeaderOutAnimation.setAnimationListener(callback);
			}
		}
	}

	@Override
	protected Drawable getActionBarBackground(Context themedContext) {
		// The threshold is the superclass's getMinimumApiLevel(), not the ECLAIR_MR1 value
		// returned by this class's override.
		if (Build.VERSION.SDK_INT >= super.getMinimumApiLevel())
			return super.getActionBarBackground(themedContext);

		// Reads the background from the style that the theme's actionBarStyle points to; recycle
		// runs in finally, so the TypedArray is released even if getDrawable throws.
		TypedArray abStyle = obtainStyledAttrsFromThemeAttr(themedContext, R.attr.actionBarStyle,
				R.styleable.SherlockActionBar);
		try {
			return abStyle.getDrawable(R.styleable.SherlockActionBar_background);
		} finally {
			abStyle.recycle();
		}
	}

	@Override
	protected int getActionBarSize(Context themedContext) {
		if (Build.VERSION.SDK_INT >= super.getMinimumApiLevel())
			return super.getActionBarSize(themedContext);

		final TypedArray values = themedContext.obtainStyledAttributes(R.styleable.SherlockTheme);
		try {
			// A theme without actionBarSize yields 0 pixels.
			return values.getDimensionPixelSize(R.styleable.SherlockTheme_actionBarSize, 0);
		} finally {
			values.recycle();
		}
	}

	@Override
	protected int getActionBarTitleStyle(Context themedContext) {
		if (Build.VERSION.SDK_INT >= super.getMinimumApiLevel())
			return super.getActionBarTitleStyle(themedContext);

		TypedArray abStyle = obtainStyledAttrsFromThemeAttr(themedContext, R.attr.actionBarStyle,
				R.styleable.SherlockActionBar);
		try {
			// Returns 0 when the action bar style defines no title text style.
			return abStyle.getResourceId(R.styleable.SherlockActionBar_titleTextStyle, 0);
		} finally {
			abStyle.recycle();
		}
	}

	@Override
	public boolean showHeaderView() {
		if (Build.VERSION.SDK_INT >= super.getMinimumApiLevel())
			return super.showHeaderView();

		final View headerView = getHeaderView();
		// Returns true only when visibility actually changes; a missing or already visible header
		// gives false.
		if (headerView != null && headerView.getVisibility() != View.VISIBLE) {
			if (mHeaderInAnimation != null) {
				headerView.startAnimation(mHeaderInAnimation);
			}
			headerView.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	@Override
	public boolean hideHeaderView() {
		if (Build.VERSION.SDK_INT >= super.getMinimumApiLevel())
			return super.hideHeaderView();

		final View headerView = getHeaderView();

		if (headerView != null && headerView.getVisibility() != View.GONE) {
			// With an out animation the header stays visible and onReset is postponed until
			// onAnimationEnd, yet true is returned at once.
			if (mHeaderOutAnimation != null) {
				headerView.startAnimation(mHeaderOutAnimation);
			} else {
				headerView.setVisibility(View.GONE);
				onReset();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onRefreshMinimized() {
		if (Build.VERSION.SDK_INT >= super.getMinimumApiLevel()) {
			super.onRefreshMinimized();
			return;
		}

		final View header = getHeaderView();
		// Requires the header view to exist; only the ptr_content child is hidden, not the whole
		// header.
		final View ptrContent = header.findViewById(R.id.ptr_content);

		if (ptrContent != null) {
			// Animate it out
			ptrContent.startAnimation(AnimationUtils.loadAnimation(ptrContent.getContext(), R.anim.disappear));
			// INVISIBLE keeps the content's layout space, unlike GONE.
			ptrContent.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected int getMinimumApiLevel() {
		return Build.VERSION_CODES.ECLAIR_MR1;
	}

	class AnimationCallback implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			// The identity check stops any other animation sharing this listener from hiding the
			// header.
			if (animation == mHeaderOutAnimation) {
				final View headerView = getHeaderView();
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				onReset();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// ignore
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// ignore
		}
	}

}
