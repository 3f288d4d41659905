/*
 * Shows a grid of one tree's child nodes and moves between trees. A request to open a tree goes
 * from openTree through an optional wait, then to openTreeInternal, which records history and
 * builds an OPEN_TREE_ACTION intent for onNewIntent. onNewIntent runs init on the UI thread, which
 * resolves the tree by key, fills the adapter and calls onCurrentTreeChanged. Subclasses supply
 * key lookup and the adapter.
 */
package com.lanvotor.android.epireader.tree;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Adapter;

import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epireader.tree.FBTree;

import java.util.ArrayList;

public abstract class TreeGridFragment extends Fragment {
	public static final String SELECTED_TREE_KEY_KEY = "SelectedTreeKey";
	public static final String HISTORY_KEY = "HistoryKey";
	public static final String TREE_KEY_KEY = "TreeKey";

	private static final String OPEN_TREE_ACTION = "android.fbreader.action.OPEN_TREE";

	/**
	 * Set only by init, from the resolved tree's own key; openTreeInternal compares against it
	 * when deciding whether to record history.
	 */
	private FBTree.Key myCurrentKey;
	private FBTree myCurrentTree;

	/**
	 * Keys of previously shown trees, appended in visiting order and passed along in each open
	 * intent under HISTORY_KEY.
	 */
	private ArrayList<FBTree.Key> myHistory = new ArrayList<FBTree.Key>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

	}

	protected FBTree getCurrentTree() {
		return myCurrentTree;
	}

	/**
	 * Only OPEN_TREE_ACTION intents are handled; any other action is ignored, and init is posted
	 * to the UI thread.
	 */
	protected void onNewIntent(final Intent intent) {
		final String action = intent.getAction();
		if (OPEN_TREE_ACTION.equals(action)) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					init(intent);
				}
			});
		}
	}

	protected boolean isTreeInvisible(FBTree tree) {
		return false;
	}

	protected void onCurrentTreeChanged() {
	}

	protected abstract void setAdapter(TreeGridAdapter adapter);

	protected abstract Adapter getAdapter();

	protected abstract FBTree getTreeByKey(FBTree.Key key);

	public abstract boolean isTreeSelected(FBTree tree);

	public void openTree(FBTree tree) {
		openTree(tree, null, true);
	}

	/**
	 * noHistory is inverted, so openTree(t, false) behaves like openTree(t).
	 */
	public void openTree(FBTree tree, boolean noHistory) {
		openTree(tree, null, !noHistory);
	}

	private void openTree(final FBTree tree, final FBTree treeToSelect, final boolean storeInHistory) {
		switch (tree.getOpeningStatus()) {
		default:
			openTreeInternal(tree, treeToSelect, storeInHistory);
			break;
		// Both statuses block in waitForOpening before opening; a non-null message key routes this
		// through UIUtil.runWithMessage, otherwise the wait runs directly on the calling thread.
		case WAIT_FOR_OPEN:
		case ALWAYS_RELOAD_BEFORE_OPENING:
			final String messageKey = tree.getOpeningStatusMessage();
			if (messageKey != null) {
				UIUtil.runWithMessage(
					getActivity(),
					messageKey,
					new Runnable() {
						public void run() {
							tree.waitForOpening();
						}
					},
					new Runnable() {
						public void run() {
							openTreeInternal(tree, treeToSelect, storeInHistory);
						}
					},
					true

				);
			} else {
				tree.waitForOpening();
				openTreeInternal(tree, treeToSelect, storeInHistory);
			}
			break;

		}
	}

	private void openTreeInternal(FBTree tree, FBTree treeToSelect, boolean storeInHistory) {
		// The status is read again after any wait, so a tree whose status is not one of the three
		// cases below is silently ignored.
		switch (tree.getOpeningStatus()) {
		default:
			break;
		case READY_TO_OPEN:
		case ALWAYS_RELOAD_BEFORE_OPENING:
			// Opening the tree already shown adds no history entry, which avoids duplicate
			// consecutive keys.
			if (storeInHistory && !myCurrentKey.equals(tree.getUniqueKey())) {
				myHistory.add(myCurrentKey);
			}
			onNewIntent(
				new Intent(getActivity(), getClass())
					.setAction(OPEN_TREE_ACTION)
					.putExtra(TREE_KEY_KEY, tree.getUniqueKey())
					.putExtra(SELECTED_TREE_KEY_KEY, treeToSelect != null ? treeToSelect.getUniqueKey() : null)
					.putExtra(HISTORY_KEY, myHistory)
			);
			break;
		case CANNOT_OPEN:
			UIUtil.showErrorMessage(getActivity(), tree.getOpeningStatusMessage());
			break;
		}
	}

	protected void init(Intent intent) {
		FBTree.Key key = (FBTree.Key) intent.getSerializableExtra(TREE_KEY_KEY);
		myCurrentTree = getTreeByKey(key);
		myCurrentKey = myCurrentTree.getUniqueKey();
		// getAdapter must return a TreeGridAdapter or this cast throws ClassCastException.
		TreeGridAdapter adapter = (TreeGridAdapter) getAdapter();
		adapter.replaceAll(myCurrentTree.subTrees());
		onCurrentTreeChanged();
	}

}
