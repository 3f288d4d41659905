/*
 * Holds a book file with its stored id, shelf and descriptive fields, and works out its SHA-256
 * uid lazily. Authors and tags keep their insertion order without repeats, and authors() and
 * tags() hand out the live lists. getPlugin asks the plugin collection for a reader of the file
 * and throws when none matches. Equality and hashing go by the file path alone, so two Book
 * objects with different ids or titles but the same path count as one key.
 */
package com.lanvotor.epireader.book;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epireader.bookmodel.BookReadingException;
import com.lanvotor.epireader.formats.FormatPlugin;
import com.lanvotor.epireader.formats.PluginCollection;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A book file and its description. Two books are equal when they are the same file.
 */
public class Book {
	public final ZLFile File;

	private final long myId;
	private String myTitle;
	private String myEncoding;
	private String myLanguage;
	private final List<Author> myAuthors = new ArrayList<Author>();
	private final List<String> myTags = new ArrayList<String>();
	private String mySHA256UID;
	private final long myShelveId;
	private boolean myIsReflowed;

	public Book(long id, ZLFile file, String title, String encoding, String language, String sha256UID, long shelveId, boolean reflowed) {
		File = file;
		myId = id;
		myTitle = title;
		myEncoding = encoding;
		myLanguage = language;
		mySHA256UID = sha256UID;
		myShelveId = shelveId;
		myIsReflowed = reflowed;
	}

	public long getId() {
		return myId;
	}

	public FormatPlugin getPlugin() throws BookReadingException {
		final FormatPlugin plugin = PluginCollection.Instance().getPlugin(File);
		if (plugin == null) {
			// Throws rather than returning null, so callers need no null check.
			throw new BookReadingException("Unsupported file: " + File.getPath(), File);
		}
		return plugin;
	}

	public String getTitle() {
		return myTitle;
	}

	public void setTitle(String title) {
		myTitle = title;
	}

	public String getEncoding() {
		return myEncoding;
	}

	public void setEncoding(String encoding) {
		myEncoding = encoding;
	}

	public String getLanguage() {
		return myLanguage;
	}

	public void setLanguage(String language) {
		myLanguage = language;
	}

	public List<Author> authors() {
		// The live list itself; adding through it skips the duplicate check in addAuthor.
		return myAuthors;
	}

	public void addAuthor(String name) {
		final Author author = new Author(name);
		// Authors are equal by display name, so the same name added twice is kept once.
		if (!myAuthors.contains(author)) {
			myAuthors.add(author);
		}
	}

	public void removeAllAuthors() {
		myAuthors.clear();
	}

	/**
	 * The authors' names joined by ", ", or "" when there is none.
	 */
	public String getFormattedAuthors() {
		final StringBuilder builder = new StringBuilder();
		for (Author a : myAuthors) {
			// A separator goes before every name except the first: authors A and B give "A, B".
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(a.DisplayName);
		}
		return builder.toString();
	}

	public List<String> tags() {
		return myTags;
	}

	public void addTag(String tag) {
		if (!myTags.contains(tag)) {
			myTags.add(tag);
		}
	}

	public long getShelveId() {
		return myShelveId;
	}

	public boolean isReflowed() {
		return myIsReflowed;
	}

	public void setReflow(boolean reflowed) {
		myIsReflowed = reflowed;
	}

	/**
	 * The grid tags every book with its file's extension.
	 */
	public boolean showExtension() {
		return true;
	}

	/**
	 * The hex SHA-256 digest of the file, computed on first use when not known; null when the
	 * file cannot be read.
	 */
	public String getSHA256UID() {
		if (mySHA256UID == null) {
			mySHA256UID = sha256(File);
		}
		return mySHA256UID;
	}

	private static String sha256(ZLFile file) {
		// Declared outside try so finally can close it; it stays null when the digest or the file
		// cannot be opened.
		InputStream stream = null;
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			stream = file.getInputStream();
			final byte[] buffer = new byte[8192];
			int n;
			// The loop ends at the end of the stream, where read returns -1.
			while ((n = stream.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
			final StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xFF stops negative bytes from sign-extending, so each of the 32
				// bytes gives exactly two lower-case hex digits, 64 in all.
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (IOException e) {
			// A read failure and a missing algorithm both give null; the field then stays null, so
			// getSHA256UID tries again on its next call.
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} finally {
			if (stream != null) {
				// A failure to close is swallowed, and the result already chosen is still
				// returned.
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Book && File.getPath().equals(((Book)o).File.getPath());
	}

	@Override
	public int hashCode() {
		return File.getPath().hashCode();
	}

	@Override
	public String toString() {
		return "Book[" + myId + ", " + File.getPath() + ", " + myTitle + "]";
	}
}
