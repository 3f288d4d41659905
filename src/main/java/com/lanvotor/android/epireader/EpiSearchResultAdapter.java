/*
 * Feeds search matches to a list, each row showing a snippet and its page number. Either an
 * AdobeSearchResult array or a ZLTextMark list backs it. When the array is non-null it is used for
 * every count, item and row; otherwise the mark list is used, after marks without a label have
 * been removed.
 */
package com.lanvotor.android.epireader;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.readerinterface.AdobeSearchResult;
import com.welvanex.epireader.R;
import com.lanvotor.epilibrary.text.model.ZLTextMark;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

import java.util.ArrayList;

public class EpiSearchResultAdapter extends BaseAdapter {

	final Context mContext;
	final AdobeSearchResult[] rmSDKLocations;
	final ArrayList<ZLTextMark> textMarks;
	EpiReaderApp epiReader;

	EpiSearchResultAdapter(AdobeSearchResult[] locs,
			ArrayList<ZLTextMark> marks, Context context) {
		this.textMarks = marks;
		rmSDKLocations = locs;
		mContext = context;
		epiReader = (EpiReaderApp) EpiReaderApp.Instance();
		// Marks with a null Label are removed from the caller's list itself: labels [a, null, b,
		// null] flag indices 1 and 3, and removing 3 then 1 leaves [a, b].
		ArrayList<Integer> flagged_indices = new ArrayList<Integer>();
		if (textMarks != null) {
			int index = 0;
			for (ZLTextMark mark : textMarks) {
				if (mark.Label == null) {
					flagged_indices.add(index);
				}
				index++;
			}
			// remove from the end so earlier indices stay valid
			for (int k = flagged_indices.size() - 1; k >= 0; k--) {
				// The int cast selects remove by index, not remove by object.
				textMarks.remove((int) flagged_indices.get(k));
			}
		}
	}

	@Override
	public int getCount() {
		return rmSDKLocations != null ? rmSDKLocations.length : textMarks
				.size();
	}

	@Override
	public Object getItem(int position) {
		return rmSDKLocations != null ? rmSDKLocations[position] : textMarks
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// Rows are recycled through a ViewHolder kept in the view's tag, so findViewById runs only
		// when a row is first inflated.
		if (convertView == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.bookmark_item,
					parent, false);

			holder = new ViewHolder();
			holder.bookTitleView = (TextView) v
					.findViewById(R.id.bookmark_item_booktitle);
			holder.textView = (TextView) v
					.findViewById(R.id.bookmark_item_text);
			holder.imageView = (ImageView) v
					.findViewById(R.id.bookmark_item_icon);
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}
		try {
			// When the array is null this indexing throws and the catch renders the text mark
			// instead; a mark without a label shows an empty snippet.
			AdobeSearchResult currentLoc = rmSDKLocations[position];
			holder.textView.setText(currentLoc.getContext());
			holder.bookTitleView.setText("Page " + currentLoc.getPageNumber());
		} catch (Exception e) {
			ZLTextMark currentTextMark = textMarks.get(position);
			holder.textView
					.setText(currentTextMark.Label != null ? Html
							.fromHtml(currentTextMark.Label) : "");
			holder.bookTitleView.setText("Page " + currentTextMark.PageNumber);
		}

		return v;
	}

	static class ViewHolder {
		public TextView bookTitleView;
		public TextView textView;
		public ImageView imageView;
	}

}
