/*
 * An enum option stored as the constant's name; a stored name that matches no constant of the enum
 * gives back the default.
 */
package com.lanvotor.epilibrary.core.options;

public class ZLEnumOption<T extends Enum<T>> extends ZLOption {
	private final T myDefaultValue;

	public ZLEnumOption(String group, String optionName, T defaultValue) {
		super(group, optionName);
		myDefaultValue = defaultValue;
	}

	public T getValue() {
		try {
			// The enum class is taken from the default, so the default must not be null.
			return Enum.valueOf(myDefaultValue.getDeclaringClass(), getConfigValue(myDefaultValue.name()));
		} catch (IllegalArgumentException e) {
			return myDefaultValue;
		}
	}

	public void setValue(T value) {
		setConfigValue(value.name());
	}
}
