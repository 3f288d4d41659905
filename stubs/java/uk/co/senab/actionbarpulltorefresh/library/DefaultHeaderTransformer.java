// Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer: fills and shows the header bar drawn over the action bar.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The header has the action bar's size and background; it shows a text (id "ptr_content" when the
 * app defines that id) and, while refreshing, an indeterminate progress bar along its bottom.
 */
public class DefaultHeaderTransformer {

	static final String PULL_TEXT = "Pull to refresh\u2026";
	static final String REFRESHING_TEXT = "Loading\u2026";

	private View mHeaderView;
	private TextView mHeaderText;
	private ProgressBar mHeaderProgress;

	public void onViewCreated(Activity activity, View headerView) {
		mHeaderView = headerView;
		FrameLayout header = (FrameLayout) headerView;
		header.setBackgroundDrawable(getActionBarBackground(activity));
		header.getLayoutParams().height = getActionBarSize(activity);

		mHeaderText = new TextView(activity);
		int titleStyle = getActionBarTitleStyle(activity);
		if (titleStyle != 0) {
			mHeaderText.setTextAppearance(activity, titleStyle);
		}
		mHeaderText.setGravity(Gravity.CENTER);
		int contentId = activity.getResources().getIdentifier("ptr_content", "id", activity.getPackageName());
		if (contentId != 0) {
			mHeaderText.setId(contentId);
		}
		header.addView(mHeaderText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		mHeaderProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		mHeaderProgress.setIndeterminate(true);
		header.addView(mHeaderProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		onReset();
	}

	public View getHeaderView() {
		return mHeaderView;
	}

	/** Back to the pulling state: the pull text, no progress. */
	public void onReset() {
		mHeaderText.setVisibility(View.VISIBLE);
		mHeaderText.setText(PULL_TEXT);
		// The library's transformer fills its progress bar as the pull grows; this stub shows no
		// progress until the refresh starts.
		mHeaderProgress.setVisibility(View.GONE);
	}

	public void onRefreshStarted() {
		mHeaderText.setText(REFRESHING_TEXT);
		mHeaderProgress.setVisibility(View.VISIBLE);
	}

	/** A refresh that goes on keeps only its progress bar. */
	public void onRefreshMinimized() {
		// The text is hidden at once here, where the library fades it out.
		mHeaderText.setVisibility(View.INVISIBLE);
	}

	public boolean showHeaderView() {
		if (mHeaderView.getVisibility() != View.VISIBLE) {
			// The header appears at once, without the animation the library's transformer runs
			// when it shows the header.
			mHeaderView.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	public boolean hideHeaderView() {
		if (mHeaderView.getVisibility() != View.GONE) {
			mHeaderView.setVisibility(View.GONE);
			onReset();
			return true;
		}
		return false;
	}

	/** From this level on the platform's own action bar attributes are read. */
	protected int getMinimumApiLevel() {
		return Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	protected Drawable getActionBarBackground(Context context) {
		TypedArray abStyle = obtainStyledAttrsFromThemeAttr(context, android.R.attr.actionBarStyle,
				new int[] { android.R.attr.background });
		try {
			return abStyle.getDrawable(0);
		} finally {
			abStyle.recycle();
		}
	}

	protected int getActionBarSize(Context context) {
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		try {
			return values.getDimensionPixelSize(0, 0);
		} finally {
			values.recycle();
		}
	}

	protected int getActionBarTitleStyle(Context context) {
		TypedArray abStyle = obtainStyledAttrsFromThemeAttr(context, android.R.attr.actionBarStyle,
				new int[] { android.R.attr.titleTextStyle });
		try {
			return abStyle.getResourceId(0, 0);
		} finally {
			abStyle.recycle();
		}
	}

	protected static TypedArray obtainStyledAttrsFromThemeAttr(Context context, int themeAttr, int[] styleAttrs) {
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(themeAttr, outValue, true);
		return context.obtainStyledAttributes(outValue.resourceId, styleAttrs);
	}
}
