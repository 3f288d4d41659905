/*
 * Base of the typed options: each subclass turns its value to and from text, and this class reads
 * and writes that text under one key in the private "options" preferences.
 */
package com.lanvotor.epilibrary.core.options;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvotor.epilibrary.core.library.ZLibrary;

/**
 * A named value kept in the application's SharedPreferences (file "options", key "group:name"),
 * read through the Context given to ZLibrary. A value is read on each get, so a new option object
 * over the same group and name sees what an earlier one stored.
 */
public abstract class ZLOption {
	private final String myKey;

	protected ZLOption(String group, String optionName) {
		// Two options built with the same group and name share one stored value.
		myKey = group + ":" + optionName;
	}

	private static SharedPreferences preferences() {
		// Fetched on each access; it needs ZLibrary.Instance() to be set, or a
		// NullPointerException follows.
		return ZLibrary.Instance().getContext().getSharedPreferences("options", Context.MODE_PRIVATE);
	}

	protected final String getConfigValue(String defaultValue) {
		return preferences().getString(myKey, defaultValue);
	}

	protected final void setConfigValue(String value) {
		// apply() puts the value in memory at once and writes it to disk in the background, so a
		// read straight after sees the new value.
		preferences().edit().putString(myKey, value).apply();
	}
}
