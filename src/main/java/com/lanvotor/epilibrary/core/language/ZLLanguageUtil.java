/*
 * Holds the platform's ISO 639 language codes as one read-only list, built once when the class
 * loads.
 */
package com.lanvotor.epilibrary.core.language;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class ZLLanguageUtil {
	/**
	 * Wrapped as unmodifiable so callers that share the list can't change it.
	 */
	private static final List<String> ourLanguageCodes =
		Collections.unmodifiableList(Arrays.asList(Locale.getISOLanguages()));

	/**
	 * The two-letter ISO 639 codes.
	 */
	public static List<String> languageCodes() {
		return ourLanguageCodes;
	}
}
