/*
 * Contract the hosting activity fulfils for the library fragments. It gives them the shared tree
 * root, collection, pull-to-refresh helper and reader app, and takes their title and shelve change
 * requests.
 */
package com.welvanex.epireader;

import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.pulltorefresh.PullToRefreshAttacher;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.library.RootTree;
import com.lanvotor.epireader.tree.FBTree;

/**
 * What the library's pages and shelf popup ask of their activity.
 */
public interface IFragmentCommunication {
	RootTree getRootTree();

	BookCollectionShadow getCollection();

	PullToRefreshAttacher getPullToRefreshAttacher();

	/**
	 * The boolean result is the activity's own answer for the given tree.
	 */
	boolean setEpiTitle(FBTree tree);

	EpiReaderApp getEpiReaderApp();

	void addShelveTree(int shelveIndex);

	void renameShelveTree(int shelveIndex);

	/**
	 * Takes both the shelve's id and its list index.
	 */
	void removeShelveTree(long shelveId, int index);
}
