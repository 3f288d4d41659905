/*
 * Scans the fonts folder into a sorted map from each family to four style slots of files, and
 * turns family names and styles into cached Typefaces. The display names of the system families
 * map to the platform's family names through two parallel arrays kept in the same order. fontFiles
 * builds the map once and reuses it until a forced reload or clearFontCache. typeface caches all
 * four styles of each family and falls back to the platform's font or to a restyled file. Both
 * caches are guarded by the class lock through synchronized methods.
 */
package com.lanvotor.epilibrary.ui.android.view;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import android.graphics.Typeface;

import com.lanvotor.epireader.Paths;

/**
 * Font families: the system's three, and those downloaded into the fonts folder, one family per
 * file name without its extension and without a -Regular, -Bold, -Italic or -BoldItalic ending.
 */
public abstract class AndroidFontUtil {
	private static final String[] SYSTEM_NAMES = { "Sans Serif", "Serif", "Monospace" };
	private static final String[] SYSTEM_FAMILIES = { "sans-serif", "serif", "monospace" };
	// by Typeface style: NORMAL, BOLD, ITALIC, BOLD_ITALIC
	private static final String[] STYLE_ENDINGS = { "-Regular", "-Bold", "-Italic", "-BoldItalic" };

	/**
	 * Null until the first scan; a TreeMap, so families come out in name order.
	 */
	private static Map<String,File[]> ourFontFiles;
	private static final HashMap<String,Typeface[]> ourTypefaces = new HashMap<String,Typeface[]>();

	private static synchronized Map<String,File[]> fontFiles(boolean forceReload) {
		if (ourFontFiles == null || forceReload) {
			ourFontFiles = new TreeMap<String,File[]>();
			final File[] files = new File(Paths.FontsDirectoryOption().getValue()).listFiles();
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					final String lowerCaseName = name.toLowerCase();
					if (!lowerCaseName.endsWith(".ttf") && !lowerCaseName.endsWith(".otf")) {
						continue;
					}
					// Drops the four-character extension, ".ttf" or ".otf"; the check above
					// ignored the letter case.
					name = name.substring(0, name.length() - 4);
					int style = Typeface.NORMAL;
					// The index i doubles as the Typeface style constant: "Foo-BoldItalic.ttf"
					// goes to slot 3 under the family "Foo", and a name with no known ending stays
					// whole in the NORMAL slot.
					for (int i = 0; i < STYLE_ENDINGS.length; ++i) {
						if (name.endsWith(STYLE_ENDINGS[i])) {
							style = i;
							name = name.substring(0, name.length() - STYLE_ENDINGS[i].length());
							break;
						}
					}
					File[] styles = ourFontFiles.get(name);
					if (styles == null) {
						styles = new File[STYLE_ENDINGS.length];
						ourFontFiles.put(name, styles);
					}
					// A second file for the same family and style replaces the first, in the order
					// listFiles returned them.
					styles[style] = file;
				}
			}
		}
		return ourFontFiles;
	}

	public static void fillFamiliesList(ArrayList<String> families, boolean forceReload) {
		Collections.addAll(families, SYSTEM_NAMES);
		// The system names always come first, then the downloaded families in sorted order; a
		// downloaded family with a system name appears twice.
		families.addAll(fontFiles(forceReload).keySet());
	}

	public static String realFontFamilyName(String name) {
		for (int i = 0; i < SYSTEM_NAMES.length; ++i) {
			if (SYSTEM_NAMES[i].equals(name)) {
				return SYSTEM_FAMILIES[i];
			}
		}
		return name;
	}

	/**
	 * The name shown for a family; with replaceUnknown, a family that is no longer there shows as
	 * the default family, which is what it is drawn with.
	 */
	public static String displayFontFamilyName(String family, boolean replaceUnknown) {
		for (int i = 0; i < SYSTEM_FAMILIES.length; ++i) {
			// Accepts either the platform family name or the display name, so a stored value of
			// either kind maps back to the display name.
			if (SYSTEM_FAMILIES[i].equals(family) || SYSTEM_NAMES[i].equals(family)) {
				return SYSTEM_NAMES[i];
			}
		}
		return replaceUnknown && !fontFiles(false).containsKey(family) ? SYSTEM_NAMES[0] : family;
	}

	/**
	 * The file of a downloaded family, its regular style where there is one; null for a system
	 * family.
	 */
	public static File fontFile(String family) {
		final File[] files = fontFiles(false).get(family);
		if (files != null) {
			// Slots are tried in style order, so when there is no regular file the bold file comes
			// next, then italic, then bold italic.
			for (File file : files) {
				if (file != null) {
					return file;
				}
			}
		}
		return null;
	}

	public static synchronized Typeface typeface(String family, boolean bold, boolean italic) {
		family = realFontFamilyName(family);
		// Combines the two flags into a value from 0 to 3, which is also the slot index in both
		// caches.
		final int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
		Typeface[] typefaces = ourTypefaces.get(family);
		if (typefaces == null) {
			typefaces = new Typeface[STYLE_ENDINGS.length];
			ourTypefaces.put(family, typefaces);
		}
		if (typefaces[style] == null) {
			final File[] files = fontFiles(false).get(family);
			// Not a downloaded family: the platform resolves the name, for example "serif" after
			// realFontFamilyName.
			if (files == null) {
				typefaces[style] = Typeface.create(family, style);
			} else if (files[style] != null) {
				typefaces[style] = Typeface.createFromFile(files[style]);
			} else {
				// No file exists for this style, so the platform synthesizes it from the first
				// file that fontFile finds for the family.
				typefaces[style] = Typeface.create(Typeface.createFromFile(fontFile(family)), style);
			}
		}
		return typefaces[style];
	}

	/**
	 * Drops both caches, so the next call scans the folder again and builds new Typefaces.
	 */
	public static synchronized void clearFontCache() {
		ourTypefaces.clear();
		ourFontFiles = null;
	}
}
