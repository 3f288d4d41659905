/*
 * Shows the matches for a search query as a list and jumps the reader to the one the user taps.
 * onCreate accepts only an ACTION_SEARCH intent and passes it to startTextSearch. Its runnable
 * searches with whichever engine is active and posts the matches or a failure to myHandler, which
 * builds the adapter and a header with the result count. A tap moves the view to that page and
 * closes the activity. Matches arrive either as an AdobeSearchResult array or as a ZLTextMark
 * list, and both paths tell them apart by trying a cast.
 */
package com.lanvotor.android.epireader;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adobe.TextView.AdobeTextView;
import com.adobe.readerinterface.AdobeSearchResult;
import com.welvanex.epireader.EpiTrackedListActivity;
import com.welvanex.epireader.R;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.text.model.ZLTextMark;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.FBView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EpiSearchResultActivity extends EpiTrackedListActivity implements
		AdapterView.OnItemClickListener {
	EpiSearchResultAdapter mAdapter;
	private static final int MSG_SUCCESS_SEARCH = 0;
	private static final int MSG_FAIL_SEARCH = 1;
	/**
	 * Created with the activity, so its messages are handled on the thread that built the
	 * activity; it holds the activity only weakly so a queued message does not keep a finished
	 * activity alive.
	 */
	MyInnerHandler myHandler = new MyInnerHandler(this);

	static class MyInnerHandler extends Handler {
		WeakReference<EpiSearchResultActivity> mActivity;

		MyInnerHandler(EpiSearchResultActivity activity) {
			mActivity = new WeakReference<EpiSearchResultActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			EpiSearchResultActivity activity = mActivity.get();
			if (msg.what == MSG_SUCCESS_SEARCH) {
				AdobeSearchResult[] results = null;
				ArrayList<ZLTextMark> marks = null;
				// The array is tried first; when msg.obj holds the mark list this cast throws and
				// the catch takes the list, leaving the other argument null.
				try {
					results = (AdobeSearchResult[]) msg.obj;
				} catch (Exception e) {
					marks = (ArrayList<ZLTextMark>) msg.obj;
				}
				activity.setListViewAdapter(results, marks);
			} else {
				UIUtil.showErrorMessage(activity, "textNotFound");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			startTextSearch(intent);
		} else {
			// Any other action finishes the activity, but the rest of onCreate still runs.
			this.finish();
		}

		this.getListView().setOnItemClickListener(this);

		int margin = (int) getResources().getDimension(R.dimen.list_margin);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.topMargin = margin;
		params.bottomMargin = margin;
		params.leftMargin = margin;
		params.rightMargin = margin;
		this.getListView().setLayoutParams(params);
	}

	
	@Override
	public void onPause() {
		super.onPause();

		// Drops any result still queued, so a search that ends after the pause adds no list and no
		// error message.
		myHandler.removeCallbacksAndMessages(null);
	}

	private void startTextSearch(Intent intent) {
		final EpiReaderApp epiReader = (EpiReaderApp) (EpiReaderApp.Instance());
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String pattern = intent.getStringExtra(SearchManager.QUERY);
			setTitle(getString(R.string.search_result) + " : " + pattern);
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					epiReader.TextSearchPatternOption.setValue(pattern);
					FBView textView = epiReader.getTextView();
					// With no FBView the book is shown by the Adobe engine, whose searchText
					// returns the matches directly; a null return counts as nothing found.
					if (textView == null) {
						AdobeSearchResult[] results = epiReader
								.getAdobeTextView().searchText(pattern, true,
										true);
						if (results != null) {
							Message msg = myHandler
									.obtainMessage(MSG_SUCCESS_SEARCH);
							msg.obj = results;
							myHandler.sendMessage(msg);
						} else {
							Message msg = myHandler
									.obtainMessage(MSG_FAIL_SEARCH);
							myHandler.sendMessage(msg);
						}
					} else {
						// Here the search popup's position is reset first, a non-zero return from
						// search counts as success, and the message carries the text model's marks
						// rather than that number.
						TextSearchPopup popup = ((TextSearchPopup) epiReader
								.getPopupById(TextSearchPopup.ID));
						popup.initPosition();
						if (epiReader.getTextView().search(pattern, true,
								false, false, false) != 0) {
							Message msg = myHandler
									.obtainMessage(MSG_SUCCESS_SEARCH);
							msg.obj = epiReader.Model.getTextModel().getMarks();
							myHandler.sendMessage(msg);
						} else {
							Message msg = myHandler
									.obtainMessage(MSG_FAIL_SEARCH);
							myHandler.sendMessage(msg);
						}
					}
				}
			};
			UIUtil.wait("search", runnable, this);

		} else {
			super.onNewIntent(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// position 0 is the list header
		if (parent == this.getListView() && position > 0) {
			AdobeSearchResult loc = null;
			ZLTextMark textMark = null;
			try {
				// The header shifts rows by one, so tapping row 3 opens adapter item 2; a
				// ZLTextMark item fails this cast and is handled in the catch.
				loc = (AdobeSearchResult) mAdapter.getItem(position - 1);
				goToLocation(loc.getBookMark());
			} catch (Exception e) {
				textMark = (ZLTextMark) mAdapter.getItem(position - 1);
				goToZLTextMarkPage(textMark);
			}
		}
	}

	private void goToLocation(String location) {
		EpiReaderApp epiReader = (EpiReaderApp) (EpiReaderApp.Instance());
		AdobeTextView view = (AdobeTextView) epiReader.getCurrentView();
		// The activity closes only when the Adobe view accepts the location; otherwise it stays
		// open.
		if (view.gotoPageLocation(location)) {
			this.finish();
		}
	}

	private void goToZLTextMarkPage(ZLTextMark location) {
		EpiReaderApp epiReader = (EpiReaderApp) (EpiReaderApp.Instance());
		FBView view = epiReader.getTextView();
		view.gotoPage(location.PageNumber);
		this.finish();
	}

	private void setListViewAdapter(AdobeSearchResult[] results,
			ArrayList<ZLTextMark> marks) {
		mAdapter = new EpiSearchResultAdapter(results, marks, this);

		View tvHeader = LayoutInflater.from(this).inflate(
				R.layout.reading_search_result_header, null);
		TextView text = (TextView) tvHeader
				.findViewById(R.id.listHeaderText);
		// The count comes from the adapter after unlabelled marks were dropped, so the plural
		// matches the rows shown.
		text.setText(this.getResources().getQuantityString(
				R.plurals.search_results_found, mAdapter.getCount(),
				mAdapter.getCount()));
		this.getListView().addHeaderView(tvHeader);
		this.getListView().setAdapter(mAdapter);
	}

}
