/*
 * Keeps one shared set of screen colours per profile name. get() creates a profile on first use
 * and returns the same instance afterwards, and each colour is a persistent option whose stored
 * value overrides the default given here.
 */
package com.lanvotor.epireader.fbreader;

import com.lanvotor.epilibrary.core.options.ZLColorOption;
import com.lanvotor.epilibrary.core.util.ZLColor;

import java.util.HashMap;

/**
 * The colours of the reading screen, kept as options under the profile's name.
 */
public class ColorProfile {
	/**
	 * Access is guarded by synchronizing on the map itself, so two threads asking for a new name
	 * still end up with one shared instance.
	 */
	private static final HashMap<String, ColorProfile> ourProfiles = new HashMap<String, ColorProfile>();

	public static ColorProfile get(String name) {
		synchronized (ourProfiles) {
			ColorProfile profile = ourProfiles.get(name);
			if (profile == null) {
				profile = new ColorProfile(name);
				ourProfiles.put(name, profile);
			}
			return profile;
		}
	}

	public final ZLColorOption BackgroundOption;
	public final ZLColorOption SelectionBackgroundOption;
	public final ZLColorOption SelectionForegroundOption;
	public final ZLColorOption HighlightingOption;
	public final ZLColorOption RegularTextOption;
	public final ZLColorOption HyperlinkTextOption;
	public final ZLColorOption FooterFillOption;

	private ColorProfile(String name) {
		// Defaults are plain RGB values: a white background, black text, and a blue selection
		// background.
		BackgroundOption = createOption(name, "Background", 255, 255, 255);
		SelectionBackgroundOption = createOption(name, "SelectionBackground", 82, 131, 194);
		SelectionForegroundOption = createOption(name, "SelectionForeground", 255, 255, 220);
		HighlightingOption = createOption(name, "Highlighting", 255, 192, 128);
		RegularTextOption = createOption(name, "Text", 0, 0, 0);
		HyperlinkTextOption = createOption(name, "Hyperlink", 60, 139, 255);
		FooterFillOption = createOption(name, "FooterFill", 170, 170, 170);
	}

	private static ZLColorOption createOption(String profileName, String optionName, int r, int g, int b) {
		// Options go in the group "Colors" under "profile:option"; for the "Classic" profile the
		// background is stored as "Classic:Background".
		return new ZLColorOption("Colors", profileName + ':' + optionName, new ZLColor(r, g, b));
	}
}
