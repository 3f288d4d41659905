/*
 * A text option stored as is; getValue gives the default while nothing is stored under its key.
 */
package com.lanvotor.epilibrary.core.options;

public class ZLStringOption extends ZLOption {
	private final String myDefaultValue;

	public ZLStringOption(String group, String optionName, String defaultValue) {
		super(group, optionName);
		myDefaultValue = defaultValue;
	}

	public String getValue() {
		return getConfigValue(myDefaultValue);
	}

	public void setValue(String value) {
		setConfigValue(value);
	}
}
