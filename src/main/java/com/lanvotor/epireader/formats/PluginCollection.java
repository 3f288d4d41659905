/*
 * Registry that maps a lower-case file extension to the plugin for that format. It is built once
 * with a fixed set of plugins and shared through Instance(), and getPlugin looks a file up by its
 * extension.
 */
package com.lanvotor.epireader.formats;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epireader.formats.acsm.ACSMPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The plugins by file extension.
 */
public final class PluginCollection {
	private static PluginCollection ourInstance;

	private final Map<String, FormatPlugin> myPlugins = new HashMap<String, FormatPlugin>();

	/**
	 * Lazily creates the one collection; synchronized so a racing first call cannot build two.
	 */
	public static synchronized PluginCollection Instance() {
		if (ourInstance == null) {
			ourInstance = new PluginCollection();
		}
		return ourInstance;
	}

	private PluginCollection() {
		// One plugin instance serves both comic extensions, so .cbr and .cbz files both report the
		// type "cbr".
		final FormatPlugin comics = new AdobePlugin("cbr");
		myPlugins.put("epub", new AdobePlugin("ePub"));
		myPlugins.put("pdf", new AdobePlugin("pdf"));
		myPlugins.put("cbr", comics);
		myPlugins.put("cbz", comics);
		myPlugins.put("acsm", new ACSMPlugin());
	}

	/**
	 * Null when no plugin reads the file.
	 */
	public FormatPlugin getPlugin(ZLFile file) {
		// An exact HashMap lookup on the extension string: an extension with no key, or in another
		// case than the lower-case keys, gives null.
		return myPlugins.get(file.getExtension());
	}
}
