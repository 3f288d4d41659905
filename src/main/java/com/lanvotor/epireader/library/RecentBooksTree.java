/*
 * Lists the collection's recent books as a first-level node under the key "recent", rebuilding its
 * children on every opening.
 */
package com.lanvotor.epireader.library;

import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.tree.FBTree;

public class RecentBooksTree extends FirstLevelTree {
	RecentBooksTree(RootTree parent) {
		super(parent, "recent");
	}

	@Override
	public FBTree.Status getOpeningStatus() {
		return FBTree.Status.ALWAYS_RELOAD_BEFORE_OPENING;
	}

	@Override
	public void waitForOpening() {
		clear();
		for (Book book : Collection.recentBooks()) {
			new BookWithAuthorsTree(this, book);
		}
	}
}
