/*
 * Turns a language code into a display name: "other" is looked up in the string resources, and any
 * other code is named by the platform locale in the device's language.
 */
package com.lanvotor.epilibrary.core.language;

import java.util.Locale;

import com.lanvotor.epilibrary.core.resources.ZLResource;

/**
 * A language by its ISO 639 code, with its name in the device's language; "other" stands for any
 * language not known.
 */
public class Language {
	public final String Name;

	public Language(String code) {
		Name = "other".equals(code)
			? ZLResource.resource("language").getResource("other").getValue()
			: new Locale(code).getDisplayLanguage();
	}
}
