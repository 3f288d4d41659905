/*
 * Fills a list of font choices, drawing each row's label in the font its text names and checking
 * the row at the selected position. Rows can also show an icon from a matching array of drawable
 * ids, and the last row appears as plain text with no check mark.
 */
package com.lanvotor.android.epireader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.epireader.R;
import com.lanvotor.epilibrary.ui.android.view.AndroidFontUtil;

public class TextStyleFontPopupAdapter extends ArrayAdapter<CharSequence> {
	private int index = 0;
	/**
	 * When not null, entries are read by row position, so it needs at least as many entries as
	 * there are items.
	 */
	private int[] resourceIds = null;
	
	public TextStyleFontPopupAdapter(Context context, int textViewResourceId,
			CharSequence[] objects, int []ids, int selected) {
		super(context, textViewResourceId, objects);
		index = selected;
		resourceIds = ids;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (convertView == null) {
			// Casts the context, so this adapter must be built with an Activity.
			LayoutInflater vi = ((Activity)getContext()).getLayoutInflater();
			v = vi.inflate(R.layout.epi_pref_listitem, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView)v.findViewById(R.id.image);
			holder.tv = (CheckedTextView)v.findViewById(R.id.check);
			holder.dummyText = (TextView) v.findViewById(R.id.dummy_text);
			v.setTag(holder);
		
		} else {
			holder = ((ViewHolder)v.getTag());
		}

		
		// The last row hides the checkable view but keeps its space, and shows its text in the
		// plain text view instead.
		if (position == getCount()-1) {
			holder.tv.setVisibility(View.INVISIBLE);
			holder.dummyText.setVisibility(View.VISIBLE);
			holder.dummyText.setText(getItem(position).toString());
		} else {
			holder.tv.setVisibility(View.VISIBLE);
			holder.dummyText.setVisibility(View.GONE);
		}
		
		if (resourceIds == null) {
			holder.image.setVisibility(View.GONE);
		} else {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageResource(resourceIds[position]);
		}
		
		// The item's text is used as the font family name; with no typeface found, the row takes
		// the default one, not the one of the item it showed before.
		Typeface tf = AndroidFontUtil.typeface(getItem(position).toString(), false, false);
		holder.tv.setText(getItem(position));
		if ( tf != null ) {
			holder.tv.setTypeface(tf);
		} else {
			holder.tv.setTypeface(Typeface.DEFAULT);
		}
		// Both states are set because rows are recycled; with selected set to 2, only row 2 shows
		// as checked.
		if (position == index) 
			holder.tv.setChecked(true);
		else
			holder.tv.setChecked(false);
		return v;
	}
	
	 static class ViewHolder {
		 ImageView image;
		 CheckedTextView tv;
		 TextView dummyText;
	 }
}
