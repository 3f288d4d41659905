package com.lanvotor.android.epireader.api;

/**
 * Types that plugins share with the reader.
 */
public abstract class PluginApi {
	/**
	 * An action that a plugin adds to the reader.
	 */
	public static class ActionInfo {
	}
}
