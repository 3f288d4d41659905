/*
 * First-level list of the books matching a search pattern. It is rebuilt from the collection every
 * time it opens.
 */
package com.lanvotor.epireader.library;

import com.lanvotor.epireader.book.Filter;

/**
 * The books whose title or author contains Pattern.
 */
public class SearchResultsTree extends FirstLevelTree {
	public final String Pattern;

	SearchResultsTree(RootTree parent, String id, String pattern) {
		super(parent, id);
		Pattern = pattern;
	}

	@Override
	public Status getOpeningStatus() {
		return Status.ALWAYS_RELOAD_BEFORE_OPENING;
	}

	@Override
	public void waitForOpening() {
		// Each opening queries the collection again with a filter built from Pattern.
		reload(new Filter.ByPattern(Pattern));
	}
}
