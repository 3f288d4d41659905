/*
 * Holds one table-of-contents node with its title, location string and child array; children are
 * walked by index up to getChildCount(), which treats a null array as no children.
 */
package com.adobe.readerinterface;

/**
 * One entry of a book's table of contents. Native code builds the whole tree at once.
 */
public class AdobeTocItem {

	private String title;
	private String location;
	private AdobeTocItem[] children;

	public AdobeTocItem(String title, String location, AdobeTocItem[] children) {
		this.title = title;
		this.location = location;
		this.children = children;
	}

	public String getTitle() {
		return title;
	}

	public String getLocation() {
		return location;
	}

	public int getChildCount() {
		return children == null ? 0 : children.length;
	}

	/**
	 * index must be below getChildCount(); the array is indexed directly, so an index out of range
	 * throws.
	 */
	public AdobeTocItem getChild(int index) {
		return children[index];
	}

	/** Nothing native is held. */
	public void release() {
	}
}
