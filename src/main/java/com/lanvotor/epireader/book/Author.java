/*
 * An author known only by display name; equality and hash use that name, so Book.addAuthor skips
 * repeats.
 */
package com.lanvotor.epireader.book;

public final class Author {
	public final String DisplayName;

	public Author(String displayName) {
		DisplayName = displayName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Author && DisplayName.equals(((Author)o).DisplayName);
	}

	@Override
	public int hashCode() {
		return DisplayName.hashCode();
	}
}
