/*
 * A true/false option stored as the text "true" or "false"; any stored text other than "true"
 * (case ignored) reads as false, since Boolean.parseBoolean never throws.
 */
package com.lanvotor.epilibrary.core.options;

public class ZLBooleanOption extends ZLOption {
	private final boolean myDefaultValue;

	public ZLBooleanOption(String group, String optionName, boolean defaultValue) {
		super(group, optionName);
		myDefaultValue = defaultValue;
	}

	public boolean getValue() {
		return Boolean.parseBoolean(getConfigValue(String.valueOf(myDefaultValue)));
	}

	public void setValue(boolean value) {
		setConfigValue(String.valueOf(value));
	}
}
