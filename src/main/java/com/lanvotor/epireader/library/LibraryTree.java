/*
 * Base node of the library tree. Every node shares the root's IBookCollection, and a node can
 * stand for one book or hold a list of book nodes. The shared logic covers the cover image
 * location, reacting to collection events by removing a book, and adding book children without
 * duplicates.
 */
package com.lanvotor.epireader.library;

import com.lanvotor.epilibrary.core.image.ZLImage;
import com.lanvotor.epilibrary.core.resources.ZLResource;
import com.lanvotor.epireader.Paths;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.BookEvent;
import com.lanvotor.epireader.book.IBookCollection;
import com.lanvotor.epireader.formats.util.MiscUtil;
import com.lanvotor.epireader.tree.FBTree;

public abstract class LibraryTree extends FBTree {
	/**
	 * Passed down from parent to child, so the whole tree uses the collection given to the root.
	 */
	public final IBookCollection Collection;

	protected LibraryTree(IBookCollection collection) {
		super();
		Collection = collection;
	}

	protected LibraryTree(LibraryTree parent) {
		super(parent);
		Collection = parent.Collection;
	}

	protected LibraryTree(LibraryTree parent, int position) {
		super(parent, position);
		Collection = parent.Collection;
	}

	public ZLResource resource() {
		return ZLResource.resource("library");
	}

	/**
	 * The book this tree stands for; null for a list of books.
	 */
	public Book getBook() {
		return null;
	}

	public boolean isSelectable() {
		return true;
	}

	public boolean containsBook(Book book) {
		return false;
	}

	/**
	 * The book's cover, as the native reader writes it next to the book; a missing cover fails
	 * to load, and the grid then draws the title instead.
	 */
	public ZLImage getCover() {
		final Book book = getBook();
		final String path = book == null ? "" : Paths.rmsdkThumbsDirectory(book.File.getParent().getPath()) + "/" + MiscUtil.getRMSDKCoverFileName(book.File);
		// The URI is fixed when getCover is called, because path is captured at that point.
		return new ZLImage() {
			public String getURI() {
				return "file://" + path;
			}
		};
	}

	/**
	 * Brings the tree up to date with a change of the collection; true when the tree changed.
	 * A list of books drops a removed book; subclasses add and update.
	 */
	public boolean onBookEvent(BookEvent event, Book book) {
		// Only Removed is handled here; every other event reports no change.
		switch (event) {
			case Removed:
				return removeBook(book);
			default:
				return false;
		}
	}

	protected boolean createBookWithAuthorsSubTree(Book book) {
		// Linear scan over the children: a book already listed is not added again, and the method
		// returns false.
		for (FBTree tree : subTrees()) {
			// Casts each child to LibraryTree, so every child of a list must be one.
			if (book.equals(((LibraryTree)tree).getBook())) {
				return false;
			}
		}
		// The constructor attaches the new node to this tree.
		new BookWithAuthorsTree(this, book);
		return true;
	}

	protected boolean removeBook(Book book) {
		boolean changed = false;
		// Removes every child that holds the book, not only the first, and reports whether any was
		// removed.
		for (FBTree tree : subTrees()) {
			if (book.equals(((LibraryTree)tree).getBook())) {
				tree.removeSelf();
				changed = true;
			}
		}
		return changed;
	}
}
