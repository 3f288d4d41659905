/*
 * Holds the items shown by a TreeGridFragment and registers itself with that fragment when
 * constructed. replaceAll copies in a new item set, remove drops one, and sortBy records an order.
 * Each of them re-sorts where needed and then notifies the views. Sorting casts every item to
 * LibraryTree.
 */
package com.lanvotor.android.epireader.tree;

import android.widget.BaseAdapter;

import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.library.LibraryTree;
import com.lanvotor.epireader.tree.FBTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The items of a TreeGridFragment: a copy of a tree's children, kept in the last sort order asked
 * for (0 title, 1 author, 2 recently read first). Subclasses draw the items.
 */
public abstract class TreeGridAdapter extends BaseAdapter {
	private final List<FBTree> myItems = new ArrayList<FBTree>();
	/**
	 * -1, or any value other than 0 to 2, leaves the items in the order they were given.
	 */
	private int mySortOrder = -1;

	protected TreeGridAdapter(TreeGridFragment fragment) {
		fragment.setAdapter(this);
	}

	public void replaceAll(Collection<FBTree> items) {
		myItems.clear();
		myItems.addAll(items);
		sort();
		notifyDataSetChanged();
	}

	public void remove(FBTree item) {
		// Removing keeps the remaining items in order, so no re-sort is needed.
		myItems.remove(item);
		notifyDataSetChanged();
	}

	public void sortBy(int sortOrder) {
		mySortOrder = sortOrder;
		sort();
		notifyDataSetChanged();
	}

	private void sort() {
		switch (mySortOrder) {
		case 0:
		case 1:
			Collections.sort(myItems, new Comparator<FBTree>() {
				public int compare(FBTree tree0, FBTree tree1) {
					return sortKey(tree0).compareToIgnoreCase(sortKey(tree1));
				}
			});
			break;
		case 2:
			if (!myItems.isEmpty()) {
				// The recent list comes from the first item's collection, which is taken as shared
				// by all items.
				final List<Book> recent = ((LibraryTree) myItems.get(0)).Collection.recentBooks();
				Collections.sort(myItems, new Comparator<FBTree>() {
					public int compare(FBTree tree0, FBTree tree1) {
						// Indices are small and non-negative, so subtracting them cannot overflow.
						// With recent [B, A], items A, C, B sort to B (0), A (1), C (2).
						return recentIndex(recent, tree0) - recentIndex(recent, tree1);
					}
				});
			}
			break;
		}
	}

	private String sortKey(FBTree tree) {
		final Book book = ((LibraryTree) tree).getBook();
		if (book == null) {
			// Trees without a book sort by their name in both orders.
			return tree.getName();
		}
		return mySortOrder == 1 ? book.getFormattedAuthors() : book.getTitle();
	}

	// Books never read come after the read ones, in their previous order (the sort is stable).
	private static int recentIndex(List<Book> recent, FBTree tree) {
		final int index = recent.indexOf(((LibraryTree) tree).getBook());
		return index >= 0 ? index : recent.size();
	}

	public int getCount() {
		return myItems.size();
	}

	public FBTree getItem(int position) {
		return myItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
}
