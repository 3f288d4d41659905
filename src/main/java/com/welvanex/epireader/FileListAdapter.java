/*
 * Adapter for the import browser's rows, one EpiImportFile per row. It can disable every row at
 * once, for example while an import runs.
 */
package com.welvanex.epireader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the import browser: icon and name of each folder or file, with a check box for files. While
 * the items are disabled no row can be clicked.
 */
public class FileListAdapter extends ArrayAdapter<EpiImportFile> {
	private boolean itemsEnable = true;

	public FileListAdapter(Context context, ArrayList<EpiImportFile> files) {
		super(context, R.layout.epi_file_list_item, files);
	}

	public void setItemsEnable(boolean enable) {
		itemsEnable = enable;
		// Notifies the list so rows are redrawn with the new enabled state.
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Reports the same flag as isEnabled, so the list treats all rows as clickable or none.
		return itemsEnable;
	}

	@Override
	public boolean isEnabled(int position) {
		return itemsEnable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list gives one; otherwise it inflates a new one.
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(R.layout.epi_file_list_item, parent, false);
		}
		EpiImportFile file = getItem(position);
		((ImageView) v.findViewById(R.id.imgFileIcon)).setImageResource(file.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file);
		((TextView) v.findViewById(R.id.tvFileName)).setText(file.getShortName());
		CheckBox cbFile = (CheckBox) v.findViewById(R.id.cbFileSelected);
		// INVISIBLE rather than GONE keeps the space, so folder and file names stay aligned.
		cbFile.setVisibility(file.isDirectory() ? View.INVISIBLE : View.VISIBLE);
		// Always set, because a recycled row may carry another file's check state.
		cbFile.setChecked(file.isChecked());
		return v;
	}
}
