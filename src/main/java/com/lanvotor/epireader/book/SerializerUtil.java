/*
 * Turns books and bookmarks into JSON strings and back. Required keys are read with get* methods
 * and optional ones with opt*; a missing required key or a wrong type raises JSONException, which
 * every method turns into null. The class is abstract and its constructor is private, so it cannot
 * be instantiated.
 */
package com.lanvotor.epireader.book;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Books and bookmarks as strings (JSON), as intents and the cloud tables carry them. Null and
 * unreadable strings give null.
 */
public abstract class SerializerUtil {
	private SerializerUtil() {
	}

	public static String serialize(Book book) {
		if (book == null) {
			return null;
		}
		try {
			final JSONObject o = new JSONObject();
			// With org.json, putting a null value writes no key, so a null title, encoding,
			// language or UID is simply absent, and deserializeBook reads it back as null through
			// optString.
			o.put("id", book.getId());
			o.put("path", book.File.getPath());
			o.put("title", book.getTitle());
			o.put("encoding", book.getEncoding());
			o.put("language", book.getLanguage());
			o.put("uid", book.getSHA256UID());
			o.put("shelve", book.getShelveId());
			o.put("reflow", book.isReflowed());
			final JSONArray authors = new JSONArray();
			// Only the display name of each author is written, so authors come back from their
			// names alone.
			for (Author a : book.authors()) {
				authors.put(a.DisplayName);
			}
			o.put("authors", authors);
			o.put("tags", new JSONArray(book.tags()));
			return o.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	public static Book deserializeBook(String data) {
		if (data == null) {
			return null;
		}
		try {
			final JSONObject o = new JSONObject(data);
			// The keys id, path, shelve, reflow, authors and tags are required; title, encoding,
			// language and uid may be missing.
			final Book book = new Book(
				o.getLong("id"),
				ZLFile.createFileByPath(o.getString("path")),
				o.optString("title", null),
				o.optString("encoding", null),
				o.optString("language", null),
				o.optString("uid", null),
				o.getLong("shelve"),
				o.getBoolean("reflow")
			);
			final JSONArray authors = o.getJSONArray("authors");
			for (int i = 0; i < authors.length(); ++i) {
				book.addAuthor(authors.getString(i));
			}
			final JSONArray tags = o.getJSONArray("tags");
			for (int i = 0; i < tags.length(); ++i) {
				book.addTag(tags.getString(i));
			}
			return book;
		} catch (JSONException e) {
			return null;
		}
	}

	public static String serialize(Bookmark bookmark) {
		if (bookmark == null) {
			return null;
		}
		try {
			final JSONObject o = new JSONObject();
			o.put("id", bookmark.getId());
			o.put("bookId", bookmark.getBookId());
			o.put("bookTitle", bookmark.getBookTitle());
			o.put("text", bookmark.getText());
			// Only times that are set get a key. If getTime(1) is null, "time1" is absent, and
			// date() gives null back for it on the way in.
			for (int i = 0; i < 3; ++i) {
				final Date time = bookmark.getTime(i);
				if (time != null) {
					o.put("time" + i, time.getTime());
				}
			}
			o.put("accessCount", bookmark.getAccessCount());
			o.put("modelId", bookmark.ModelId);
			// Each position becomes an array of paragraph, element and character index, followed
			// by the native location when one is present.
			o.put("start", position(bookmark.getStartPosition()));
			o.put("end", position(bookmark.getEndPosition()));
			o.put("visible", bookmark.IsVisible);
			o.put("type", bookmark.getType());
			o.put("page", bookmark.getPageNum());
			o.put("bookUid", bookmark.bookUid);
			return o.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	public static Bookmark deserializeBookmark(String data) {
		if (data == null) {
			return null;
		}
		try {
			final JSONObject o = new JSONObject(data);
			// Both position arrays are required. A fourth element is optional and becomes null
			// when absent, so the three-element array that position() writes for a position with
			// no native location still reads back.
			final JSONArray start = o.getJSONArray("start");
			final JSONArray end = o.getJSONArray("end");
			// The order of these arguments must match the Bookmark constructor: the start and end
			// positions are passed as four values each, and accessCount, visible and page are
			// required.
			return new Bookmark(
				o.getLong("id"),
				o.getLong("bookId"),
				o.optString("bookTitle", null),
				o.optString("text", null),
				date(o, "time0"),
				date(o, "time1"),
				date(o, "time2"),
				o.getInt("accessCount"),
				o.optString("modelId", null),
				start.getInt(0), start.getInt(1), start.getInt(2), start.optString(3, null),
				end.getInt(0), end.getInt(1), end.getInt(2), end.optString(3, null),
				o.getBoolean("visible"),
				o.optString("type", null),
				o.getInt("page"),
				o.optString("bookUid", null)
			);
		} catch (JSONException e) {
			return null;
		}
	}

	private static JSONArray position(ZLTextPosition p) {
		final JSONArray a = new JSONArray();
		a.put(p.getParagraphIndex());
		a.put(p.getElementIndex());
		a.put(p.getCharIndex());
		// Leaving the element out when it is null, instead of writing an empty slot, is what lets
		// optString(3, null) return null on the way back.
		if (p.getRMSDKPosition() != null) {
			a.put(p.getRMSDKPosition());
		}
		return a;
	}

	private static Date date(JSONObject o, String key) {
		// The test is on whether the key exists, so a stored time of 0 still gives a Date at the
		// epoch rather than null.
		return o.has(key) ? new Date(o.optLong(key)) : null;
	}
}
