/*
 * Builds a send intent for a book's physical file, taking the MIME type from the file extension,
 * and shows a chooser so the user picks the receiving app.
 */
package com.lanvotor.android.epireader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.lanvotor.epilibrary.core.filesystem.ZLPhysicalFile;
import com.lanvotor.epireader.book.Book;

public abstract class FBUtil {
	/**
	 * Offers the book's file to the apps that can send it, with the book's title as the subject.
	 */
	public static void shareBook(Activity activity, Book book) {
		final ZLPhysicalFile file = book.File.getPhysicalFile();
		// getMimeTypeFromExtension returns null for an extension it doesn't know, and such a file
		// is then sent as application/octet-stream.
		final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getExtension());
		final Intent intent = new Intent(Intent.ACTION_SEND)
			.setType(type != null ? type : "application/octet-stream")
			.putExtra(Intent.EXTRA_SUBJECT, book.getTitle())
			.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file.javaFile()));
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
