/*
 * An integer option stored as decimal text; stored text that doesn't parse, such as "abc" or a
 * number beyond int range, gives back the default.
 */
package com.lanvotor.epilibrary.core.options;

public class ZLIntegerOption extends ZLOption {
	private final int myDefaultValue;

	public ZLIntegerOption(String group, String optionName, int defaultValue) {
		super(group, optionName);
		myDefaultValue = defaultValue;
	}

	public int getValue() {
		try {
			return Integer.parseInt(getConfigValue(String.valueOf(myDefaultValue)));
		} catch (NumberFormatException e) {
			return myDefaultValue;
		}
	}

	public void setValue(int value) {
		setConfigValue(String.valueOf(value));
	}
}
