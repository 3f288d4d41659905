/*
 * Static helpers for format code. The only constructor is private, so the class is never
 * instantiated.
 */
package com.lanvotor.epireader.formats.util;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;

public abstract class MiscUtil {
	private MiscUtil() {
	}

	/**
	 * The name of the cover image that the native reader writes for a book file.
	 */
	public static String getRMSDKCoverFileName(ZLFile file) {
		// The image name is the file's short name with ".png" appended.
		return file.getShortName() + ".png";
	}
}
