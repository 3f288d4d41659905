/*
 * FormatPlugin for a file type that the native reader library handles. It only records its type
 * and reports true from isAdobePlugin.
 */
package com.lanvotor.epireader.formats;

/**
 * A format drawn by the native reader library; nothing of it is read in Java, its title,
 * authors and cover come from the library's book info.
 */
class AdobePlugin extends FormatPlugin {
	AdobePlugin(String fileType) {
		super(fileType);
	}

	@Override
	public boolean isAdobePlugin() {
		return true;
	}
}
