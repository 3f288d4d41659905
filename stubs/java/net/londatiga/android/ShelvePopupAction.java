// Stand-in for the shelf popup of the modified QuickAction library (net.londatiga.android): pick, add, rename or delete a row.
package net.londatiga.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Each row picks its item. A fixed row does nothing else. A plain row also has an edit button
 * (type a new name, then save) and a delete button. An input row is a name field with an add
 * button. Saving a new or changed name sets it as the item's title and fires onActionSave;
 * delete fires onActionSave with the title unchanged.
 */
public class ShelvePopupAction extends ActionPopup {

	private OnActionItemClickListener mItemClickListener;
	private OnActionSaveListener mSaveListener;
	private OnDismissListener mDismissListener;

	public ShelvePopupAction(Context context) {
		super(context, LinearLayout.VERTICAL);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnActionSaveListener(OnActionSaveListener listener) {
		mSaveListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public ActionItem getActionItem(int pos) {
		return mItems.get(pos);
	}

	/** @param focusable whether the popup takes focus (and the keyboard) for its name fields */
	public void show(View anchor, boolean focusable) {
		mWindow.setFocusable(focusable);
		showRows(anchor);
	}

	public boolean isShowing() {
		return mWindow.isShowing();
	}

	@Override
	protected View createRow(final int pos, final ActionItem item) {
		LinearLayout row = new LinearLayout(mContext);
		row.setGravity(Gravity.CENTER_VERTICAL);
		if (item.isInput()) {
			EditText name = new EditText(mContext);
			name.setHint(item.getTitle());
			addNameField(row, pos, item, name, android.R.drawable.ic_menu_add);
			return row;
		}

		View title = createTitle(item, row);
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(ShelvePopupAction.this, pos, item.getActionId());
				}
				dismiss();
			}
		});
		row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		if (!item.isFixed()) {
			addButton(row, android.R.drawable.ic_menu_edit, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout editRow = new LinearLayout(mContext);
					editRow.setGravity(Gravity.CENTER_VERTICAL);
					EditText name = new EditText(mContext);
					name.setText(item.getTitle());
					addNameField(editRow, pos, item, name, android.R.drawable.ic_menu_save);
					mTrack.removeViewAt(pos);
					mTrack.addView(editRow, pos);
					name.requestFocus();
				}
			});
			addButton(row, android.R.drawable.ic_menu_delete, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fireSave(pos, item);
				}
			});
		}
		return row;
	}

	private void addNameField(LinearLayout row, final int pos, final ActionItem item, final EditText name, int saveIcon) {
		name.setSingleLine();
		row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		addButton(row, saveIcon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newName = name.getText().toString().trim();
				// An empty or unchanged name saves nothing.
				if (newName.length() > 0 && (item.isInput() || !newName.equals(item.getTitle()))) {
					item.setTitle(newName);
					fireSave(pos, item);
				}
			}
		});
	}

	private void addButton(LinearLayout row, int icon, View.OnClickListener listener) {
		ImageButton button = new ImageButton(mContext);
		button.setImageResource(icon);
		button.setOnClickListener(listener);
		row.addView(button);
	}

	private void fireSave(int pos, ActionItem item) {
		if (mSaveListener != null) {
			mSaveListener.onActionSave(this, pos, item.getActionId());
		}
	}

	public interface OnActionItemClickListener {
		void onItemClick(ShelvePopupAction source, int pos, int actionId);
	}

	public interface OnActionSaveListener {
		void onActionSave(ShelvePopupAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}
}
