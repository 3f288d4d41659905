/*
 * Builds the library root from a title list node plus one shelve node per given shelve, and
 * resolves keys back to nodes by walking parent keys down from the root. Search results sit under
 * the child key "found", and refreshRootTree swaps the shelve nodes for a new list.
 */
package com.lanvotor.epireader.library;

import com.welvanex.epireader.EpiShelve;
import com.lanvotor.epireader.book.IBookCollection;
import com.lanvotor.epireader.tree.FBTree;

import java.util.List;

public class RootTree extends LibraryTree {
	public RootTree(IBookCollection collection,List<EpiShelve> list) {
		super(collection);
		new TitleListTree(this);
		for (EpiShelve shelve : list) {
			new EpiShelveTree(this, shelve.getShelveTreeId(), shelve.getName());
		}
	}

	public LibraryTree getLibraryTree(FBTree.Key key) {
		LibraryTree tree = null;
		if (key == null) {
			return null;
		}
		// A key with no parent matches only this root; otherwise the parent is resolved first, so
		// any missing link yields null.
		if (key.Parent == null) {
			if (key.Id.equals(getUniqueKey().Id)) {
				return this;
			}
			return null;
		}
		tree = getLibraryTree(key.Parent);
		return (tree != null) ? (LibraryTree)tree.getSubTree(key.Id) : null;
	}

	public SearchResultsTree getSearchResultsTree() {
		return (SearchResultsTree)getSubTree("found");
	}

	public SearchResultsTree createSearchResultsTree(String text) {
		return new SearchResultsTree(this, "found", text);
	}
	
	@Override
	public String getName() {
		return resource().getValue();
	}

	@Override
	public String getSummary() {
		return resource().getValue();
	}

	@Override
	protected String getStringId() {
		return "@FBReaderLibraryRoot";
	}
	
	public void refreshRootTree(List<EpiShelve> list) {
		// drop every shelve subtree; other subtrees are skipped
		for (FBTree tree : this.subTrees()) {
			try{
				((EpiShelveTree)tree).removeSelf();
			}catch(ClassCastException e) {
				continue;
			}
		}
		// Shelves whose id is already a child are skipped, so a duplicate id in the list adds one
		// node.
		for (EpiShelve shelve : list) {
			if (this.getSubTree(shelve.getShelveTreeId()) == null) {
				new EpiShelveTree(this, shelve.getShelveTreeId(), shelve.getName());
			}
		}
	}
}
