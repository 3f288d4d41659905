/*
 * Decides whether a book belongs in a listing: each subclass answers matches for one Book, either
 * by text found in its title or author names or by the shelve it sits on.
 */
package com.lanvotor.epireader.book;

public abstract class Filter {
	public abstract boolean matches(Book book);

	/**
	 * Matches a book whose title or one of whose authors contains the pattern, ignoring case.
	 */
	public static final class ByPattern extends Filter {
		public final String Pattern;

		public ByPattern(String pattern) {
			// The pattern is lower-cased once here, so matches only has to lower-case the book's
			// side; a null pattern throws NullPointerException at this point.
			Pattern = pattern.toLowerCase();
		}

		@Override
		public boolean matches(Book book) {
			// The title is checked before any author, and the first hit returns. For example, the
			// pattern "ann" matches a book with the author "Anna Smith" even when the title has no
			// such text.
			if (book.getTitle().toLowerCase().contains(Pattern)) {
				return true;
			}
			for (Author a : book.authors()) {
				if (a.DisplayName.toLowerCase().contains(Pattern)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Matches the books on one shelve; shelve id 0 means no shelve.
	 */
	public static final class ByShelveId extends Filter {
		public final long ShelveId;

		public ByShelveId(long shelveId) {
			ShelveId = shelveId;
		}

		@Override
		public boolean matches(Book book) {
			// An exact id comparison, so a filter built with 0 keeps only the books whose shelve
			// id is 0.
			return book.getShelveId() == ShelveId;
		}
	}
}
