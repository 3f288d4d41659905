/*
 * Shows one library shelve as a non-selectable tree node whose children are the books on that
 * shelve. The numeric shelve id comes from the part of the tree id before '@'. Every opening
 * clears the children and refills them by paging through the collection. Book events keep the
 * children in step and drop any book whose shelve id no longer matches this node.
 */
package com.lanvotor.epireader.library;

import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.BookEvent;
import com.lanvotor.epireader.book.BookQuery;
import com.lanvotor.epireader.book.Filter;
import com.lanvotor.epireader.tree.FBTree;

import java.util.List;

public class EpiShelveTree extends LibraryTree {
	private final String myId;
	private final String name;
	private final long shelveId;

	EpiShelveTree(RootTree tree, int index, String id, String name) {
		super(tree, index);
		this.myId = id;
		this.name = name;
		// The id must hold a number before '@', so "12@x" gives 12; an id without '@' makes
		// substring throw, and a non-numeric prefix makes parseLong throw.
		this.shelveId = Long.parseLong(this.myId.substring(0,this.myId.indexOf("@")));
	}

	EpiShelveTree(RootTree tree, String id, String name) {
		super(tree);
		this.myId = id;
		this.name = name;
		this.shelveId = Long.parseLong(this.myId.substring(0,this.myId.indexOf("@")));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTreeTitle() {
		return name;
	}

	@Override
	public String getSummary() {
		return "";
	}

	@Override
	public String getStringId() {
		return myId;
	}

	public long getShelveId() {
		return this.shelveId;
	}

	/**
	 * Returns the prefix as unparsed text and throws the same way when the key has no '@'.
	 */
	public static String getShelveId(String key) {
		return key.substring(0,key.indexOf("@"));
	}
	
	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public FBTree.Status getOpeningStatus() {
		return FBTree.Status.ALWAYS_RELOAD_BEFORE_OPENING;
	}

	@Override
	public void waitForOpening() {
		clear();
		LogUtil.e(myId + "waitForOpening", "shelveId is " + shelveId);
		BookQuery query = new BookQuery(new Filter.ByShelveId(shelveId), 20);
		// Pages of up to 20 books are fetched, each through query.next(), and the loop ends only
		// when a page comes back empty.
		while (true) {
			List<Book> books = Collection.books(query);
			
			if (books.isEmpty()) {
				break;
			}
			for (Book b : books) {
				createBookWithAuthorsSubTree(b);
			}
			query = query.next();
		}
		LogUtil.e(myId + "waitForOpening", "size is " + subTrees().size());
	}

	@Override
	public boolean onBookEvent(BookEvent event, Book book) {
		if (book == null) {
			return false;
		}
		LogUtil.d(name, event.name() + "  : " + book.getTitle() + " : " + book.getShelveId());
		if (book.getShelveId() != this.shelveId) {
			return removeBook(book);
		} 
		
		switch (event) {
			case Added:
				return createBookWithAuthorsSubTree(book);
			case Removed:
				return super.onBookEvent(event, book);
			case Updated:
			default:  //bookmark changes are handled like Updated
				// The non-short-circuit | runs both calls, so the book is re-added even when its
				// removal reports no change.
				return removeBook(book) | createBookWithAuthorsSubTree(book);
		}
	}
}
