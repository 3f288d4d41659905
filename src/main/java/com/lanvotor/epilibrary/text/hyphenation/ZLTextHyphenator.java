/*
 * Keeps one hyphenator per process, made on the first Instance() call, and records the language
 * last passed to load().
 */
package com.lanvotor.epilibrary.text.hyphenation;

/**
 * Hyphenation by the book's language.
 */
public final class ZLTextHyphenator {
	private static ZLTextHyphenator ourInstance;

	public static ZLTextHyphenator Instance() {
		if (ourInstance == null) {
			ourInstance = new ZLTextHyphenator();
		}
		return ourInstance;
	}

	private String myLanguage;

	private ZLTextHyphenator() {
	}

	public void load(String language) {
		myLanguage = language;
	}
}
