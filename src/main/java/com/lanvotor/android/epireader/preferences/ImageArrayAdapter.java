/*
 * Builds each row of a single-choice list from the given layout, which must hold an ImageView with
 * id image and a CheckedTextView with id check. A row shows the text at its position and, when ids
 * are given, the image at the same position in ids. Only the row at selected is checked.
 */
package com.lanvotor.android.epireader.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.welvanex.epireader.R;

/**
 * A single-choice list of texts, each row with an optional image, the row at the selected index
 * checked.
 */
public class ImageArrayAdapter extends ArrayAdapter<CharSequence> {
	/**
	 * Position of the checked row; a value outside the list checks no row.
	 */
	private int index = 0;
	private int[] resourceIds = null;
	private int layout;

	public ImageArrayAdapter(Context context, int textViewResourceId,
			CharSequence[] objects, int[] ids, int selected) {
		super(context, textViewResourceId, objects);
		layout = textViewResourceId;
		index = selected;
		resourceIds = ids;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		ImageView image = (ImageView) v.findViewById(R.id.image);
		if (resourceIds == null) {
			image.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.VISIBLE);
			image.setImageResource(resourceIds[position]);
		}
		CheckedTextView tv = (CheckedTextView) v.findViewById(R.id.check);
		tv.setText(getItem(position));
		tv.setChecked(position == index);
		return v;
	}
}
