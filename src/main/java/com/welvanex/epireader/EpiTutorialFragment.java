/*
 * Fragment for one tutorial page, built from a picture resource id and a last-page flag in its
 * arguments. Its host activity must implement TutorialCallBack. The page's buttons call back into
 * the activity, but each one waits through AfterCopy until the activity reports that the copy is
 * complete.
 */
package com.welvanex.epireader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

/**
 * One page of the tutorial: its picture, or for picture id 0 the offer to link the cloud account.
 * The last page leads into the library, once the sample books are copied.
 */
public class EpiTutorialFragment extends Fragment {
	private static final String RES_ID_KEY = "res_id";
	private static final String IS_LAST_KEY = "is_last";
	/**
	 * Milliseconds between checks while the copy is still running.
	 */
	private static final long COPY_CHECK_DELAY = 200;

	public interface TutorialCallBack {
		boolean isCopyCompleted();

		void linkToDropbox();

		void showLinkDropboxHelp();
	}

	private TutorialCallBack myCallBack;

	public static EpiTutorialFragment newInstance(int resId, int position, boolean isLast) {
		EpiTutorialFragment f = new EpiTutorialFragment();
		Bundle args = new Bundle();
		args.putInt(RES_ID_KEY, resId);
		args.putBoolean(IS_LAST_KEY, isLast);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity is cast here, so one that does not implement TutorialCallBack throws
		// ClassCastException on attach.
		myCallBack = (TutorialCallBack) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.epi_tutorial_fragment, container, false);
		int resId = getArguments().getInt(RES_ID_KEY);
		ImageView image = (ImageView) layout.findViewById(R.id.imgTutorial);
		Button btnLink = (Button) layout.findViewById(R.id.btnLinkDropbox);
		Button btnStart = (Button) layout.findViewById(R.id.btnStartReading);

		// Id 0 means no picture: the page shows the text and the link button in its place.
		if (resId != 0) {
			image.setImageResource(resId);
		} else {
			image.setVisibility(View.GONE);
			layout.findViewById(R.id.tvTutorialText).setVisibility(View.VISIBLE);
			btnLink.setVisibility(View.VISIBLE);
			btnLink.setOnClickListener(new AfterCopy() {
				void run() {
					myCallBack.linkToDropbox();
				}
			});
		}
		// A page can be both the link page and the last page, and then shows both buttons.
		if (getArguments().getBoolean(IS_LAST_KEY)) {
			btnStart.setVisibility(View.VISIBLE);
			btnStart.setOnClickListener(new AfterCopy() {
				void run() {
					myCallBack.showLinkDropboxHelp();
				}
			});
		}
		return layout;
	}

	/**
	 * A click that waits until the sample books are copied, so the library shows them.
	 */
	private abstract class AfterCopy implements View.OnClickListener {
		abstract void run();

		@Override
		public void onClick(final View v) {
			// If the copy is not done, the click is posted again every COPY_CHECK_DELAY ms on the
			// view's thread until it is. Each further click starts its own waiting loop, so the
			// action can run once per click.
			if (myCallBack.isCopyCompleted()) {
				run();
			} else {
				v.postDelayed(new Runnable() {
					public void run() {
						onClick(v);
					}
				}, COPY_CHECK_DELAY);
			}
		}
	}
}
