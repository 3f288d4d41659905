/*
 * Shows a popup listing the library entry, every stored shelf and, while fewer than
 * MAX_SHELVE_COUNT shelves exist, an add entry. Saves made in the popup are applied to the shelf
 * database and reported to the hosting activity. The database is opened in show() and closed only
 * in dismiss(), so save callbacks run while it is open. init() rebuilds the popup on each show and
 * resets the result flags that callers read afterwards.
 */
package com.welvanex.epireader.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.welvanex.epireader.EpiShelve;
import com.welvanex.epireader.IFragmentCommunication;
import com.welvanex.epireader.R;
import com.welvanex.epireader.libraryService.EpiShelveDatabase;
import com.lanvotor.epireader.library.EpiShelveTree;
import com.lanvotor.epireader.tree.FBTree;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.ShelvePopupAction;

public class ShelvePopupView {

	/**
	 * The add entry is offered only while the shelf count is below this limit.
	 */
	private static final int MAX_SHELVE_COUNT = 5;
	Activity mActivity;
	EpiShelveDatabase db;
	List<EpiShelve> shelves;

	ShelvePopupAction shelvePopup;

	/**
	 * Marks the add entry; the library entry uses -1 and each shelf entry uses its database id.
	 */
	final int ADD_ACTION = -2;
	ShelvePopupAction.OnActionItemClickListener mOnActionItemClickListener;
	ShelvePopupAction.OnDismissListener mOnDismissListener;

	private FBTree newAddedTree = null;
	private boolean selectedShelveRemoved = false;
	private boolean requirePagerRefresh = false;

	public ShelvePopupView(Activity context) {
		mActivity = context;
		db = new EpiShelveDatabase(mActivity);
		db.open();
		// Opens the database only long enough to load the initial list.
		shelves = db.loadShelves();
		db.close();
	}

	public void show(View view, FBTree selection) {
		db.open();
		init(mActivity, selection);
		shelvePopup.show(view, true);
	}

	public void dismiss() {
		db.close();
		if (shelvePopup != null)
			shelvePopup.dismiss();
	}

	public List<EpiShelve> getEpiShelves() {
		return shelves;
	}

	public boolean isShowing() {
		return (shelvePopup != null && shelvePopup.isShowing());
	}

	public void setOnActionItemClickListener(ShelvePopupAction.OnActionItemClickListener listener) {
		mOnActionItemClickListener = listener;
	}

	public void setOnDismissListener(ShelvePopupAction.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	/**
	 * Position 0 is the library entry, so pos 1 maps to shelves.get(0) and pos 0 returns null.
	 */
	public EpiShelve getShelveWithPosition(int pos) {
		return pos > 0 ? shelves.get(pos - 1) : null;
	}

	public FBTree getNewAddedTree() {
		return newAddedTree;
	}

	public boolean isSelectedShelveRemoved() {
		return selectedShelveRemoved;
	}

	public boolean requirePagerRefresh() {
		return requirePagerRefresh;
	}

	private void init(Context context, FBTree currentTree) {
		selectedShelveRemoved = false;
		requirePagerRefresh = false;
		newAddedTree = null;

		shelves = db.loadShelves();
		EpiShelveTree actualShelve = null;

		shelvePopup = new ShelvePopupAction(context);

		ActionItem epi = new ActionItem(-1, context.getString(R.string.epi_library), null, false, true);

		try {
			// A tree that is not an EpiShelveTree throws ClassCastException here, which marks the
			// library entry selected; a null tree casts fine and leaves nothing selected.
			actualShelve = (EpiShelveTree) currentTree;
		} catch (Exception e) {
			epi.setSelected(true);
		}

		shelvePopup.addActionItem(epi);

		for (EpiShelve shelve : shelves) {
			ActionItem actionItem = new ActionItem((int) shelve.getId(), shelve.getName());

			// A shelf counts as selected when the tree's string id equals the shelf's toString().
			if (actualShelve != null && actualShelve.getStringId().equals(shelve.toString())) {
				actionItem.setSelected(true);
			}

			shelvePopup.addActionItem(actionItem);
		}

		// With 4 shelves the add entry is appended; with 5 it is left out.
		if (shelves.size() < MAX_SHELVE_COUNT) {
			ActionItem addShelve = new ActionItem(ADD_ACTION, context.getString(R.string.add_shelve), null, true, false);
			shelvePopup.addActionItem(addShelve);
		}

		shelvePopup.setOnActionSaveListener(new ShelvePopupAction.OnActionSaveListener() {

			@Override
			public void onActionSave(ShelvePopupAction source, int pos, int actionId) {
				ActionItem item = source.getActionItem(pos);
				requirePagerRefresh = true;
				newAddedTree = null;

				// The add entry inserts a shelf; for a shelf entry, a title that differs from the
				// stored name at pos - 1 renames it, and an unchanged title removes it. The
				// activity must implement IFragmentCommunication.
				if (actionId == ADD_ACTION) {
					db.addBookShelve(item.getTitle());
					shelves = db.loadShelves();
					((IFragmentCommunication)mActivity).addShelveTree(pos);
				} else if (!source.getActionItem(pos).getTitle().equals(shelves.get(pos - 1).getName())) {
					db.updateBookShelveName(item.getActionId(), item.getTitle());
					shelves = db.loadShelves();
					((IFragmentCommunication)mActivity).renameShelveTree(pos);
				} else if (source.getActionItem(pos).getTitle().equals(shelves.get(pos - 1).getName())) {
					db.removeBookShelve(item.getActionId());
					shelves = db.loadShelves();
					((IFragmentCommunication)mActivity).removeShelveTree(item.getActionId(), pos);
				}
				// Only the popup closes here; the database stays open until this view's dismiss().
				shelvePopup.dismiss();
			}
		});

		// Listeners are read when the popup is rebuilt, so setters called after show() take effect
		// on the next show().
		shelvePopup.setOnActionItemClickListener(mOnActionItemClickListener);
		shelvePopup.setOnDismissListener(this.mOnDismissListener);
	}
}
