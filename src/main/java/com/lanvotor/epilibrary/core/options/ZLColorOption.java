/*
 * A colour option stored as the decimal of its packed 0xRRGGBB value; stored text that isn't an
 * integer gives back the default colour.
 */
package com.lanvotor.epilibrary.core.options;

import com.lanvotor.epilibrary.core.util.ZLColor;

public class ZLColorOption extends ZLOption {
	private final ZLColor myDefaultValue;

	public ZLColorOption(String group, String optionName, ZLColor defaultValue) {
		super(group, optionName);
		myDefaultValue = defaultValue;
	}

	public ZLColor getValue() {
		try {
			// Example: white is stored as "16777215" and is read back as 255, 255, 255.
			return new ZLColor(Integer.parseInt(getConfigValue(String.valueOf(myDefaultValue.intValue()))));
		} catch (NumberFormatException e) {
			return myDefaultValue;
		}
	}

	public void setValue(ZLColor value) {
		setConfigValue(String.valueOf(value.intValue()));
	}
}
