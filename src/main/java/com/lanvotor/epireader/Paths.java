/*
 * Builds the reader's folder paths under the external storage root and makes sure each folder
 * exists. Every option call returns a new ZLStringOption with its group, key and default value.
 * Working out the fonts default already creates both the books folder and the default fonts
 * folder.
 */
package com.lanvotor.epireader;

import android.os.Environment;

import com.lanvotor.epilibrary.core.options.ZLStringOption;

import java.io.File;

/**
 * The folders the reader works in: the books folder ("Digital Editions" on the card), the
 * fonts folder inside it, and a "thumbs" folder next to the books for their covers.
 */
public abstract class Paths {
	private Paths() {
	}

	public static String cardDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static ZLStringOption BooksDirectoryOption() {
		return new ZLStringOption("Files", "BooksDirectory", cardDirectory() + "/Digital Editions");
	}

	/**
	 * The books folder, created when missing.
	 */
	public static String mainBookDirectory() {
		return created(BooksDirectoryOption().getValue());
	}

	public static ZLStringOption FontsDirectoryOption() {
		return new ZLStringOption("Files", "FontsDirectory", created(mainBookDirectory() + "/.EpiReader/Fonts"));
	}

	/**
	 * The covers of the books in bookDirectory, created when missing.
	 */
	public static String rmsdkThumbsDirectory(String bookDirectory) {
		return created(bookDirectory + "/thumbs");
	}

	private static String created(String path) {
		// mkdirs creates any missing parent folders; the path comes back whether or not anything
		// was created.
		new File(path).mkdirs();
		return path;
	}
}
