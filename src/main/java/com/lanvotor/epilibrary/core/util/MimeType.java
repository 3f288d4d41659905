/*
 * Interns MIME type names so that each normalized name has exactly one object. Since equals isn't
 * overridden, comparisons and contains() on the type lists rely on that single instance per name.
 */
package com.lanvotor.epilibrary.core.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A MIME type by name; get() drops parameters ("; charset=...") and case and gives one object per
 * name, so lists of types can be searched with contains().
 */
public final class MimeType {
	/**
	 * Declared before the type lists, so the map already exists when their get() calls run during
	 * class initialization.
	 */
	private static final HashMap<String,MimeType> ourMap = new HashMap<String,MimeType>();

	public static synchronized MimeType get(String text) {
		// Example: "Application/PDF; charset=UTF-8" becomes "application/pdf".
		String name = text.toLowerCase();
		final int index = name.indexOf(';');
		if (index >= 0) {
			name = name.substring(0, index);
		}
		name = name.trim();
		MimeType type = ourMap.get(name);
		if (type == null) {
			type = new MimeType(name);
			ourMap.put(name, type);
		}
		return type;
	}

	public static final List<MimeType> TYPES_EPUB = Arrays.asList(
		get("application/epub+zip"),
		get("application/epub")
	);
	public static final List<MimeType> TYPES_PDF = Arrays.asList(
		get("application/pdf"),
		get("application/x-pdf")
	);
	public static final List<MimeType> TYPES_ACSM = Arrays.asList(
		get("application/vnd.adobe.adept+xml")
	);

	public final String Name;

	private MimeType(String name) {
		Name = name;
	}
}
