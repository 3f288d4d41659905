/*
 * Flattens a ZLTree into the rows of a ListView: myItems holds the visible nodes in display order
 * and is rebuilt from myOpenItems whenever a node opens or closes or is selected, after which the
 * list is told its data changed. The constructor wires the adapter in as the list's adapter, item
 * click listener and context menu listener; subclasses supply the row views and the context menu.
 */
package com.lanvotor.android.epireader;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.welvanex.epireader.R;
import com.lanvotor.epilibrary.core.tree.ZLTree;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Shows a tree as a list: the subtrees of the root, and below each open node its own subtrees. The
 * adapter attaches itself to its list, for the items, their taps and their context menus; a tap on
 * a node with children opens or closes it.
 */
public abstract class ZLTreeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
	private final ListView myParent;
	private final ZLTree<?> myTree;
	/**
	 * Nodes whose subtrees are listed; the root is added in the constructor, so it counts as open
	 * though it is never a row itself.
	 */
	private final HashSet<ZLTree<?>> myOpenItems = new HashSet<ZLTree<?>>();
	private final ArrayList<ZLTree<?>> myItems = new ArrayList<ZLTree<?>>();

	protected ZLTreeAdapter(ListView parent, ZLTree<?> tree) {
		myParent = parent;
		myTree = tree;
		myOpenItems.add(tree);
		collectItems();

		parent.setAdapter(this);
		parent.setOnItemClickListener(this);
		parent.setOnCreateContextMenuListener(this);
	}

	private void collectItems() {
		myItems.clear();
		addOpenSubTrees(myTree);
	}

	/**
	 * Depth-first: each child is listed, then its own children if it is open. For example a root
	 * with children A (children A1, A2) and B lists A, A1, A2, B when A is open and A, B when it
	 * is closed.
	 */
	private void addOpenSubTrees(ZLTree<?> tree) {
		for (ZLTree<?> subTree : tree.subTrees()) {
			myItems.add(subTree);
			if (isOpen(subTree)) {
				addOpenSubTrees(subTree);
			}
		}
	}

	public final boolean isOpen(ZLTree<?> tree) {
		return myOpenItems.contains(tree);
	}

	public final void selectItem(ZLTree<?> tree) {
		if (tree == null) {
			return;
		}
		// Every ancestor is opened so the node is among the rows; a null tree does nothing.
		for (ZLTree<?> parent = tree.Parent; parent != null; parent = parent.Parent) {
			myOpenItems.add(parent);
		}
		collectItems();
		notifyDataSetChanged();
		final int index = myItems.indexOf(tree);
		// indexOf gives -1 when the node is not under myTree, and then the list is not scrolled.
		if (index != -1) {
			myParent.setSelection(index);
		}
	}

	protected final void setIcon(ImageView imageView, ZLTree<?> tree) {
		if (tree.hasChildren()) {
			imageView.setImageResource(isOpen(tree) ? R.drawable.ic_list_group_open : R.drawable.ic_list_group_closed);
		} else {
			imageView.setImageResource(R.drawable.ic_list_group_empty);
		}
	}

	/**
	 * Opens or closes a node with children; a leaf is left to the subclass.
	 */
	protected boolean runTreeItem(ZLTree<?> tree) {
		if (!tree.hasChildren()) {
			return false;
		}
		// remove returns false when the node was closed, so the same call either closes or opens
		// it.
		if (!myOpenItems.remove(tree)) {
			myOpenItems.add(tree);
		}
		collectItems();
		notifyDataSetChanged();
		return true;
	}

	public final int getCount() {
		return myItems.size();
	}

	public final Object getItem(int position) {
		return myItems.get(position);
	}

	/**
	 * Ids are row positions, so they shift as nodes open or close.
	 */
	public final long getItemId(int position) {
		return position;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The result is ignored; a leaf is handled only if a subclass overrides runTreeItem.
		runTreeItem(myItems.get(position));
	}
}
