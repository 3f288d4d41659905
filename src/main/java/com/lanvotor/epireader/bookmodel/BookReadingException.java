/*
 * An exception for a book that cannot be read, carrying the file it concerns so that handlers can
 * tell the user which one failed.
 */
package com.lanvotor.epireader.bookmodel;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;

public class BookReadingException extends Exception {
	private static final long serialVersionUID = 1L;

	public final ZLFile File;

	public BookReadingException(String message, ZLFile file) {
		super(message);
		File = file;
	}

	public BookReadingException(Exception cause, ZLFile file) {
		// Keeps the cause and reuses its message, so the text shown to the user is the cause's
		// text.
		super(cause.getMessage(), cause);
		File = file;
	}
}
