/*
 * An integer option whose default, reads and writes all pass through clamp, so a value outside the
 * range never comes out, whether it was passed in or found stored.
 */
package com.lanvotor.epilibrary.core.options;

/**
 * An integer option kept within [MinValue, MaxValue]; values outside are clamped.
 */
public class ZLIntegerRangeOption extends ZLOption {
	public final int MinValue;
	public final int MaxValue;
	private final int myDefaultValue;

	public ZLIntegerRangeOption(String group, String optionName, int minValue, int maxValue, int defaultValue) {
		super(group, optionName);
		MinValue = minValue;
		MaxValue = maxValue;
		myDefaultValue = clamp(defaultValue);
	}

	/**
	 * Example with range 5 to 72: 100 gives 72, 3 gives 5 and 20 stays 20. A MinValue above
	 * MaxValue makes every result MinValue.
	 */
	private int clamp(int value) {
		return Math.max(MinValue, Math.min(MaxValue, value));
	}

	public int getValue() {
		try {
			return clamp(Integer.parseInt(getConfigValue(String.valueOf(myDefaultValue))));
		} catch (NumberFormatException e) {
			// Unparseable stored text gives the default, which was already clamped in the
			// constructor.
			return myDefaultValue;
		}
	}

	public void setValue(int value) {
		setConfigValue(String.valueOf(clamp(value)));
	}
}
