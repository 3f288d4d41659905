/*
 * Base of every format plugin. It holds the file type name given at construction and leaves to
 * subclasses whether the native library draws the book.
 */
package com.lanvotor.epireader.formats;

public abstract class FormatPlugin {
	private final String myFileType;

	protected FormatPlugin(String fileType) {
		myFileType = fileType;
	}

	/**
	 * "ePub", "pdf", "cbr" (comic archives, .cbr and .cbz) or "acsm".
	 */
	public final String supportedFileType() {
		return myFileType;
	}

	/**
	 * True when the native reader library draws the book.
	 */
	public abstract boolean isAdobePlugin();
}
